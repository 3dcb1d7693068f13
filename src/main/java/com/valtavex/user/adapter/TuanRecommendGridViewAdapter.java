/*
 * Binds TuanRecommendItem goods into a recommendation grid. Each cell shows an image, a group
 * price, a name with an optional self-sold badge, a pin label for group items and, for marketers,
 * an earnings amount. getView reuses the holder on the view tag. The holder keeps the price and
 * earnings text sizes read at inflation, so a shrink applied for long text on one row can be
 * undone when the view is recycled. The goods id is stored last as a string in a public holder
 * field.
 */
package com.valtavex.user.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtavex.user.Global;
import com.valtavex.user.R;
import com.valtavex.user.itembean.TuanRecommendItem;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.RoundBackgroundColorSpan;
import com.valtavex.user.util.UnitUtil;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 热销拼单推荐列表Adapter
 */
public class TuanRecommendGridViewAdapter extends BaseAdapter {
    private Context context;
    private List<TuanRecommendItem> mList;

    public TuanRecommendGridViewAdapter(Context context, List<TuanRecommendItem> list) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_tuan_good_detail_tui,null);
            holder.imggoods = (ImageView) convertView.findViewById(R.id.tuanGoodDetailTui_imgGood);
            holder.tvgoodsname = (TextView) convertView.findViewById(R.id.tuanGoodDetailTui_tvName);
            holder.tvgoodsprice = (TextView) convertView.findViewById(R.id.tuanGoodDetailTui_tvPrice);
            holder.llEarn = (LinearLayout) convertView.findViewById(R.id.tuanGoodDetailTui_llEarn);
            holder.tvEarn = (TextView) convertView.findViewById(R.id.tuanGoodDetailTui_tvEarn);
            holder.tvPin = (TextView) convertView.findViewById(R.id.tuanGoodDetail_tvPin);
            // getTextSize returns pixels, so the layout defaults are captured once, before any row
            // changes them, and later restored with COMPLEX_UNIT_PX.
            holder.priceTextSize = holder.tvgoodsprice.getTextSize();
            holder.earnTextSize = holder.tvEarn.getTextSize();
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        Picasso.get().load(ImageUtil.initUrl(mList.get(position).getGoodsimg()))
                .placeholder(R.drawable.default_150).into(holder.imggoods);
        holder.tvgoodsprice.setText("¥" + mList.get(position).getGroupprice());

        if(mList.get(position).getIsSelfSell().equals("1")) {
            String str = "  自营   " + mList.get(position).getGoodsname();
            Spannable spannable= new SpannableString(str);
            // The badge span covers the first six characters, two spaces, the two badge characters
            // and two more spaces, leaving one space before the name; its size here is 7sp.
            spannable.setSpan(new RoundBackgroundColorSpan(Color.parseColor("#ff0000"), Color.parseColor("#FFFFFF"), UnitUtil.sp2px(context, 7)),
                    0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.tvgoodsname.setText(spannable);
        }
        else
            holder.tvgoodsname.setText(mList.get(position).getGoodsname());

        // Marketers see the earnings row, filled from getGoodspinnum with a ¥ prefix.
        if(Global.isMarketer.equals("1")) {
            holder.llEarn.setVisibility(View.VISIBLE);
            holder.tvEarn.setText("¥" + mList.get(position).getGoodspinnum());
        }

        // Both fields shrink to 11sp only for marketers whose combined text exceeds 14 characters.
        // "¥128.00" plus "¥12.50" totals 13 and keeps the defaults, while "¥1288.00" plus
        // "¥128.50" totals 15 and shrinks.
        if(holder.tvgoodsprice.getText().toString().length() + holder.tvEarn.getText().toString().length() > 14 && Global.isMarketer.equals("1")){
            holder.tvgoodsprice.setTextSize(TypedValue.COMPLEX_UNIT_SP,11.0f);
            holder.tvEarn.setTextSize(TypedValue.COMPLEX_UNIT_SP,11.0f);
        }
        else {
            // Restoring the captured pixel sizes undoes a shrink left on this recycled view by an
            // earlier row.
            holder.tvgoodsprice.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.priceTextSize);
            holder.tvEarn.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.earnTextSize);
        }

        // Only group status 1 shows the pin label; it is hidden otherwise so a recycled view does
        // not keep it.
        if(mList.get(position).getGroup_status() == 1){
            holder.tvPin.setVisibility(View.VISIBLE);
        }
        else {
            holder.tvPin.setVisibility(View.GONE);
        }
        holder.goodsid = mList.get(position).getSsid() + "";
        return convertView;
    }

    public class ViewHolder{
        private ImageView imggoods;
        private TextView tvgoodsname;
        private TextView tvgoodsprice;
        private LinearLayout llEarn;
        private TextView tvEarn;
        private TextView tvPin;
        private float priceTextSize;
        private float earnTextSize;

        public String goodsid;
    }
}
