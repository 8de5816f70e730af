// Stand-in for the APICloud engine's UZModuleContext (no registry serves the engine): one JS call,
// made from its JSON params; success and error hand (ret, err) to the host, as the engine hands
// them to the page's callback.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.function.BiConsumer;

public class UZModuleContext extends JSONObject {
    private final BiConsumer<JSONObject, JSONObject> callback;

    public UZModuleContext(String params, BiConsumer<JSONObject, JSONObject> callback) throws JSONException {
        super(params);
        this.callback = callback;
    }

    /**
     * delete is ignored here, so every call reaches the callback.
     */
    public void success(JSONObject ret, boolean delete) {
        callback.accept(ret, null);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        callback.accept(ret, err);
    }
}
