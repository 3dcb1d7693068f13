/*
 * Declares a listener notified when locating begins and when it ends with an address.
 */
package com.valtavex.user.callbacks;

public interface AMapLocationCallback {
    void beginLocation();

    void endLocation(String address);
}
