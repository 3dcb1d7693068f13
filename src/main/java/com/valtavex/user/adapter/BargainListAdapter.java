/*
 * Shows bargain goods in a list, one row per BargainListItem, with the image, the name, a value
 * line and a count of people who got it. Tapping a row's image opens BargainGoodsDetailActivity.
 * Rows are recycled through a ViewHolder kept in the view's tag, and the goods id reaches the
 * click handler through the image view's tag.
 */
package com.valtavex.user.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavex.user.BargainGoodsDetailActivity;
import com.valtavex.user.R;
import com.valtavex.user.itembean.BargainListItem;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.UnitUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

public class BargainListAdapter extends BaseAdapter {
    private Context context;
    private List<BargainListItem> mList;

    public  BargainListAdapter(Context context , List<BargainListItem> m){
        this.context = context;
        this.mList = m;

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
        ViewHolder holder = null;
        // Inflation and view lookup happen only for a new row; a recycled row reuses its holder's
        // views.
        if (convertView == null) {
            holder = new ViewHolder();
            // 这里构造布局和控件
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_bargain_item, null);
            holder.imgGoods = (ImageView) convertView.findViewById(R.id.bargainItem_imgGoods);
            holder.tvGoodsName = (TextView) convertView.findViewById(R.id.bargainItem_tvGoodsName);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.bargainItem_tvPrice);
            holder.tvGotnum = (TextView) convertView.findViewById(R.id.bargainItem_tvGotnum);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //赋值
        holder.imgurl = mList.get(position).getImgurl();
        // Loads the goods image, cropped to fit, with ImageCircleTransformUtil built from 5 dp
        // converted to pixels.
        Picasso.get().load(ImageUtil.initUrl(holder.imgurl)).fit().centerCrop().transform(new ImageCircleTransformUtil(UnitUtil.dp2px(context, 5.0F))).into(holder.imgGoods);

        // The "" + form turns the name into a String, so a null name shows as "null".
        holder.tvGoodsName.setText("" + mList.get(position).getGoodsname());
        holder.tvPrice.setText("价值"+mList.get(position).getPrice()+"元");
        holder.tvGotnum.setText( mList.get(position).getGotnum() +"人已免费拿");
        holder.ssid =  mList.get(position).getSsid();
        holder.attrjson =  mList.get(position).getAttrjson();
        // The image carries its row's ssid, so the listener reads the id from the tapped view and
        // not from a captured position.
        holder.imgGoods.setTag(holder.ssid)  ;
        holder.imgGoods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Passes the goods id under the key "goods_id" to the detail screen.
                intent.putExtra("goods_id", view.getTag().toString());
                intent.setClass(context, BargainGoodsDetailActivity.class);
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    public class ViewHolder {
        private ImageView imgGoods;
        private TextView tvGoodsName;
        private TextView tvPrice;
        private TextView tvGotnum;
        public String  ssid;
        public String  imgurl;
        public String  attrjson;
    }
}
