/*
 * Shows one page of a shared list of maps in a grid: each instance gets a page number and page
 * size, and every position it reports is offset by page times size into the full list. getView
 * binds the "name" entry as text and loads the "img" entry through Picasso into a holder reused
 * from the view's tag.
 */
package com.valtavex.user.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavex.user.R;
import com.valtavex.user.util.ImageUtil;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class Cate2GridViewAdpter extends BaseAdapter {
    private Context context;
    private List<Map<String,Object>> lists;
    /**
     * Zero-based page shown by this adapter; together with mPargerSize it fixes the slice of lists
     * this grid covers.
     */
    private int mIndex;
    private int mPargerSize;

    public Cate2GridViewAdpter(Context context, List<Map<String,Object>> lists, int mIndex,int mPargerSize) {
        this.context = context;
        this.lists = lists;
        this.mIndex = mIndex;
        this.mPargerSize = mPargerSize;
    }

    /**
     * Example with 10 items and page size 8: page 0 has 10 > 8, so it shows 8; page 1 has 10 > 16
     * false, so it shows 10 − 8 = 2.
     */
    @Override
    public int getCount() {
        // 当前页之后仍有数据时显示整页，否则显示剩余数量
        return lists.size() > mPargerSize * (mIndex + 1) ? mPargerSize : (lists.size() - mIndex * mPargerSize);
    }

    @Override
    public Object getItem(int position) {
        // Positions are local to the page, so page 1, position 0 with page size 8 reads list index
        // 8.
        return lists.get(position + mIndex * mPargerSize);
    }

    @Override
    public long getItemId(int position) {
        return position + mIndex * mPargerSize;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = View.inflate(context, R.layout.layout_tuan_index_cate_item,null);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tuanIndexCateItem_tvName);
            holder.imgView = (ImageView) convertView.findViewById(R.id.tuanIndexCateItem_imgCate);
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }
        int index = position + mIndex * mPargerSize;

        if(holder !=null && lists.get(index) != null && holder.tv_name != null) {
            holder.tv_name.setText(lists.get(index).get("name").toString());
            holder.indexinlst = index;
        }
        if(lists.get(index).containsKey("img")) {
            Picasso.get().load(ImageUtil.initUrl(lists.get(index).get("img").toString())).placeholder(R.drawable.default_150).into(holder.imgView);
        } else {
            // A recycled view may still have a Picasso load pending from its previous row;
            // cancelling it keeps that image from replacing the placeholder on a row with no
            // "img".
            Picasso.get().cancelRequest(holder.imgView);
            holder.imgView.setImageResource(R.drawable.default_150);
        }
        return convertView;
    }

    public class ViewHolder {
        public int indexinlst;
        private TextView tv_name;
        private ImageView imgView ;
    }

}
