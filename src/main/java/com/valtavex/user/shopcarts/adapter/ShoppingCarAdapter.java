/*
 * Drives a two-level shopping-cart list in which each group is a shop and each child is a goods
 * item, keeping selection flags on the model objects themselves. Child rows toggle an item's
 * selection, change its quantity and open its detail page, while group rows toggle a whole shop.
 * Each group bind also recomputes that shop's flag, the select-all state and the selected total,
 * and rewires the select-all row, order button and delete button handed in by the host screen.
 * Each click handler calls notifyDataSetChanged, so the next bind derives shop and total state
 * from the current item flags. Count changes, detail opening, order submission and deletion are
 * passed to the optional ShopCartListener.
 */
package com.valtavex.user.shopcarts.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.R;
import com.valtavex.user.shopcarts.interfaces.ShopCartListener;
import com.valtavex.user.shopcarts.model.ShopCartDatasModel;
import com.valtavex.user.shopcarts.model.ShopCartGoodsBean;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.view.CircleTextView;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ShoppingCarAdapter extends BaseExpandableListAdapter {
       /**
        * Shops in display order; null until setData is called, which getGroupCount treats as zero
        * groups. The adapter changes these models in place (selection flags and quantities).
        */
       private List<ShopCartDatasModel> data;
       /**
        * Running sum of price times quantity over selected items, rebuilt from zero on every group
        * bind.
        */
       private double total_price;
       private final Context context;
       private final LinearLayout llSelectAll;
       private final ImageView ivSelectAll;
       private final Button btnOrder;
       private final Button btnDelete;
       private final RelativeLayout rlTotalPrice;
       private final TextView tvTotalPrice;
       /**
        * Cached select-all state, read by the select-all click handler to decide which way to flip
        * every item.
        */
       private boolean isSelectAll=false;
       private ShopCartListener shopCartListener;

       /**
        * The extra views belong to the host layout, outside the list; the adapter only keeps
        * references to them and resets their text, icons and click listeners each time a group row
        * is bound.
        */
       public ShoppingCarAdapter(Context context, LinearLayout llSelectAll, ImageView ivSelectAll, Button btnOrder,Button btnDelete,RelativeLayout rlTotalPrice,TextView tvTotalPrice) {
                 this.context=context;
                 this.llSelectAll=llSelectAll;
                 this.ivSelectAll=ivSelectAll;
                 this.btnOrder=btnOrder;
                 this.btnDelete=btnDelete;
                 this.rlTotalPrice=rlTotalPrice;
                 this.tvTotalPrice=tvTotalPrice;
       }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not list-selectable, so taps are handled only by the listeners set on the
        // views inside each row.
        return false;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return data.get(groupPosition).getGoods().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, matching hasStableIds returning false, so they change whenever
        // items are added or removed.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Returns 0 for a null or empty goods list so the list never indexes into missing
        // children.
        return (data.get(groupPosition).getGoods()==null||(data.get(groupPosition).getGoods().size()<=0))?0:data.get(groupPosition).getGoods().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return data.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        return (data==null||(data.size()<=0))?0:data.size();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final ChildViewHolder   childViewHolder;
        if(convertView==null) {
            convertView = View.inflate(context, R.layout.item_shopping_car_child, null);
            childViewHolder = new ChildViewHolder(convertView);

            convertView.setTag(childViewHolder);
        } else {
            childViewHolder = (ChildViewHolder) convertView.getTag();
        }

        final ShopCartDatasModel shopCartDatasModel=data.get(groupPosition);
        String ru_id = shopCartDatasModel.getRu_id();
        String shop_name = shopCartDatasModel.getShop_name();
        boolean isSelect_shop = shopCartDatasModel.getIsSelect_shop();

        final ShopCartGoodsBean goodsBean = shopCartDatasModel.getGoods().get(childPosition);
        String goods_img = goodsBean.getGoods_img();
        final String goods_id = goodsBean.getGoods_id();
        String goods_name = goodsBean.getGoods_name();
        String goods_price = goodsBean.getGoods_price();
        String goods_number = goodsBean.getGoods_number();
        // Captured when the row is bound; the click handler negates this snapshot, which is
        // correct because every click triggers a rebind that captures the new value.
        final boolean isSelect = goodsBean.isSelect();
        Picasso.get()
              .load(ImageUtil.initUrl(goods_img))
              .fit()
              .placeholder(R.drawable.default_150)
              .into(childViewHolder.photoImage);
        if(null!=goods_name){
            childViewHolder.nameText.setText(goods_name);
        }else{
            childViewHolder.nameText.setText("");
        }
        if(null!= goods_price){
              childViewHolder.priceValueText.setText(goods_price);
        }else{
              childViewHolder.priceValueText.setText("");
        }
        if(null!=goods_number){
              childViewHolder.buyNumberText.setText(goods_number);
        }else{
              childViewHolder.buyNumberText.setText("");
        }

        //商品状态为"1"时显示失效标记
        if("1".equals(goodsBean.getStatus())){
              childViewHolder.invalidBadge.setVisibility(View.VISIBLE);
        }else{
              childViewHolder.invalidBadge.setVisibility(View.GONE);
        }

        childViewHolder.propertyText.setText(goodsBean.getGoods_attr());

        if(isSelect) {
             childViewHolder.selectIcon.setBackgroundResource(R.mipmap.select);
        }else{
             childViewHolder.selectIcon.setBackgroundResource(R.mipmap.unselect);
        }

        //设置每一个子项的点击响应
        childViewHolder.selectIcon.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                    //取反
                    goodsBean.setSelect(!isSelect);
                    //取消选中商品时，店铺也取消选中
                    if(isSelect) {
                        // Only clearing is needed here; when an item is selected, the next
                        // getGroupView pass sets the shop flag back to true if every item in the
                        // shop is now selected.
                        shopCartDatasModel.setIsSelect_shop(false);
                    }
                    notifyDataSetChanged();
              }
        });

        childViewHolder.photoImage.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                    if (shopCartListener != null) {
                        shopCartListener.openGoodDetail(goods_id);
                    }
              }
        });
        childViewHolder.nameText.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                    if (shopCartListener != null) {
                        shopCartListener.openGoodDetail(goods_id);
                    }
              }
        });
        childViewHolder.propertyText.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                    if (shopCartListener != null) {
                        shopCartListener.openGoodDetail(goods_id);
                    }
              }
        });
        childViewHolder.addIcon.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                  // The stored quantity must be a decimal integer string, otherwise
                  // Integer.valueOf throws; for example "3" becomes 4, is stored back as "4", and
                  // 4 is sent to the listener with the item's id and rec_id.
                  Integer goods_number = Integer.valueOf(goodsBean.getGoods_number()) + 1;
                  goodsBean.setGoods_number(goods_number+"");
                  notifyDataSetChanged();
                  if (shopCartListener!= null) {
                      shopCartListener.onChangeCount(goods_number,goods_id,goodsBean.getRec_id());
                  }
              }

        });
        childViewHolder.subtractIcon.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                       Integer goods_number = Integer.valueOf(goodsBean.getGoods_number());
                       // The quantity never goes below 1 through this button: at "1" only a toast
                       // is shown and the listener is not called, while "2" becomes "1" and is
                       // reported.
                       if (goods_number > 1) {
                            goods_number = goods_number - 1;
                            goodsBean.setGoods_number(goods_number+"");
                            if (shopCartListener != null) {
                                shopCartListener.onChangeCount(goods_number,goods_id,goodsBean.getRec_id());
                            }
                      } else {
                            Toast.makeText(context,"商品不能再减少了",Toast.LENGTH_SHORT).show();
                      }
                      // Runs on both branches so the displayed number and the total are refreshed
                      // from the model.
                      notifyDataSetChanged();
              }
        });

        // Only the last item of a shop shows the trailing divider; the explicit GONE matters
        // because recycled views may still have it visible.
        if(childPosition==data.get(groupPosition).getGoods().size()-1) {
             childViewHolder.lastDivider.setVisibility(View.VISIBLE);
        } else {
             childViewHolder.lastDivider.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder groupViewHolder;
        if(convertView==null) {
            convertView = View.inflate(context, R.layout.item_shopping_car_group, null);
            groupViewHolder = new GroupViewHolder(convertView);
            convertView.setTag(groupViewHolder);
        } else {
            groupViewHolder = (GroupViewHolder) convertView.getTag();
        }

        final ShopCartDatasModel shopCartDatasModel=data.get(groupPosition);
        String ru_id = shopCartDatasModel.getRu_id();
        String shop_name = shopCartDatasModel.getShop_name();

        if(null!=shop_name){
            groupViewHolder.storeNameText.setText(shop_name);
        }else{
            groupViewHolder.storeNameText.setText("");
        }

        // Derives the shop flag from its items: true only if every item is selected, false at the
        // first unselected one. With a null or empty goods list the loop does not run and the
        // stored flag is left as it was.
        for(int i=0;shopCartDatasModel.getGoods()!=null&&i<shopCartDatasModel.getGoods().size();i++){
            if(!shopCartDatasModel.getGoods().get(i).isSelect()){
                  shopCartDatasModel.setIsSelect_shop(false);
                  break;
            }else{
                  shopCartDatasModel.setIsSelect_shop(true);
            }
        }
        // Snapshot used by the click handler below, which sets the shop and every one of its items
        // to the opposite of this value.
        final boolean isSelectShop = shopCartDatasModel.getIsSelect_shop();
        if(isSelectShop){
              groupViewHolder.selectIcon.setImageResource(R.mipmap.select);
        }else{
              groupViewHolder.selectIcon.setImageResource(R.mipmap.unselect);
        }
        groupViewHolder.container.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                 //取反
                 shopCartDatasModel.setIsSelect_shop(!isSelectShop);
                 //修改这个商店的子项的 选中 状态
                 List<ShopCartGoodsBean> goods = shopCartDatasModel.getGoods();
                 for (int i = 0; i < goods.size(); i++) {
                     ShopCartGoodsBean goodsBean=goods.get(i);
                     goodsBean.setSelect(!isSelectShop);
                 }
                 notifyDataSetChanged();
              }
        });

        //遇到第一个未选中的商品即停止检查
        outer:
        for(int i=0;i<data.size();i++){
            List<ShopCartGoodsBean> goods = data.get(i).getGoods();
            for(int j=0;goods!=null&&j<goods.size();j++){
                if(!goods.get(j).isSelect()){
                      isSelectAll = false;
                      break outer;
                }else{
                      isSelectAll = true;
                }
            }
        }
        if(isSelectAll){
              ivSelectAll.setBackgroundResource(R.mipmap.select);
        }else{
              ivSelectAll.setBackgroundResource(R.mipmap.unselect);
        }
        // Rebound on every group bind; all bindings share the same fields, so the latest one is
        // simply the one in effect.
        llSelectAll.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
                 // Flips the cached state, then forces every item of every shop to match; the
                 // rebind after notifyDataSetChanged recomputes the shop flags from those items.
                 isSelectAll=!isSelectAll;
                 if(isSelectAll){
                     for(int i=0;i<data.size();i++){
                          List<ShopCartGoodsBean> goods = data.get(i).getGoods();
                          for(int j=0;j<goods.size();j++){
                              goods.get(j).setSelect(true);
                          }
                      }
                 }else{
                     for(int i=0;i<data.size();i++){
                         List<ShopCartGoodsBean> goods = data.get(i).getGoods();
                         for(int j=0;j<goods.size();j++){
                             goods.get(j).setSelect(false);
                         }
                     }
                 }
                 notifyDataSetChanged();
              }
        });

//        计算总价：把选中的商品 价格累加
        total_price=0.00;
        tvTotalPrice.setText("¥0.00");
        for(int i=0;i<data.size();i++){
            List<ShopCartGoodsBean> goods = data.get(i).getGoods();
            for(int j=0;goods!=null&&j<goods.size();j++){
                ShopCartGoodsBean goodsBean=goods.get(j);
                if(goodsBean.isSelect()){
                    String goods_number = goodsBean.getGoods_number();
                    String goods_price = goodsBean.getGoods_price();
                    //商品的累加总价
                    double singleTotal = Double.parseDouble(goods_number) * Double.parseDouble(goods_price);
                    total_price+=singleTotal;
                    // The label is rewritten after each selected item, so its final text is the
                    // full sum with two decimals, for example "¥24.00".
                    DecimalFormat decimalFormat=new DecimalFormat("0.00");
                    tvTotalPrice.setText("¥"+decimalFormat.format(total_price));
                }
            }
        }

        //设置购买的响应
        btnOrder.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
//                  收集选中商品的rec_id
                  List<String> orderIds=new ArrayList<>();
                  // Collects rec_ids in display order, shop by shop and then item by item within
                  // each shop.
                  for(int i=0;i<data.size();i++){
                     List<ShopCartGoodsBean> goods = data.get(i).getGoods();
                     for(int j=0;j<goods.size();j++){
                          ShopCartGoodsBean goodsBean=goods.get(j);
                          if(goodsBean.isSelect()){
                              String rec_id = goodsBean.getRec_id();
                              orderIds.add(rec_id);
                          }
                     }
                  }
//                判断  购物车里是否没选择要购买的商品
                if(orderIds.size()>0){
                     //“提交订单”的点击事件
                    if(shopCartListener!=null){
                        //把多个选中的rec_id拼接
                        StringBuilder idsBuilder=new StringBuilder();
                        // Each id is followed by a comma, for example "11" and "12" give "11,12,",
                        // and the trailing comma is then cut off, giving "11,12". This is safe
                        // because the list is known to be non-empty here.
                        for(String id:orderIds){
                            idsBuilder.append(id+",");
                        }
                        //去掉最后一个 ，
                        String orderIdsStr = idsBuilder.substring(0,idsBuilder.length() - 1);
                        shopCartListener.submitOrder(orderIdsStr);
                    }
                }else{
                    // With no selected items the listener is never called, so an empty order
                    // string is never submitted.
                    Toast.makeText(context,"请选择要购买的商品",Toast.LENGTH_SHORT).show();
                }
              }
        });
        //删除购物车的商品的点击事件
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion is left entirely to the listener; the adapter does not remove anything
                // from data itself.
                if (shopCartListener != null) {
                    //购物车里列表删除商品的点击事件
                    shopCartListener.onDelete();
                }
            }
        });

        return convertView;
    }

    /**
     * Replaces the list reference rather than copying it, so later changes the caller makes to the
     * same list show up on the next refresh.
     */
    public void setData(List<ShopCartDatasModel> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Caches a group row's views via the row's tag so recycled rows skip the findViewById lookups.
     */
    static class GroupViewHolder {
        ImageView selectIcon;
        TextView storeNameText;
        LinearLayout container;

        /**
         * Looks up views by ids from item_shopping_car_group; the casts assume those ids have
         * these view types in that layout.
         */
        GroupViewHolder(View itemView) {
            selectIcon=(ImageView) itemView.findViewById(R.id.iv_select);
            storeNameText=(TextView) itemView.findViewById(R.id.tv_store_name);
            container=(LinearLayout) itemView.findViewById(R.id.ll);
        }
    }

    /**
     * Caches a child row's views, stored as the row's tag when item_shopping_car_child is first
     * inflated.
     */
    static class ChildViewHolder {
        ImageView selectIcon;
        ImageView photoImage;
        TextView nameText;
        TextView propertyText;
        TextView priceKeyText;
        TextView priceValueText;
        ImageView subtractIcon;
        TextView buyNumberText;
        ImageView addIcon;
        View lastDivider;
        CircleTextView invalidBadge;

        /**
         * priceKeyText is looked up here but never set by getChildView, so it keeps whatever its
         * layout defines.
         */
        ChildViewHolder(View itemView) {
             selectIcon = (ImageView) itemView.findViewById(R.id.iv_select);
             photoImage = (ImageView) itemView.findViewById(R.id.iv_photo);
             nameText = (TextView) itemView.findViewById(R.id.tv_name);
             propertyText = (TextView) itemView.findViewById(R.id.tv_property);
             priceKeyText = (TextView) itemView.findViewById(R.id.tv_price_key);
             priceValueText = (TextView) itemView.findViewById(R.id.tv_price_value);
             subtractIcon = (ImageView) itemView.findViewById(R.id.iv_edit_subtract);
             buyNumberText= (TextView) itemView.findViewById(R.id.tv_edit_buy_number);
             addIcon = (ImageView) itemView.findViewById(R.id.iv_edit_add);
             lastDivider = itemView.findViewById(R.id.view_last);
             invalidBadge = (CircleTextView) itemView.findViewById(R.id.shoppingcartitem_ctvInvalid);
        }
    }

    public ShopCartListener getShopCartListener() {
        return shopCartListener;
    }

    /**
     * Optional; each callback is null-checked, so without a listener clicks still update selection
     * and quantity locally but nothing is reported.
     */
    public void setShopCartListener(ShopCartListener shopCartListener) {
        this.shopCartListener = shopCartListener;
    }
}
