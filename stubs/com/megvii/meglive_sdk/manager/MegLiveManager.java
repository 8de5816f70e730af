// Plain stand-in for the liveness SDK's MegLiveManager (a camera SDK that no registry serves): no
// camera and no liveness check. Pre-detection answers 1000; detection answers 1000 with a result
// built from what it was handed.
package com.megvii.meglive_sdk.manager;

import android.content.Context;

import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class MegLiveManager {
    private static final MegLiveManager INSTANCE = new MegLiveManager();
    private final Map<String, Object> detection = new HashMap<>();

    public static MegLiveManager getInstance() {
        return INSTANCE;
    }

    public void preDetect(Context context, String bizToken, String language, String host, PreCallback callback) {
        detection.put("bizToken", bizToken);
        detection.put("language", language);
        detection.put("host", host);
        callback.onPreStart();
        callback.onPreFinish(bizToken, 1000, "SUCCESS");
    }

    public void setVerticalDetectionType(int type) {
        detection.put("verticalDetectionType", type);
    }

    public void startDetect(DetectCallback callback) {
        callback.onDetectFinish((String) detection.get("bizToken"), 1000, "SUCCESS", new JSONObject(detection).toString());
    }

    public String getVersion() {
        return "stand-in SDK version 1.0";
    }

    public String getBuildInfo() {
        return "stand-in SDK build, no camera";
    }
}
