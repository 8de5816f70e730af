/*
 * Drives the module as the app engine would, from a plain-text script of calls. It starts a local
 * FaceIdServer and loads the class named in module.json with a widget rooted at the script's
 * folder. It then runs each non-blank line as a method name followed by JSON params and prints the
 * name with its answer. serve must run before any request, because it sets the faceid.host
 * property that HttpRequestManager reads on each POST.
 */
package com.dorrobex.faceid.zhaofei;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import faceid.FaceIdServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The engine's part, under Robolectric: makes the calls of -Dcalls=FILE on the module (README). */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        File calls = new File(System.getProperty("calls", "example/calls.txt")).getAbsoluteFile();
        FaceIdServer server = serve();
        Object module = load(calls.getParentFile());
        for (String line : Files.readAllLines(calls.toPath())) {
            if (!line.trim().isEmpty()) {
                System.out.println(line.trim().split(" ")[0] + " " + call(module, line));
            }
        }
        server.stop();
    }

    /** Starts the stand-in FaceID server and points faceid.host at it. */
    static FaceIdServer serve() throws Exception {
        FaceIdServer server = new FaceIdServer("demo-key", "demo-secret");
        // The server listens on a port the OS picks, so its URL is known only after it starts.
        System.setProperty("faceid.host", server.url());
        return server;
    }

    /** Creates the class that module.json names, with a UZWebView for a widget in that folder. */
    static Object load(File widgetFolder) throws Exception {
        // module.json is read relative to the working directory, not the script's folder.
        String name = new JSONObject(Files.readString(new File("module.json").toPath())).getString("class");
        UZWebView webView = new UZWebView(RuntimeEnvironment.getApplication(), new UZWidgetInfo(widgetFolder.getPath()));
        // The module class needs a public constructor taking a UZWebView.
        return Class.forName(name).getConstructor(UZWebView.class).newInstance(webView);
    }

    /** {"value"} of jsmethod_name_sync where it exists, else {"ret", "err"} of jsmethod_name's callback. */
    static JSONObject call(Object module, String line) throws Exception {
        String[] parts = line.trim().split(" ", 2);
        // A line with no params is called with an empty JSON object; for example "getSdkVersion"
        // runs getSdkVersion with {}.
        String params = parts.length > 1 ? parts[1] : "{}";
        // Filled by the callback, possibly on another thread; countDown before await orders these
        // writes before the reads below.
        JSONObject[] answer = new JSONObject[2];
        CountDownLatch done = new CountDownLatch(1);
        UZModuleContext context = new UZModuleContext(params, (ret, err) -> {
            answer[0] = ret;
            answer[1] = err;
            done.countDown();
        });
        try {
            // A _sync variant returns its answer directly, so no callback is awaited.
            ModuleResult result = (ModuleResult) module.getClass()
                    .getMethod("jsmethod_" + parts[0] + "_sync", UZModuleContext.class).invoke(module, context);
            return new JSONObject().put("value", result.value);
        } catch (NoSuchMethodException e) {
            // An async method may answer before it returns or later from a worker thread; the
            // latch covers both.
            module.getClass().getMethod("jsmethod_" + parts[0], UZModuleContext.class).invoke(module, context);
        }
        // If no answer comes within 30 seconds, await just returns, and both keys are left out of
        // the JSON because org.json drops null values.
        done.await(30, TimeUnit.SECONDS);
        return new JSONObject().put("ret", answer[0]).put("err", answer[1]);
    }
}
