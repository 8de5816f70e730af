// Stand-in for the APICloud engine's UZWidgetInfo (no registry serves the engine): the widget's
// folder, which widget:// paths resolve under.
package com.uzmap.pkg.uzkit.data;

public class UZWidgetInfo {
    public final String widgetPath;

    public UZWidgetInfo(String widgetPath) {
        this.widgetPath = widgetPath;
    }
}
