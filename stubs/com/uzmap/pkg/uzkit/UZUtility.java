// Stand-in for the APICloud engine's UZUtility (no registry serves the engine): path helpers.
package com.uzmap.pkg.uzkit;

import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class UZUtility {
    /** Resolves widget://x under the widget's folder; any other path is kept as it is. */
    public static String makeRealPath(String path, UZWidgetInfo widgetInfo) {
        return path.startsWith("widget://") ? widgetInfo.widgetPath + "/" + path.substring("widget://".length()) : path;
    }

    /** Opens the file, or gives null when it cannot be opened. */
    public static InputStream guessInputStream(String realPath) {
        try {
            return new FileInputStream(realPath);
        } catch (IOException e) {
            return null;
        }
    }
}
