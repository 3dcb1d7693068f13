/*
 * Parses the bundled address.json into a Province, City and County tree on a worker thread. Then,
 * on the main thread, it either reports failure through Callback or shows an AddressPicker
 * preselected with the names passed to execute. Callback also serves as the picker's
 * OnAddressPickListener, so one object receives both the failure and the picked address. The hide
 * flags and callback must be set before execute, because onPostExecute reads them and calls
 * callback without a null check.
 */
package com.valtavex.user.picker;

import android.app.Activity;
import android.os.AsyncTask;

import com.tencent.bugly.crashreport.CrashReport;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import cn.addapp.pickers.entity.City;
import cn.addapp.pickers.entity.County;
import cn.addapp.pickers.entity.Province;
import cn.addapp.pickers.listeners.OnAddressPickListener;
import cn.addapp.pickers.picker.AddressPicker;

/**
 * 地址选择：在后台读出 assets/address.json 的省、市、区，再弹出地址选择器，
 * 预选 execute() 传入的省、市、区名（名字开头相同即可，如“广东”选中“广东省”）。
 */
public class AddressPickTask extends AsyncTask<String, Void, ArrayList<Province>> {

    private final Activity activity;
    private boolean hideProvince, hideCounty;
    private Callback callback;
    private String[] selected;

    public AddressPickTask(Activity activity) {
        this.activity = activity;
    }

    public void setHideProvince(boolean hideProvince) {
        this.hideProvince = hideProvince;
    }

    public void setHideCounty(boolean hideCounty) {
        this.hideCounty = hideCounty;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ArrayList<Province> doInBackground(String... names) {
        // Kept for onPostExecute; names may hold fewer than three entries, which selected(int)
        // handles.
        selected = names;
        ArrayList<Province> provinces = new ArrayList<>();
        try {
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(activity.getAssets().open("address.json"), "utf-8"));
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            // Expected shape: an array of provinces, each with region_name and a cities array;
            // each city has region_name and a counties array of objects with region_name.
            JSONArray provinceArray = new JSONArray(sb.toString());
            for (int i = 0; i < provinceArray.length(); i++) {
                JSONObject provinceJson = provinceArray.getJSONObject(i);
                Province province = new Province(provinceJson.getString("region_name"));
                JSONArray cityArray = provinceJson.getJSONArray("cities");
                for (int j = 0; j < cityArray.length(); j++) {
                    JSONObject cityJson = cityArray.getJSONObject(j);
                    City city = new City(cityJson.getString("region_name"));
                    JSONArray countyArray = cityJson.getJSONArray("counties");
                    for (int k = 0; k < countyArray.length(); k++) {
                        city.getCounties().add(new County(countyArray.getJSONObject(k).getString("region_name")));
                    }
                    province.getCities().add(city);
                }
                provinces.add(province);
            }
        } catch (IOException | JSONException e) {
            CrashReport.postCatchedException(e);
            // Any read or parse error discards partial results, so the picker never opens with
            // half a list.
            provinces.clear();
        }
        return provinces;
    }

    @Override
    protected void onPostExecute(ArrayList<Province> provinces) {
        // An empty array in address.json also ends up here, not only a failed read.
        if (provinces.isEmpty()) {
            callback.onAddressInitFailed();
            return;
        }
        AddressPicker picker = new AddressPicker(activity, provinces);
        picker.setHideProvince(hideProvince);
        picker.setHideCounty(hideCounty);
        picker.setSelectedItem(selected(0), selected(1), selected(2));
        picker.setOnAddressPickListener(callback);
        picker.show();
    }

    private String selected(int index) {
        // Fills missing names with ""; for example, calling execute with only a province and a
        // city gives "" for the county.
        return index < selected.length ? selected[index] : "";
    }

    public interface Callback extends OnAddressPickListener {

        void onAddressInitFailed();
    }
}
