/*
 * Shows a two-level region picker: loadData reads the bundled asset address.json, parses it into a
 * list of province maps, and adds one tappable row per province to llProvince. Tapping a province
 * highlights that row, builds a pair of parallel lists (cities, and each city's counties) from its
 * nested JSON, and hands them to AddressExpandableListViewAdapter together with the province id
 * and name. The expandable list is then fully expanded and cannot be collapsed. lstMaps, lstCitys
 * and lstAreas are shared between loadData and the click listeners, so loadData must run before
 * any row is tapped.
 */
package com.valtavex.user;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavex.user.adapter.AddressExpandableListViewAdapter;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.view.MyExpandableListView;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressAreaSelActivity extends BaseActivity {

    private LinearLayout llProvince;
    private MyExpandableListView expandableListContent;
    List<Map<String, Object>> lstMaps;
    /**
     * Rebuilt together with lstAreas on each province tap: entry j holds only the region_name and
     * region_id of city j, and lstAreas entry j holds that city's counties.
     */
    private List<Map<String, Object>> lstCitys;
    private List<List<Map<String, Object>>> lstAreas;

    Map<String, Object> itemMap;
    List<Map<String, Object>> lstMap;

    private void initView() {
        llProvince = (LinearLayout) findViewById(R.id.addressAreaSel_llProvince);
        expandableListContent = (MyExpandableListView) findViewById(R.id.addressAreaSel_expandableListContent);
        // Clears any rows already in the layout so that loadData's rows are its only children; the
        // click handler walks every child and casts each one to LinearLayout.
        llProvince.removeAllViews();
    }

    private void loadData() {
        StringBuilder sb = new StringBuilder();
        try {
            InputStreamReader isr = new InputStreamReader(getAssets().open("address.json"), "utf-8");
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            isr.close();
        } catch (IOException e) {
            // An unreadable asset is sent to the crash reporter, and parsing continues with
            // whatever text was read, which may be empty.
            CrashReport.postCatchedException(e);
        }
        lstMaps = JsonUtil.GetMapList(sb.toString());
        int i = 0;
        for (final Map<String, Object> map : lstMaps) {
            View viewTopCategory = View.inflate(this, R.layout.layout_top_category, null);
            TextView tvCateName = (TextView) viewTopCategory.findViewById(R.id.topCategory_tvCateName);
            // The tag stores i, which the click handler parses back as the index into lstMaps; i
            // advances only for entries that have a region_id.
            viewTopCategory.setTag(Integer.valueOf(i));
            if (map.containsKey("region_id")) {
                viewTopCategory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Every province row is reset to the unselected colors before the tapped
                        // one is highlighted, so exactly one row stays highlighted.
                        for (int j = 0; j < llProvince.getChildCount(); j++) {
                            LinearLayout llItem = (LinearLayout) llProvince.getChildAt(j);
                            TextView tvCate = (TextView) llItem.getChildAt(0);
                            tvCate.setTextColor(getResources().getColor(R.color.c000000));
                            tvCate.setBackgroundColor(getResources().getColor(R.color.white));
                        }
                        LinearLayout llItem = (LinearLayout) v;
                        TextView tvCate = (TextView) llItem.getChildAt(0);
                        tvCate.setTextColor(getResources().getColor(R.color.ed1b23));
                        llItem.getChildAt(0).setBackgroundColor(getResources().getColor(R.color.f4e5e5));
                        // The tag is an Integer; concatenating it with "" turns it into a string
                        // before it is parsed back into the position.
                        int pos = Integer.parseInt("" + v.getTag());
                        lstCitys = new ArrayList<>();
                        lstAreas = new ArrayList<>();
                        // A province without a cities key leaves both lists empty, so the adapter
                        // gets no groups.
                        if (lstMaps.get(pos).containsKey("cities")) {
                            lstMap = JsonUtil.GetMapList(lstMaps.get(pos).get("cities").toString());
                            for (Map<String, Object> map : lstMap) {
                                itemMap = new HashMap<>();
                                itemMap.put("region_name", map.get("region_name").toString());
                                itemMap.put("region_id", map.get("region_id").toString());
                                lstCitys.add(itemMap);
                                lstAreas.add(JsonUtil.GetMapList(map.get("counties").toString()));
                            }
                        }
                        AddressExpandableListViewAdapter adapter = new AddressExpandableListViewAdapter(AddressAreaSelActivity.this, lstCitys, lstAreas,
                            lstMaps.get(pos).get("region_id").toString(), lstMaps.get(pos).get("region_name").toString());
                        expandableListContent.setAdapter(adapter);
                        expandableListContent.setGroupIndicator(null); // 取消自带的指示符
                        // 展开所有列表
                        for (int j = 0; j < lstCitys.size(); j++) {
                            expandableListContent.expandGroup(j);
                        }
                        expandableListContent.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                            @Override
                            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                                // Returning true consumes every group tap, so the user cannot
                                // collapse the expanded groups.
                                return true;
                            }
                        });
                    }
                });
                i++;
            }
            if (map.containsKey("region_name")) {
                tvCateName.setText(map.get("region_name").toString());
            }
            llProvince.addView(viewTopCategory);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_address_area_sel);
        super.onCreate(savedInstanceState);
        initView();
        // initView must run first, because loadData appends rows to llProvince, which initView
        // looks up and empties.
        loadData();
    }
}
