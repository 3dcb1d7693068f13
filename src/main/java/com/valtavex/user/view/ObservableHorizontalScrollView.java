/*
 * Forwards each scroll offset change to one optional listener after the base class has updated its
 * own state.
 */
package com.valtavex.user.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * 可监听滚动位置的 HorizontalScrollView
 */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

    public interface ScrollViewListener {
        void onScrollChanged(ObservableHorizontalScrollView scrollView, int x, int y, int oldx, int oldy);
    }

    /**
     * Only one listener is held: setting another replaces it, and null stops forwarding.
     */
    private ScrollViewListener scrollViewListener;

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        scrollViewListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            // x and y are the new scroll offsets and oldx and oldy the previous ones, passed on as
            // received.
            scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
