/*
 * Backs a two-level address picker inside an Activity: each group row shows one entry of groupList
 * by its region_name, and under it a single child row holds a GridView listing that group's
 * entries from itemList through AddressGridViewAdapter. Tapping a grid cell packs the fixed
 * province, the group's and the tapped entry's names and ids into a map, hands it back as the
 * Activity's result and closes the Activity. groupList and itemList are read by the same index, so
 * itemList needs a list for every group.
 */
package com.valtavex.user.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.valtavex.user.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressExpandableListViewAdapter extends BaseExpandableListAdapter {

    private List<Map<String,Object>> groupList;//市
    private List<List<Map<String,Object>>> itemList;  //区/县
    private Context mContext;
    /**
     * Overwritten on each child bind, so it holds only the most recently bound grid.
     */
    private GridView gridView;
    private String province_id;
    private String province_name;

    public AddressExpandableListViewAdapter(Context mContext, List<Map<String,Object>> groupList,
                                            List<List<Map<String,Object>>> itemList,String province_id,String province_name) {
        this.mContext = mContext;
        this.groupList = groupList;
        this.itemList = itemList;
        this.province_id = province_id;
        this.province_name = province_name;
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has exactly one child: the grid row that holds all of that group's entries.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // With a single child per group, childPosition is 0 here, which yields the group's first
        // entry rather than the whole list.
        return itemList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView= View.inflate(mContext,R.layout.layout_category_subcate,null);
        }
        TextView tvName = (TextView) convertView.findViewById(R.id.categorySubCate_tvCateName);
        // Each group map needs a region_name entry, since its value is converted with toString.
        tvName.setText(groupList.get(groupPosition).get("region_name").toString());
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView=View.inflate(mContext,R.layout.layout_category_thirdcate,null);
        }
        // The child layout's root must itself be a GridView for this cast to hold.
        gridView = (GridView) convertView;
        // A new grid adapter is made on every bind so a recycled grid shows the current group's
        // entries.
        AddressGridViewAdapter adapter = new AddressGridViewAdapter(mContext, itemList.get(groupPosition));
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HashMap<String,String> data = new HashMap<>();
                data.put("province",province_name);
                data.put("city",groupList.get(groupPosition).get("region_name").toString());
                data.put("area",itemList.get(groupPosition).get(position).get("region_name").toString());
                data.put("province_id",province_id);
                data.put("city_id",groupList.get(groupPosition).get("region_id").toString());
                data.put("area_id",itemList.get(groupPosition).get(position).get("region_id").toString());
                // mContext must be an Activity; the result reuses the Activity's own launch
                // intent, carrying the map under the key data with result code 1.
                Intent intent = ((Activity)mContext).getIntent();
                intent.putExtra("data",data);
                ((Activity) mContext).setResult(1,intent);
                ((Activity) mContext).finish();
            }
        });
        return  convertView;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
