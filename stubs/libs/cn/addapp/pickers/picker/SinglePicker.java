/*
 * The single wheel is a NumberPicker, and each item's text is its String.valueOf.
 */
package cn.addapp.pickers.picker;

import android.app.Activity;
import android.os.Build;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import cn.addapp.pickers.listeners.OnItemPickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AndroidPicker's SinglePicker (cn.addapp.pickers, not served): one wheel of the items'
 * texts; 确定 hands the shown index and item to the OnItemPickListener.
 */
public class SinglePicker<T> extends WheelPicker {

    private final List<T> items;
    private boolean canLoop = true;
    private int textSize;
    private Integer selectedTextColor;
    private int selectedIndex;
    private int itemWidth;
    private OnItemPickListener<T> listener;
    private NumberPicker wheel;

    public SinglePicker(Activity activity, List<T> items) {
        super(activity);
        this.items = items;
    }

    public void setCanLoop(boolean canLoop) {
        this.canLoop = canLoop;
    }

    /** A NumberPicker is always drawn as a wheel. */
    public void setWheelModeEnable(boolean enable) {
    }

    public void setTextSize(int sp) {
        this.textSize = sp;
    }

    /** A NumberPicker draws every row in one colour, the selected one. */
    public void setUnSelectedTextColor(int color) {
    }

    public void setSelectedTextColor(int color) {
        this.selectedTextColor = color;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    /** Width of the wheel in dp. */
    public void setItemWidth(int dp) {
        this.itemWidth = dp;
    }

    public void setOnItemPickListener(OnItemPickListener<T> listener) {
        this.listener = listener;
    }

    @Override
    void addWheels(LinearLayout row) {
        wheel = addWheel(row, new LinearLayout.LayoutParams(itemWidth > 0 ? dp(itemWidth) : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        List<String> names = new ArrayList<>();
        for (T item : items) {
            names.add(String.valueOf(item));
        }
        setNames(wheel, names, selectedIndex);
        wheel.setWrapSelectorWheel(canLoop);
        // NumberPicker gained setTextSize and setTextColor only in Android 10 (API 29). Below
        // that, the size and colour set here are ignored, while the library applies them on every
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (textSize > 0) {
                wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, activity.getResources().getDisplayMetrics()));
            }
            if (selectedTextColor != null) {
                wheel.setTextColor(selectedTextColor);
            }
        }
    }

    @Override
    void onSubmit() {
        if (listener != null) {
            listener.onItemPicked(wheel.getValue(), items.get(wheel.getValue()));
        }
    }
}
