package cn.addapp.pickers.picker;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Locale;

/**
 * Stand-in for AndroidPicker's DatePicker (cn.addapp.pickers, not served) in the year-month mode the
 * app uses: a year wheel and a month wheel kept inside the range; 确定 hands the year and the
 * two-digit month to the OnYearMonthPickListener.
 */
public class DatePicker extends WheelPicker {

    private int startYear, startMonth = 1, endYear, endMonth = 12, selectedYear, selectedMonth;
    private boolean weightEnable;
    private OnYearMonthPickListener listener;
    private NumberPicker yearWheel, monthWheel;

    /** mode 1 is year and month, the only mode the app asks for. */
    public DatePicker(Activity activity, int mode) {
        super(activity);
    }

    public void setRangeStart(int year, int month) {
        startYear = year;
        startMonth = month;
    }

    /** The day has no wheel in year-month mode. */
    public void setRangeEnd(int year, int month, int day) {
        endYear = year;
        endMonth = month;
    }

    public void setSelectedItem(int year, int month) {
        selectedYear = year;
        selectedMonth = month;
    }

    /** Lets the wheels share the row's width equally. */
    public void setWeightEnable(boolean enable) {
        weightEnable = enable;
    }

    public void setOnDatePickListener(OnYearMonthPickListener listener) {
        this.listener = listener;
    }

    @Override
    void addWheels(LinearLayout row) {
        yearWheel = addWheel(row, weightEnable ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        monthWheel = addWheel(row, new LinearLayout.LayoutParams((LinearLayout.LayoutParams) yearWheel.getLayoutParams()));
        yearWheel.setMinValue(startYear);
        yearWheel.setMaxValue(endYear);
        yearWheel.setValue(selectedYear);
        yearWheel.setOnValueChangedListener((wheel, oldYear, newYear) -> limitMonths());
        limitMonths();
        monthWheel.setValue(selectedMonth);
    }

    private void limitMonths() {
        monthWheel.setMinValue(yearWheel.getValue() == startYear ? startMonth : 1);
        monthWheel.setMaxValue(yearWheel.getValue() == endYear ? endMonth : 12);
    }

    @Override
    void onSubmit() {
        if (listener != null) {
            listener.onDatePicked(String.valueOf(yearWheel.getValue()), String.format(Locale.US, "%02d", monthWheel.getValue()));
        }
    }

    public interface OnYearMonthPickListener {

        void onDatePicked(String year, String month);
    }
}
