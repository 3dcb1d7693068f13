/*
 * Callback that AbSlidingPlayView invokes with the index of a tapped page.
 */
package com.valtavex.user.ab.view;

/**
 * 轮播页点击监听
 */
public interface AbOnItemClickListener {
    void onClick(int position);
}
