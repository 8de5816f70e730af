// Stand-in for the liveness SDK's PreCallback (a camera SDK that no registry serves).
package com.megvii.meglive_sdk.listener;

public interface PreCallback {
    void onPreStart();

    void onPreFinish(String bizToken, int errorCode, String message);
}
