// Stand-in for the liveness SDK's DetectCallback (a camera SDK that no registry serves).
package com.megvii.meglive_sdk.listener;

public interface DetectCallback {
    void onDetectFinish(String bizToken, int errorCode, String message, String result);
}
