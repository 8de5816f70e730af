/*
 * The outcome of one POST: 2xx text, or status code with raw bytes.
 */
package com.dorrobex.faceid.zhaofei;

public interface HttpRequestCallBack {
    void onSuccess(String responseBody);

    void onFailure(int errorCode, byte[] responseBody);
}
