/*
 * Declares a listener taking a Serializable item and a string, the same signature as
 * GoodPropertyCallback.
 */
package com.valtavex.user.callbacks;

import java.io.Serializable;

public interface InvitePinCallback {
    void callback(Serializable mapItem,String items);
}
