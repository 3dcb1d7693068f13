/*
 * Callback that AbSlidingPlayView invokes with the new page index whenever a page is selected.
 */
package com.valtavex.user.ab.view;

/**
 * 轮播页切换监听
 */
public interface AbOnChangeListener {
    void onChange(int position);
}
