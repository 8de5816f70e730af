// Stand-in for the APICloud engine's UZModule, the base of every module (no registry serves the
// engine): only the members the module calls.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context context() {
        return webView.context;
    }

    public UZWidgetInfo getWidgetInfo() {
        return webView.widgetInfo;
    }
}
