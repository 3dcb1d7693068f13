/*
 * Declares a listener that receives a Serializable item together with a string.
 */
package com.valtavex.user.callbacks;

import java.io.Serializable;

public interface GoodPropertyCallback {
    void callback(Serializable mapItem,String items);
}
