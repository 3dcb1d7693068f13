/*
 * Binds InviteLikeItem goods into a grid for the share-to-earn screen. Each cell shows an image, a
 * name with an optional self-sold badge, a price and a sold count. getView reuses the holder
 * cached on the recycled view's tag. After filling it, getView stores the goods id and type as
 * strings in public holder fields, where code holding the cell view can read them.
 */
package com.valtavex.user.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valtavex.user.R;
import com.valtavex.user.itembean.InviteLikeItem;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.RoundBackgroundColorSpan;
import com.valtavex.user.util.UnitUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 分享赚钱商品列表Adapter
 */
public class InviteGridViewAdapter extends BaseAdapter {
    private Context context;
    private List<InviteLikeItem> mList;

    public InviteGridViewAdapter(Context context, List<InviteLikeItem> list) {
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
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_invite_youlike,null);
            holder.imggoods = (ImageView) convertView.findViewById(R.id.invite_imggoods);
            holder.tvgoodsname = (TextView) convertView.findViewById(R.id.invite_tvgoodsname);
            holder.tvgoodsprice = (TextView) convertView.findViewById(R.id.invite_tvgoodsprice);
            holder.tvsellnum = (TextView) convertView.findViewById(R.id.invite_tvsellnum);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        // fit() defers the load until the ImageView is measured and decodes to its bounds; RGB_565
        // uses two bytes per pixel with no alpha, half of ARGB_8888.
        Picasso.get().load(ImageUtil.initUrl(mList.get(position).getGoodsimg()))
                .fit().centerCrop().config(Bitmap.Config.RGB_565)
                .placeholder(R.drawable.default_150).into(holder.imggoods);
        // The span covers the first six characters of the prefix, leaving one plain space before
        // the name, and is drawn at 8sp.
        if(mList.get(position).getIsSelfSell().equals("1")) {
            String str = "  自营   " + mList.get(position).getGoodsname();
            Spannable spannable= new SpannableString(str);
            spannable.setSpan(new RoundBackgroundColorSpan(Color.parseColor("#ff0000"), Color.parseColor("#FFFFFF"), UnitUtil.sp2px(context, 8)),
                    0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.tvgoodsname.setText(spannable);
        }
        else
            holder.tvgoodsname.setText(mList.get(position).getGoodsname());

        holder.tvgoodsprice.setText("¥" + mList.get(position).getGoodsprice());
        // The sold count number is wrapped in fixed prefix and suffix text.
        holder.tvsellnum.setText("已售" + mList.get(position).getGoodssellnum() + "件");
        // Appending "" turns the id and type into strings; a null value becomes the text "null".
        holder.goodsid = mList.get(position).getSsid() + "";
        holder.goodstype = mList.get(position).getGoodstype() + "";
        return convertView;
    }

    public class ViewHolder{
        private ImageView imggoods;
        private TextView tvgoodsname;
        private TextView tvgoodsprice;
        private TextView tvsellnum;

        public String goodsid;
        public String goodstype;
    }
}
