/*
 * Declares a listener with four no-argument methods, one for each choice the implementer handles.
 */
package com.valtavex.user.callbacks;

public interface MapItemClickCallBack {
    void baiduCallback();

    void tencentCallback();

    void aMapCallback();

    void innerAppCallback();
}
