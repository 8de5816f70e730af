// Stand-in for the APICloud engine's UZWebView (no registry serves the engine): only the page's
// Android context and its widget, as the host makes them for a widget.
package com.uzmap.pkg.uzcore;

import android.content.Context;

import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

public class UZWebView {
    public final Context context;
    public final UZWidgetInfo widgetInfo;

    public UZWebView(Context context, UZWidgetInfo widgetInfo) {
        this.context = context;
        this.widgetInfo = widgetInfo;
    }
}
