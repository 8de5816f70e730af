/*
 * Sends a multipart form as an HTTP POST on a new thread for each call and reports the reply
 * through the callback, which runs on that worker thread. The singleton keeps no fields, so calls
 * may overlap.
 */
package com.dorrobex.faceid.zhaofei;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs requests off the main thread. The system property faceid.host (such as
 * http://127.0.0.1:PORT), when set, takes the place of the URL's scheme and host.
 */
public class HttpRequestManager {
    private static final HttpRequestManager INSTANCE = new HttpRequestManager();

    public static HttpRequestManager getInstance() {
        return INSTANCE;
    }

    public void getBizToken(Context context, String url, MultipartEntity entity, HttpRequestCallBack callBack) {
        new Thread(() -> post(url, entity, callBack)).start();
    }

    private void post(String url, MultipartEntity entity, HttpRequestCallBack callBack) {
        try {
            String host = System.getProperty("faceid.host");
            URL target = new URL(url);
            if (host != null) {
                // getFile keeps the path and query, so a URL whose path is
                // /faceid/v3/sdk/get_biz_token keeps that path and takes only its scheme, host and
                // port from the property.
                target = new URL(host + target.getFile());
            }
            HttpURLConnection connection = (HttpURLConnection) target.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The boundary in this header must match the one inside the body, so both come from
            // the same entity.
            connection.setRequestProperty("Content-Type", entity.getContentType());
            try (OutputStream os = connection.getOutputStream()) {
                // The try-with-resources closes the request stream before the status is read;
                // getResponseCode then waits for the reply.
                os.write(entity.getBody());
            }
            int code = connection.getResponseCode();
            if (code >= 200 && code < 300) {
                callBack.onSuccess(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
            } else {
                InputStream error = connection.getErrorStream();
                // A non-2xx reply hands over the error stream's raw bytes, or an empty array when
                // the server sent no body.
                callBack.onFailure(code, error == null ? new byte[0] : error.readAllBytes());
            }
        } catch (IOException e) {
            // Connection and I/O failures use -1 as the code; String.valueOf turns a null message
            // into the text "null", so the bytes are never null.
            callBack.onFailure(-1, String.valueOf(e.getMessage()).getBytes());
        }
    }
}
