/*
 * These picker wheels are plain Android NumberPicker views, not the library's own drawn wheels.
 * The three wheels share the row in equal thirds. Turning the province wheel refills the city and
 * county wheels from their first entries, and turning the city wheel refills the counties the same
 * way.
 */
package cn.addapp.pickers.picker;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import cn.addapp.pickers.entity.City;
import cn.addapp.pickers.entity.County;
import cn.addapp.pickers.entity.Province;
import cn.addapp.pickers.listeners.OnAddressPickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AndroidPicker's AddressPicker (cn.addapp.pickers, not served): linked province, city
 * and county wheels; 确定 hands the shown entries to the OnAddressPickListener.
 */
public class AddressPicker extends WheelPicker {

    private final List<Province> provinces;
    private boolean hideProvince, hideCounty;
    private String selectedProvince = "", selectedCity = "", selectedCounty = "";
    private OnAddressPickListener listener;
    private NumberPicker provinceWheel, cityWheel, countyWheel;

    public AddressPicker(Activity activity, List<Province> provinces) {
        super(activity);
        this.provinces = provinces;
    }

    public void setHideProvince(boolean hide) {
        hideProvince = hide;
    }

    /** A hidden county wheel reports a null county. */
    public void setHideCounty(boolean hide) {
        hideCounty = hide;
    }

    /** Preselects the first entries whose names begin with these, e.g. "广东" for 广东省. */
    public void setSelectedItem(String province, String city, String county) {
        selectedProvince = province;
        selectedCity = city;
        selectedCounty = county;
    }

    public void setOnAddressPickListener(OnAddressPickListener listener) {
        this.listener = listener;
    }

    @Override
    void addWheels(LinearLayout row) {
        provinceWheel = addWheel(row, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        cityWheel = addWheel(row, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        countyWheel = addWheel(row, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        provinceWheel.setVisibility(hideProvince ? View.GONE : View.VISIBLE);
        countyWheel.setVisibility(hideCounty ? View.GONE : View.VISIBLE);
        List<String> names = new ArrayList<>();
        for (Province province : provinces) {
            names.add(province.getAreaName());
        }
        setNames(provinceWheel, names, indexOf(names, selectedProvince));
        showCities(selectedCity, selectedCounty);
        provinceWheel.setOnValueChangedListener((wheel, oldIndex, newIndex) -> showCities("", ""));
        cityWheel.setOnValueChangedListener((wheel, oldIndex, newIndex) -> showCounties(""));
    }

    private void showCities(String city, String county) {
        List<String> names = new ArrayList<>();
        for (City item : provinces.get(provinceWheel.getValue()).getCities()) {
            names.add(item.getAreaName());
        }
        setNames(cityWheel, names, indexOf(names, city));
        showCounties(county);
    }

    private void showCounties(String county) {
        List<String> names = new ArrayList<>();
        for (County item : city().getCounties()) {
            names.add(item.getAreaName());
        }
        setNames(countyWheel, names, indexOf(names, county));
    }

    private City city() {
        return provinces.get(provinceWheel.getValue()).getCities().get(cityWheel.getValue());
    }

    private static int indexOf(List<String> names, String prefix) {
        for (int i = 0; i < names.size(); i++) {
            // An empty prefix matches nothing, so a wheel with no preselection starts at index 0.
            // For names 广西 and 广东, the prefix 广东 gives 1.
            if (!prefix.isEmpty() && names.get(i).startsWith(prefix)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    void onSubmit() {
        if (listener != null) {
            listener.onAddressPicked(provinces.get(provinceWheel.getValue()), city(),
                    hideCounty ? null : city().getCounties().get(countyWheel.getValue()));
        }
    }
}
