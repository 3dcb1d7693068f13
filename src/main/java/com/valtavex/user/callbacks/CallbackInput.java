/*
 * Declares a listener that receives a single string of content.
 */
package com.valtavex.user.callbacks;

public interface CallbackInput {
    void callback(String content);
}
