/*
 * Measures the grid at full content height for a scrolling parent, and treats removeAllViews as
 * dropping the adapter.
 */
package com.valtavex.user.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 放在 ScrollView 中的 GridView：按全部行的高度测量，不自己滚动
 */
public class MyGridView extends GridView {

    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MAX_VALUE >> 2 is the largest size a spec can hold next to its mode bits, so AT_MOST
        // with it measures every row.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    /**
     * 清空表格：AdapterView 不允许直接移除子视图，这里去掉数据源
     */
    @Override
    public void removeAllViews() {
        setAdapter(null);
    }
}
