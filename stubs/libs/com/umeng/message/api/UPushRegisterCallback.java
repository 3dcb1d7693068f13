package com.umeng.message.api;

/**
 * Stand-in for Umeng push's registration callback (newer push API, not served).
 */
public interface UPushRegisterCallback {

    void onSuccess(String deviceToken);

    void onFailure(String code, String desc);
}
