/*
 * Stand-in for the freight platform's reporting SDK (com.hdgq.locationlib, not served here):
 * the result callback that LocationOpenApi calls.
 */
package com.hdgq.locationlib.listener;

public interface OnResultListener {

    void onSuccess();

    void onFailure(String errorCode, String errorMessage);
}
