package com.umeng.message;

import com.umeng.message.entity.UMessage;

/**
 * Plain stand-in for Umeng push's UTrack (served, but its classes fail JVM verification): message
 * statistics go to the push service, which is not here.
 */
public class UTrack {

    private static final UTrack INSTANCE = new UTrack();

    public static UTrack getInstance() {
        return INSTANCE;
    }

    public void trackMsgClick(UMessage message) {
    }
}
