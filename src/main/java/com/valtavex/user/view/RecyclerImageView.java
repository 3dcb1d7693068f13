/*
 * ImageView subclass that adds no behaviour; having only the two-argument constructor, it is built
 * from layout XML.
 */
package com.valtavex.user.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 列表中用于显示网络图片的 ImageView
 */
public class RecyclerImageView extends ImageView {

    public RecyclerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
