package com.dorrobex.faceid.zhaofei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.megvii.meglive_sdk.manager.MegLiveManager;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import faceid.FaceIdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Map;

/** The module's jobs, joined as ExampleHost joins them, against the stand-in SDK and FaceID server. */
@RunWith(RobolectricTestRunner.class)
public class UIFaceIDPlusModuleTest {
    /**
     * The start of a getBizToken line with the account the server was started with; each test
     * appends its own fields and the closing brace.
     */
    private static final String ACCOUNT = "getBizToken {\"apiKey\":\"demo-key\",\"secret\":\"demo-secret\",";
    private FaceIdServer server;
    private Object module;

    @Before
    public void setUp() throws Exception {
        server = ExampleHost.serve();
        module = ExampleHost.load(new File("example"));
    }

    @After
    public void tearDown() {
        // Frees the port; faceid.host still names this stopped server until the next setUp
        // replaces it.
        server.stop();
    }

    private JSONObject call(String line) throws Exception {
        return ExampleHost.call(module, line);
    }

    /**
     * Expects an error answer: ret.status false and err carrying exactly this code and msg.
     */
    private void assertError(int code, String msg, String line) throws Exception {
        JSONObject answer = call(line);
        assertFalse(answer.getJSONObject("ret").getBoolean("status"));
        assertEquals(code, answer.getJSONObject("err").getInt("code"));
        assertEquals(msg, answer.getJSONObject("err").getString("msg"));
    }

    @Test
    public void syncCallsAnswerTheSdkVersionAndBuildInfo() throws Exception {
        assertEquals(MegLiveManager.getInstance().getVersion(), call("getSdkVersion {}").getString("value"));
        assertEquals(MegLiveManager.getInstance().getBuildInfo(), call("getSdkBuildInfo {}").getString("value"));
    }

    @Test
    public void startDetectAnswersTheSdkResultAndNeedsAToken() throws Exception {
        JSONObject ret = call("startDetect {\"bizToken\":\"t1\",\"language\":1,\"detectionType\":3}").getJSONObject("ret");
        assertTrue(ret.getBoolean("status"));
        assertEquals("t1", ret.getString("token"));
        JSONObject data = new JSONObject(ret.getString("data"));
        assertEquals("en", data.getString("language"));
        assertEquals(2, data.getInt("verticalDetectionType"));
        // This fresh module has kept no token from getBizToken, so a call without bizToken must
        // fail with -1.
        assertError(-1, "bizToken is not find", "startDetect {}");
    }

    @Test
    public void failedPreDetectionReachesTheSavedContext() throws Exception {
        JSONObject[] answer = new JSONObject[2];
        UIFaceIDPlusModule faceId = (UIFaceIDPlusModule) module;
        faceId.jsmethod_startDetect(new UZModuleContext("{\"bizToken\":\"t1\"}", (ret, err) -> {
            answer[0] = ret;
            answer[1] = err;
        }));
        // Fires the PreCallback by hand with a failure code, as the SDK would; the module must
        // route it to the context kept from startDetect above.
        faceId.onPreFinish("t1", 4200, "NETWORK_ERROR");
        assertFalse(answer[0].getBoolean("status"));
        assertEquals(4200, answer[1].getInt("code"));
        assertEquals("NETWORK_ERROR", answer[1].getString("msg"));
    }

    @Test
    public void getBizTokenSendsMegliveDefaultsAndKeepsTheTokenForStartDetect() throws Exception {
        // comType 0 with path1 compares against an image, so the face file is sent and the default
        // liveness settings are checked.
        JSONObject ret = call(ACCOUNT + "\"comType\":0,\"path1\":\"widget://face.png\"}").getJSONObject("ret");
        assertTrue(ret.getBoolean("status"));
        Map<String, String> form = server.lastForm;
        assertFalse(form.get("image_ref1").isEmpty());
        assertEquals("meglive", form.get("liveness_type"));
        assertEquals("3", form.get("liveness_action_count"));
        assertEquals("2", form.get("security_level"));
        assertEquals("0", form.get("force_compare"));
        // No timeout was given, so liveness_timeout is left out rather than sent empty.
        assertFalse(form.containsKey("liveness_timeout"));
        String token = ret.getJSONObject("data").getString("biz_token");
        // startDetect without bizToken falls back to the token that getBizToken returned.
        assertEquals(token, call("startDetect {}").getJSONObject("ret").getString("token"));
    }

    @Test
    public void getBizTokenSendsIdCardFieldsAndLeavesOutWhatTheRulesExclude() throws Exception {
        // comType 1 compares against ID-card data, and liveType 1 selects still liveness.
        call(ACCOUNT + "\"comType\":1,\"liveType\":1,\"idcardName\":\"Li Lei\",\"idcardNum\":\"1101\","
                + "\"timeout\":30,\"level\":5,\"forceCompare\":2}");
        Map<String, String> form = server.lastForm;
        assertEquals("still", form.get("liveness_type"));
        assertEquals("1", form.get("comparison_type"));
        assertEquals("Li Lei", form.get("idcard_name"));
        assertEquals("1101", form.get("idcard_number"));
        assertEquals("30", form.get("liveness_timeout"));
        // Although level and forceCompare were given, none of these fields may be sent in this
        // case.
        for (String absent : new String[]{"uuid", "image_ref1", "liveness_action_count", "security_level", "force_compare"}) {
            assertFalse(absent, form.containsKey(absent));
        }
    }

    @Test
    public void getBizTokenErrors() throws Exception {
        // A missing secret is rejected before any request is made.
        assertError(-1, "apiKey or secret is null", "getBizToken {\"apiKey\":\"demo-key\"}");
        // comType 1 needs both ID-card fields; one alone is rejected.
        assertError(-1, "idcardName or idcardNum is null", ACCOUNT + "\"comType\":1,\"idcardName\":\"Li Lei\"}");
        // A widget path whose file cannot be opened.
        assertError(-1, "path1 is not find", ACCOUNT + "\"path1\":\"widget://missing.png\"}");
        // A wrong secret reaches the server; its 403 status and raw body come back as err code and
        // msg.
        assertError(403, "{\"error\":\"AUTHENTICATION_ERROR\"}",
                "getBizToken {\"apiKey\":\"demo-key\",\"secret\":\"wrong\",\"path1\":\"widget://face.png\"}");
    }
}
