package com.umeng.message.api;

/**
 * Stand-in for Umeng push's enable/disable callback (newer push API, not served).
 */
public interface UPushSettingCallback {

    void onSuccess();

    void onFailure(String code, String desc);
}
