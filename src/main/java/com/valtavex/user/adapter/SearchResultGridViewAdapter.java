/*
 * Binds SearchResultItem results into a grid using the home goods card layout, filling only its
 * image, name and two price fields. getView reuses the holder on the view tag and loads each image
 * sized to its view in RGB_565. It then stores each result's id and type in public holder fields
 * for code that holds the cell view.
 */
package com.valtavex.user.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valtavex.user.R;
import com.valtavex.user.itembean.SearchResultItem;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.view.SquareImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 搜索结果列表Adapter
 */
public class SearchResultGridViewAdapter extends BaseAdapter {
    private Context context;
    private List<SearchResultItem> mList;

    public SearchResultGridViewAdapter(Context context, List<SearchResultItem> list) {
        this.context = context;
        this.mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HolderView holder = null;
        if (convertView == null) {
            holder = new HolderView();
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_home_goods_item,null);
            holder.imggoods = (SquareImageView) convertView.findViewById(R.id.homeGoodsItem_imgGood);
            holder.tvgoodsname = (TextView) convertView.findViewById(R.id.homeGoodsItem_tvName);
            holder.tvgroupprice = (TextView) convertView.findViewById(R.id.homeGoodsItem_tvPrice);
            holder.tvEarn = (TextView) convertView.findViewById(R.id.homeGoodsItem_tvEarn);
            convertView.setTag(holder);
        }
        else {
            holder = (HolderView) convertView.getTag();
        }
        // fit() waits until the image view is measured and decodes to its size; RGB_565 halves
        // memory against ARGB_8888 by dropping alpha.
        Picasso.get().load(ImageUtil.initUrl(mList.get(position).getImgurl()))
                .fit().centerCrop().config(Bitmap.Config.RGB_565)
                .placeholder(R.drawable.default_150).into(holder.imggoods);
        holder.tvgoodsname.setText(mList.get(position).getGoodsname());

        // In the shared layout, the earnings field receives the single price and the price field
        // the group price, each prefixed with ¥.
        holder.tvEarn.setText("¥" + mList.get(position).getSingleprice());
        holder.tvgroupprice.setText("¥" + mList.get(position).getGroupprice());
        // Set on every bind so a recycled cell's holder always matches the result it currently
        // shows.
        holder.goodsid = mList.get(position).getSsid();
        holder.type = mList.get(position).getType();
        return convertView;
    }

    public class HolderView{
        private SquareImageView imggoods;
        private TextView tvgoodsname;
        private TextView tvgroupprice;
        private TextView tvEarn;

        public String goodsid;
        public String type;
    }
}
