/*
 * Declares a listener with one method for a cancel choice and one for an OK choice.
 */
package com.valtavex.user.callbacks;

public interface Callback {
    void callbackCancel();

    void callbackOk();
}
