/*
 * Binds a list of HomeHotItem goods into a grid of square cards and routes taps to a detail
 * screen. The constructor picks one square image size from Global.ram and this process's maximum
 * heap, and loadPic decodes every picture at that size. getView fills a reused holder with name,
 * price and labels, then stores the goods type and id on it. The click listener reads them back
 * from the view tag to choose the activity. Global.isMarketer switches each card between showing
 * earnings and showing a struck-through market price.
 */
package com.valtavex.user.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.Global;
import com.valtavex.user.R;
import com.valtavex.user.ServiceDetailActivity;
import com.valtavex.user.goods.TuanGoodDetailActivity;
import com.valtavex.user.itembean.HomeHotItem;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.RoundBackgroundColorSpan;
import com.valtavex.user.util.UnitUtil;
import com.valtavex.user.view.SquareImageView;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * 首页热销商品列表Adapter
 */
public class HomeHotGridViewAdapter extends BaseAdapter{
    private Context mContext;
    private List<HomeHotItem> mList;
    private int wSize;
    /**
     * 首页热销商品列表Adapter，根据设备内存选择图片加载尺寸
     */
    public HomeHotGridViewAdapter(Context context, List<HomeHotItem> list) {
        this.mContext = context;
        this.mList = list;
        // Global.ram is parsed as a float; any value not above zero sends sizing to the heap-only
        // branch below.
        float ram = Float.parseFloat(Global.ram);
        int maxM = (int) Runtime.getRuntime().maxMemory() /1024 /1024; //(M) 获取最大内存值

        // Tiers are checked from largest down, and each needs both RAM and heap. With ram 6.5 and
        // maxM 512 the size is 200dp. With ram 6.5 and maxM 200, both 256MB heap checks fail but
        // ram > 3 && maxM > 128 passes, giving 120dp.
        if( ram > 0.0f) {
            if ( ram > 6.0f && maxM > 256){
                this.wSize = UnitUtil.dp2px(this.mContext, 200f);
            }
            else if ( ram > 5.0f && maxM > 256) {
                this.wSize = UnitUtil.dp2px(this.mContext, 160f);
            }
            else if ( ram > 3.0f && maxM > 128) {
                this.wSize = UnitUtil.dp2px(this.mContext, 120f);
            }
            else {
                this.wSize = UnitUtil.dp2px(this.mContext, 90f);
            }
        }
        else {
              // Without a positive RAM value, size depends on the heap limit and the heap already
              // allocated: 130dp only when the limit exceeds 256MB and under 42MB is in use,
              // otherwise 90dp.
              if (maxM > 256 && Runtime.getRuntime().totalMemory() / 1024 /1024 < 42 ) {
                  //当前已分配42MB以下
                  this.wSize = UnitUtil.dp2px(this.mContext, 130f);
              }
              else {
                  this.wSize = UnitUtil.dp2px(this.mContext, 90f);
              }
        }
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
        ViewHolder holder;
        if(convertView == null){
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_home_goods_item,null);
            holder.imgGood = (SquareImageView) convertView.findViewById(R.id.homeGoodsItem_imgGood);
            holder.tvName = (TextView) convertView.findViewById(R.id.homeGoodsItem_tvName);
            holder.tvPrice = (TextView) convertView.findViewById(R.id.homeGoodsItem_tvPrice);
            holder.llEarn = (LinearLayout) convertView.findViewById(R.id.homeGoodsItem_llEarn);
            holder.tvEarn = (TextView) convertView.findViewById(R.id.homeGoodsItem_tvEarn);
            holder.tvShopPrice = (TextView) convertView.findViewById(R.id.homeGoodsItem_tvShopPrice);
            holder.tvPin = (TextView) convertView.findViewById(R.id.homeGoodsItem_tvPin);
            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }

        HomeHotItem item = mList.get(position);
        String img = ImageUtil.initUrl(item.getImgUrl());
        loadPic(img,holder.imgGood);
        holder.isSelfSell = item.getIsSelfSell();
        // Self-sold goods get a badge prefix drawn by RoundBackgroundColorSpan with red and white
        // colours and an 8sp size. The span covers indices 0–5: two spaces, the two badge
        // characters and two of the three following spaces, so one plain space separates badge and
        // name.
        if(holder.isSelfSell.equals("1")) {
            String str = "  自营   " + item.getGoodsName();
            Spannable spannable= new SpannableString(str);
            spannable.setSpan(new RoundBackgroundColorSpan(Color.parseColor("#ff0000"), Color.parseColor("#FFFFFF"), UnitUtil.sp2px(mContext, 8)),
                    0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.tvName.setText(spannable);
        }
        else
            holder.tvName.setText(item.getGoodsName());

        String textPrice = "";
        // Group status 1 shows the group price and the pin label; any other value shows the single
        // price and hides the label.
        if(item.getGroup_status() == 1){
            textPrice = item.getGroupPrice();
            holder.tvPrice.setText(textPrice);
        }
        else {
            textPrice = item.getSinglePrice();
            holder.tvPrice.setText(textPrice);
        }

        // Marketers see the earnings row and not the market price; others see the reverse. Both
        // visibilities are set on every bind so a recycled card never keeps the other mode.
        holder.tvShopPrice.setVisibility( Global.isMarketer.equals("1") ? View.GONE : View.VISIBLE);
        holder.llEarn.setVisibility( Global.isMarketer.equals("1") ? View.VISIBLE : View.GONE);
        holder.tvEarn.setText(item.getEarn());
        holder.tvShopPrice.setText("¥" + item.getMarketPrice());

        if(item.getGroup_status() == 1)
            holder.tvPin.setVisibility(View.VISIBLE);
        else
            holder.tvPin.setVisibility(View.GONE);

        // ORing in the strike-through flag keeps the paint's other flags, and repeating it on a
        // recycled view changes nothing.
        holder.tvShopPrice.getPaint().setFlags( holder.tvShopPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG );
        // The click listener reads type and id from the holder, so they must be stored on every
        // bind for a tap to open the goods currently shown.
        holder.goods_type = item.getGoodsType();
        holder.goods_id = item.getGoodsId();

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                String typeStr = ((ViewHolder)view.getTag()).goods_type;
                intent.putExtra("goods_id",((ViewHolder) view.getTag()).goods_id);
                // Type "1" opens TuanGoodDetailActivity and "4" opens ServiceDetailActivity, both
                // with the goods_id extra; any other type only shows a toast naming the type.
                switch (typeStr) {
                    case "1":
                        //同城拼(团购商品)
                        intent.setClass(mContext, TuanGoodDetailActivity.class);
                        mContext.startActivity(intent);
                        break;
                    case "4":
                        //同城服务(服务商品)
                        intent.setClass(mContext, ServiceDetailActivity.class);
                        mContext.startActivity(intent);
                        break;
                    default:
                        //未知商品
                        Toast.makeText(mContext,"未知类型：" + typeStr,Toast.LENGTH_SHORT).show();
                }
            }
        });

        return convertView;
    }

    /**
     * Picasso's centerCrop needs a target size, which resize supplies as wSize by wSize pixels
     * from the constructor. The cropped bitmap then passes through ImageCircleTransformUtil(6),
     * with default_150 shown until it loads.
     */
    private void loadPic(String imgUrl ,SquareImageView imageView){
        Picasso.get().load(imgUrl)
                .centerCrop()
                .resize(wSize,wSize)
                //默认的是 : Bitmap.Config.ARGB_8888
                .config(Bitmap.Config.ARGB_8888)
                .transform(new ImageCircleTransformUtil(6))
                .placeholder(R.drawable.default_150).into(imageView);
    }

    public class ViewHolder{
        private SquareImageView imgGood;
        private TextView tvName;
        private TextView tvPrice;
        private LinearLayout llEarn;
        private TextView tvEarn;
        private TextView tvShopPrice;
        private TextView tvPin ;
        private String isSelfSell = "";

        private String goods_type;
        private String goods_id;
    }
}
