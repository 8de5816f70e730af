// A small working replacement for the FaceID web API's get_biz_token (a server that cannot be had
// here), on 127.0.0.1: it checks the sign against the account it was started with, checks the
// multipart form, and hands out a new random biz_token. It keeps the last form that it accepted.
package faceid;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FaceIdServer {
    private final String apiKey;
    private final String secret;
    private final HttpServer server;
    /** The last form accepted, each part as UTF-8 text (file parts too). */
    public volatile Map<String, String> lastForm;

    public FaceIdServer(String apiKey, String secret) throws IOException {
        this.apiKey = apiKey;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/faceid/v3/sdk/get_biz_token", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        long start = System.currentTimeMillis();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                type.substring(type.indexOf("boundary=") + "boundary=".length()));
        int status = 200;
        String answer;
        String bad = check(form);
        if (!signed(form.get("sign")) || !"hmac_sha1".equals(form.get("sign_version"))) {
            status = 403;
            answer = "{\"error\":\"AUTHENTICATION_ERROR\"}";
        } else if (bad != null) {
            status = 400;
            answer = "{\"error\":\"" + bad + "\"}";
        } else {
            lastForm = form;
            answer = "{\"request_id\":\"" + UUID.randomUUID() + "\",\"time_used\":" + (System.currentTimeMillis() - start)
                    + ",\"biz_token\":\"" + UUID.randomUUID() + "\"}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, String> parse(String body, String boundary) {
        Map<String, String> form = new HashMap<>();
        for (String part : body.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"") + "name=\"".length();
            if (split > name) {
                form.put(part.substring(name, part.indexOf('"', name)), part.substring(split + 4, part.length() - 2));
            }
        }
        return form;
    }

    /** sign = Base64(HMAC-SHA1(secret, raw) + raw), raw = a=apiKey&b=expireTime&c=currentTime&d=random. */
    private boolean signed(String sign) {
        try {
            byte[] bytes = Base64.getDecoder().decode(sign);
            byte[] raw = Arrays.copyOfRange(bytes, 20, bytes.length);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            Matcher fields = Pattern.compile("a=(.*)&b=(\\d+)&c=(\\d+)&d=\\d{1,10}")
                    .matcher(new String(raw, StandardCharsets.UTF_8));
            long now = System.currentTimeMillis() / 1000;
            return MessageDigest.isEqual(mac.doFinal(raw), Arrays.copyOf(bytes, 20)) && fields.matches()
                    && apiKey.equals(fields.group(1)) && Long.parseLong(fields.group(3)) <= now
                    && now <= Long.parseLong(fields.group(2));
        } catch (Exception e) {
            return false;
        }
    }

    /** The first missing or bad field as the API names it, or null when the form is complete. */
    private static String check(Map<String, String> form) {
        String[] fields = "1".equals(form.get("comparison_type"))
                ? new String[]{"liveness_type", "comparison_type", "idcard_name", "idcard_number"}
                : new String[]{"liveness_type", "comparison_type", "uuid", "image_ref1"};
        for (String field : fields) {
            if (form.getOrDefault(field, "").isEmpty()) {
                return "MISSING_ARGUMENTS: " + field;
            }
        }
        if (!form.get("liveness_type").matches("meglive|still")) {
            return "BAD_ARGUMENTS: liveness_type";
        }
        return form.get("comparison_type").matches("[01]") ? null : "BAD_ARGUMENTS: comparison_type";
    }
}
