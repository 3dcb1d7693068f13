/*
 * Animates scrollX and scrollY with an ObjectAnimator from the current offsets to the target over
 * a given time. Because it is an ObservableScrollView, each animated step reaches its scroll
 * listener.
 */
package com.valtavex.user.view;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;

/**
 * 可指定时长平滑滚动的 ScrollView
 */
public class SlowScrollView extends ObservableScrollView {

    public SlowScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 在 duration 毫秒内滚动到 (x, y)；可在任意线程调用，动画在界面线程执行
     */
    public void smoothScrollToSlow(final int x, final int y, final int duration) {
        post(new Runnable() {
            @Override
            public void run() {
                // Both properties move together in one animator, so the horizontal and vertical
                // scrolls finish at the same time.
                ObjectAnimator.ofPropertyValuesHolder(SlowScrollView.this,
                        PropertyValuesHolder.ofInt("scrollX", x),
                        PropertyValuesHolder.ofInt("scrollY", y)).setDuration(duration).start();
            }
        });
    }
}
