/*
 * Forwards each vertical or horizontal scroll change to one optional listener once the base
 * ScrollView has handled it.
 */
package com.valtavex.user.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * 可监听滚动位置的 ScrollView
 */
public class ObservableScrollView extends ScrollView {

    public interface OnScollChangedListener {
        void onScrollChanged(ObservableScrollView v, int x, int y, int oldx, int oldy);
    }

    /**
     * Holds a single listener; a new one replaces it, and null turns forwarding off.
     */
    private OnScollChangedListener onScollChangedListener;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScollChangedListener(OnScollChangedListener listener) {
        onScollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (onScollChangedListener != null) {
            // Runs after super, so the view's own scroll state is already current when the
            // listener reads it.
            onScollChangedListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }
}
