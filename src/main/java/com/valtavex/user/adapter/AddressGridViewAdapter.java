/*
 * Supplies grid cells that each show the region_name of one map in a list, reusing recycled cells
 * and treating a null list as empty.
 */
package com.valtavex.user.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtavex.user.R;

import java.util.List;
import java.util.Map;

public class AddressGridViewAdapter extends BaseAdapter {
    private List<Map<String,Object>> itemGridList;
    private Context mContext;


    public AddressGridViewAdapter(Context mContext,List<Map<String,Object>> itemGridList) {
        this.mContext = mContext;
        this.itemGridList = itemGridList;
    }

    @Override
    public int getCount() {
        return itemGridList!=null?itemGridList.size():0;
    }

    @Override
    public Object getItem(int position) {
        // Unlike getCount, this and getView expect a non-null list.
        return itemGridList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            // Only a fresh cell is inflated; a recycled one just gets its text replaced, so each
            // map needs a region_name value.
            convertView= View.inflate(mContext,R.layout.layout_address_thirdcate_item,null);
        }

        TextView tvName = (TextView) convertView.findViewById(R.id.categoryThird_tvCateName);


        tvName.setText(itemGridList.get(position).get("region_name").toString());

        return convertView;
    }
}
