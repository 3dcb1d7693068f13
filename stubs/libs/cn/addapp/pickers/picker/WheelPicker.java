/*
 * show() builds a plain Dialog: a 取消 / 确定 bar above a centred row of NumberPicker wheels,
 * stretched to full width at the chosen gravity. 确定 dismisses the dialog before onSubmit reports
 * the values, and 取消 only dismisses it. The library's own popup styling and animation are not
 * reproduced.
 */
package cn.addapp.pickers.picker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.List;

/**
 * Stand-in for AndroidPicker's popup wheel picker (cn.addapp.pickers, not served): a dialog with one
 * NumberPicker wheel per column under 取消 / 确定; 确定 closes it and reports what the wheels show.
 */
public abstract class WheelPicker {

    protected final Activity activity;
    private int gravity = Gravity.CENTER;

    WheelPicker(Activity activity) {
        this.activity = activity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    /** Adds this picker's wheels to the row. */
    abstract void addWheels(LinearLayout row);

    /** Reports the values the wheels show. */
    abstract void onSubmit();

    NumberPicker addWheel(LinearLayout row, LinearLayout.LayoutParams params) {
        NumberPicker wheel = new NumberPicker(activity);
        wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        row.addView(wheel, params);
        return wheel;
    }

    /** Puts names on a wheel and selects the one at index. */
    static void setNames(NumberPicker wheel, List<String> names, int index) {
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(names.size() - 1);
        wheel.setDisplayedValues(names.toArray(new String[0]));
        wheel.setValue(index);
    }

    int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }

    public void show() {
        final Dialog dialog = new Dialog(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(activity);
        TextView cancel = new TextView(activity);
        TextView confirm = new TextView(activity);
        cancel.setText("取消");
        confirm.setText("确定");
        confirm.setGravity(Gravity.END);
        for (TextView button : new TextView[]{cancel, confirm}) {
            button.setTextSize(16);
            button.setPadding(dp(16), dp(12), dp(16), dp(12));
            bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        addWheels(row);
        root.addView(bar);
        root.addView(row);
        cancel.setOnClickListener(v -> dialog.dismiss());
        confirm.setOnClickListener(v -> {
            dialog.dismiss();
            onSubmit();
        });
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        dialog.getWindow().setGravity(gravity);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }
}
