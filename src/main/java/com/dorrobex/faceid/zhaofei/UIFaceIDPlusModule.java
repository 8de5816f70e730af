/*
 * Exposes face-verification steps to script callers. getBizToken signs a request from apiKey and
 * secret, posts it with either ID-card fields or one or two reference images, and caches the
 * returned biz_token in mBizToken. startDetect takes a token from its arguments, or falls back to
 * that cached one, and runs the liveness SDK's pre-detection. On success, onPreFinish starts
 * detection, and onDetectFinish sends its result to the saved startDetectContext. Every reply is
 * JSON with a status flag, built by the successPublic and errorPublic helpers.
 */
package com.dorrobex.faceid.zhaofei;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;
import com.megvii.meglive_sdk.manager.MegLiveManager;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both SDK listeners, so preDetect and startDetect receive this and report back through
 * onPreFinish and onDetectFinish.
 */
public class UIFaceIDPlusModule extends UZModule implements PreCallback,DetectCallback {
    private final String GET_BIZTOKEN_URL = "https://api.megvii.com/faceid/v3/sdk/get_biz_token";
    private final String SIGN_VERSION = "hmac_sha1";
    /**
     * Token from the latest successful getBizToken reply. It is null before any reply and empty
     * when the reply had no biz_token, since optString then returns an empty string.
     */
    private String mBizToken;
    /**
     * Orientation handed to the SDK in onPreFinish. startDetect maps detectionType 1, 2 or 3 to 0,
     * 1 or 2; any other value leaves the previous setting in place.
     */
    private int verticalDetectionType = 0;
    /**
     * Context of the latest startDetect call, and both SDK callbacks reply to it. A second
     * startDetect before the first finishes therefore receives the first one's results.
     */
    private UZModuleContext startDetectContext;
    public UIFaceIDPlusModule(UZWebView webView) {
        super(webView);
    }

    /**
     * Validates options for the chosen comparison mode, builds a signed multipart form and sends
     * it asynchronously. The outcome reaches the caller later through the callback, not as a
     * return value.
     */
    public void jsmethod_getBizToken(final UZModuleContext moduleContext){
        String apiKey = moduleContext.optString("apiKey");
        String secret = moduleContext.optString("secret");
        if(TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(secret)){
            errorPublic(moduleContext,-1,"apiKey or secret is null");
            return;
        }
        int liveType = moduleContext.optInt("liveType",0);
        int comType= moduleContext.optInt("comType",0);
        String idcardName= moduleContext.optString("idcardName");
        String idcardNum= moduleContext.optString("idcardNum");
        // A random UUID is generated only when the caller gives none, and it is sent only in
        // comparison mode 0.
        String uuid= moduleContext.optString("uuid", UUID.randomUUID().toString());
        String path1= moduleContext.optString("path1");
        String path2= moduleContext.optString("path2");
        String bizNo= moduleContext.optString("bizNo");
        // The default of -1 leaves out liveness_timeout; only positive values are added below.
        int timeout= moduleContext.optInt("timeout",-1);
        int actionCount= moduleContext.optInt("actionCount",3);
        int verbose= moduleContext.optInt("verbose",0);
        int level= moduleContext.optInt("level",2);
        int forceCompare= moduleContext.optInt("forceCompare",0);

        // Any liveType other than 1, including unknown values, falls back to meglive. Likewise,
        // any comType other than 1 gives comparison type 0.
        String livenessType = "meglive";
        if(liveType == 1){
            livenessType = "still";
        }
        String comparisonType = "0";
        if(comType == 1){
            comparisonType = "1";
        }
        byte[] imageRef1 = null;
        byte[] imageRef2 = null;
        // Mode 1 needs both name and number and sends no images. Mode 0 needs a readable image at
        // path1, while path2 is skipped silently when it is missing or cannot be decoded.
        if("1".equals(comparisonType)){
            if(TextUtils.isEmpty(idcardName) || TextUtils.isEmpty(idcardNum)){
                errorPublic(moduleContext,-1,"idcardName or idcardNum is null");
                return;
            }
            uuid = "";
        }else{
            Bitmap bitmap1 = getBitmapFromLocal(path1,getWidgetInfo());
            if(bitmap1 == null){
                errorPublic(moduleContext,-1,"path1 is not find");
                return;
            }
            // Reference images are re-encoded as PNG whatever their source format.
            imageRef1 = bitmapToByte(bitmap1);
            Bitmap bitmap2 = getBitmapFromLocal(path2,getWidgetInfo());
            if(bitmap2!=null){
                imageRef2 = bitmapToByte(bitmap2);
            }
        }

        // Signature validity window in seconds
        long currentTime = System.currentTimeMillis() / 1000;
        // The margin is 360000 ms, so expireTime lands 360 seconds after currentTime; both are whole
        // seconds since the epoch.
        long expireTime = (System.currentTimeMillis() + 360000L) / 1000;
        // Only the resulting sign goes into the form; apiKey and secret themselves are never added
        // as parts.
        String sign = GenerateSign.appSign(apiKey, secret, currentTime, expireTime);

        MultipartEntity entity = new MultipartEntity();
        entity.addStringPart("sign", sign);
        entity.addStringPart("sign_version", SIGN_VERSION);
        entity.addStringPart("liveness_type", livenessType);
        entity.addStringPart("comparison_type", comparisonType);


        // comparisonType can only be "0" or "1" at this point, so exactly one branch runs.
        if ("1".equals(comparisonType)) {
            entity.addStringPart("idcard_name", idcardName);
            entity.addStringPart("idcard_number", idcardNum);
        } else if ("0".equals(comparisonType)) {
            entity.addStringPart("uuid", uuid);
            entity.addBinaryPart("image_ref1", imageRef1);
            if (imageRef2 != null) {
                entity.addBinaryPart("image_ref2", imageRef2);
            }
        }
        if (!TextUtils.isEmpty(bizNo)) {
            entity.addStringPart("biz_no", bizNo);
        }
        if (timeout>0) {
            entity.addStringPart("liveness_timeout", String.valueOf(timeout));
        }
        if ("meglive".equals(livenessType)) {
            // The action count is sent only for meglive; for example, liveType 1 gives still and
            // omits it.
            entity.addStringPart("liveness_action_count", String.valueOf(actionCount));
        }

        entity.addStringPart("verbose", String.valueOf(verbose));
        // Out-of-range values such as 0 or 5 omit the field rather than being clamped.
        // force_compare is likewise sent only for 0 or 1.
        if (level >= 1 && level <= 4) {
            entity.addStringPart("security_level", String.valueOf(level));
        }
        if (forceCompare == 0 || forceCompare == 1) {
            entity.addStringPart("force_compare", String.valueOf(forceCompare));
        }
        // The callbacks may run after this method has returned. On success, the whole parsed reply
        // goes back under data, and its biz_token is cached for startDetect.
        HttpRequestManager.getInstance().getBizToken(context(), GET_BIZTOKEN_URL, entity, new HttpRequestCallBack() {
            @Override
            public void onSuccess(String responseBody) {
                try {
                    JSONObject json = new JSONObject(responseBody);
                    mBizToken = json.optString("biz_token");
                    successPublic(moduleContext,"data",json);
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorPublic(moduleContext,-1,e.getMessage());
                }
            }
            @Override
            public void onFailure(int errorCode, byte[] responseBody) {
                // Passes the request layer's error code through, with the raw body decoded in the
                // platform default charset as the message.
                errorPublic(moduleContext,errorCode,new String(responseBody));
            }
        });
    }
    /**
     * The context is stored first, so the early error below and all later SDK callbacks reply to
     * the same caller.
     */
    public void jsmethod_startDetect(UZModuleContext moduleContext){
        startDetectContext = moduleContext;
        String bizToken = moduleContext.optString("bizToken");
        // An explicit bizToken wins; the cached one from getBizToken is used only when the
        // argument is empty.
        if(TextUtils.isEmpty(bizToken)) {
            if(TextUtils.isEmpty(mBizToken)){
                errorPublic(moduleContext,-1,"bizToken is not find");
                return;
            }else{
                bizToken = mBizToken;
            }
        }
        int language = moduleContext.optInt("language",0);
        // language 1 selects English; every other value, including the default 0, selects Chinese.
        String host = moduleContext.optString("host","https://api.megvii.com");
        String lang = "zh";
        if (language == 1) {
            lang = "en";
        }
        int detectionType = moduleContext.optInt("detectionType",1);
        if (detectionType == 1) {
            verticalDetectionType = 0;
        } else if (detectionType == 2) {
            verticalDetectionType = 1;
        }else if (detectionType == 3) {
            verticalDetectionType = 2;
        }
        // Returns at once; the SDK reports through onPreFinish.
        MegLiveManager.getInstance().preDetect(context(), bizToken, lang, host, this);
    }
    @Override
    public void onPreStart() {
    }
    @Override
    public void onPreFinish(String bizToken, int errorCode, String message) {
        // Only code 1000 moves on to detection. Any other code ends the flow with an error
        // carrying the SDK's code and message.
        if (errorCode == 1000) {
            // The orientation is read from the field that startDetect set, so it is applied here,
            // just before detection starts.
            MegLiveManager.getInstance().setVerticalDetectionType(verticalDetectionType);
            MegLiveManager.getInstance().startDetect(this);
        } else {
            errorPublic(startDetectContext,errorCode,message);
        }
    }
    @Override
    public void onDetectFinish(String bizToken, int errorCode, String message, String result) {
        if (errorCode == 1000) {
            // Success returns the token the SDK reports together with its result as a raw string,
            // without parsing it as JSON.
            successPublic(startDetectContext,"token",bizToken,"data",result);
        } else {
            errorPublic(startDetectContext,errorCode,message);
        }
    }
    /**
     * Synchronous script methods hand their value back directly through ModuleResult rather than
     * through a callback.
     */
    public ModuleResult jsmethod_getSdkVersion_sync(UZModuleContext moduleContext){
        String sdkVersion = MegLiveManager.getInstance().getVersion();
        return new ModuleResult(sdkVersion);
    }
    public ModuleResult jsmethod_getSdkBuildInfo_sync(UZModuleContext moduleContext){
        String buildInfo = MegLiveManager.getInstance().getBuildInfo();
        return new ModuleResult(buildInfo);
    }
    /**
     * The path is first resolved against the widget by makeRealPath. The method returns null for
     * an empty path, and also when opening or decoding fails, because every exception is
     * swallowed.
     */
    public Bitmap getBitmapFromLocal(String path, UZWidgetInfo widgetInfo) {
        Bitmap bitmap = null;

        if (TextUtils.isEmpty(path)) {
            return bitmap;
        }

        String realPath = UZUtility.makeRealPath(path, widgetInfo);

        try {
            InputStream is = UZUtility.guessInputStream(realPath);
            bitmap = BitmapFactory.decodeStream(is);
            if (is != null) {
                is.close();
            }
        } catch (Exception e) {
        }
        return bitmap;
    }
    /**
     * PNG is lossless, so the quality value of 100 has no effect on the output.
     */
    private byte[] bitmapToByte(Bitmap bitmap) {
        byte[] imgBytes = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        imgBytes = baos.toByteArray();
        return imgBytes;
    }
    public void successPublic(UZModuleContext moduleContext){
        successPublic(moduleContext,true);
    }
    /**
     * Like every reply helper here, it sends nothing when the context is null, so a reply with no
     * saved context is dropped.
     */
    public void successPublic(UZModuleContext moduleContext,boolean status){
        JSONObject ret = new JSONObject();

        try {
            ret.put("status",status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(moduleContext!=null){
            moduleContext.success(ret, false);
        }
    }

    public void successPublic(UZModuleContext moduleContext,int code,String msg){
        JSONObject ret = new JSONObject();
        try {
            ret.put("status",true);
            ret.put("code",code);
            ret.put("msg",msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(moduleContext!=null){
            moduleContext.success(ret, false);
        }
    }


    /**
     * With an empty key, only the status flag is sent and the value is dropped.
     */
    public void successPublic(UZModuleContext moduleContext,String key,Object value){
        JSONObject ret = new JSONObject();
        try {
            ret.put("status",true);
            if(!TextUtils.isEmpty(key)){
                ret.put(key,value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(moduleContext!=null){
            moduleContext.success(ret, false);
        }
    }

    public void successPublic(UZModuleContext moduleContext,String eventType){
        successPublic(moduleContext,eventType,null,null,null,null);
    }
    public void successPublic(UZModuleContext moduleContext,String eventType,String key,Object value){
        successPublic(moduleContext,eventType,key,value,null,null);
    }
    /**
     * Builds event-style replies. eventType is always put, but a null value makes org.json drop
     * the key instead of storing null.
     */
    public void successPublic(UZModuleContext moduleContext,String eventType,String key1,Object value1,String key2,Object value2){
        JSONObject ret = new JSONObject();
        try {
            ret.put("status",true);
            ret.put("eventType",eventType);
            if(!TextUtils.isEmpty(key1)){
                ret.put(key1,value1);
            }
            if(!TextUtils.isEmpty(key2)){
                ret.put(key2,value2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(moduleContext!=null){
            moduleContext.success(ret, false);
        }
    }

    public void successPublic(UZModuleContext moduleContext,String key1,Object value1,String key2,Object value2){
        JSONObject ret = new JSONObject();
        try {
            ret.put("status",true);
            if(!TextUtils.isEmpty(key1)){
                ret.put(key1,value1);
            }
            if(!TextUtils.isEmpty(key2)){
                ret.put(key2,value2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(moduleContext!=null){
            moduleContext.success(ret, false);
        }
    }
    /**
     * Status false goes in the first object and code with msg in the second, so callers read the
     * details from the error argument.
     */
    public void errorPublic(UZModuleContext moduleContext,int code,String message){
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            ret.put("status",false);
            err.put("code",code);
            err.put("msg",message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(moduleContext!=null){
            moduleContext.error(ret,err,false);
        }
    }
    /**
     * Adds a key to an existing object, ignoring empty keys. JSON errors are printed rather than
     * thrown.
     */
    public void setJSONObject(JSONObject ret,String key,Object value) {
        try {
            if(!TextUtils.isEmpty(key)){
                ret.put(key,value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
