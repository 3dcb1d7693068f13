/*
 * Drives a product option picker: each group row shows an attribute name from groupList, and a
 * single child row lays out that attribute's options from itemList as tappable labels in a
 * FlexboxLayout. Selections are kept in an identity-based set with at most one per option list,
 * and are restored whenever a row is rebound. A tap restyles the row, then rebuilds the selected
 * summary text, swaps the product image and, once every visible row has a choice, looks up the
 * matching entry in stockJson to show its stock count and a price chosen by the order type. The
 * summary and stock steps find selected labels by their white text color.
 */
package com.valtavex.user.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valtavex.user.R;
import com.valtavex.user.enums.OrderTypeEnum;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AttrBuyExpandableListViewAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    //属性
    private List<String> groupList;

    //属性下多个标签
    private List<List<Map<String,Object>>> itemList;
    private  String stockJson;
    private OrderTypeEnum orderTypeEnum;
    private ImageView imgGood;
    private TextView tvDesc;
    private TextView tvPrice;
    private ExpandableListView expandableListContent;
    private TextView tvStock;
    /**
     * Pipe-joined ids of the selected options, built as id1|id2 in the order rows appear on
     * screen.
     */
    public String arrid = "";
    //已选中的标签，按对象本身记录，重新绑定时恢复
    private final Set<Map<String,Object>> selectedItems =
            Collections.newSetFromMap(new IdentityHashMap<Map<String,Object>, Boolean>());

    public AttrBuyExpandableListViewAdapter(Context mContext,
                                            List<String> groupList,
                                            List<List<Map<String,Object>>> itemList,
                                            ImageView imgGood,
                                            TextView tvPrice,
                                            TextView tvDesc,
                                            String stockJson,
                                            ExpandableListView expandableListContent,
                                            TextView tvStock,
                                            OrderTypeEnum orderTypeEnum) {
        this.mContext = mContext;
        this.groupList = groupList;
        this.itemList = itemList;
        this.imgGood = imgGood;
        this.tvDesc = tvDesc;
        this.tvPrice = tvPrice;
        this.stockJson = stockJson;
        this.expandableListContent = expandableListContent;
        this.tvStock = tvStock;
        this.orderTypeEnum = orderTypeEnum;
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // One child per group: the flex row holding all of that attribute's options.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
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
            convertView= View.inflate(mContext,R.layout.layout_good_property_title,null);
        }
        TextView tvName = (TextView) convertView.findViewById(R.id.goodPropertyTitlte_tvPropertyTitle);
        tvName.setText(groupList.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // The holder caches the flex layout on the recycled view's tag so it is looked up once per
        // inflated row.
        if(convertView==null){
            holder = new ViewHolder();
            convertView=View.inflate(mContext,R.layout.layout_good_property_flexboxlayout,null);
            holder.flbox = (FlexboxLayout) convertView.findViewById(R.id.attrBuy_flbox);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        initChildList(holder, itemList.get(groupPosition));
        return  convertView;
    }



    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * The row is rebuilt from scratch each time it is bound, since a recycled FlexboxLayout may
     * still hold another group's options. New options start in the layout's default look unless
     * they were selected before, in which case the selected look is restored.
     */
    private void initChildList(final ViewHolder holder, final List<Map<String,Object>> list) {
        //设置子Item视图

        holder.flbox.removeAllViews();//清空已经存在的子视图
        for (int inx = 0; inx < list.size(); inx++){
            //开始初始化子项目视图
            final View view = View.inflate(mContext,R.layout.layout_attr_textview,null);
            final TextView textView = (TextView) view.findViewById(R.id.attr_tvAttr);
            final Map<String,Object> item = list.get(inx);
            textView.setText(item.get("label").toString());
            // The tag packs id, price, image file and the option's group index as comma-separated
            // fields, using an empty field (or -1 for the index) when a key is missing; upImage
            // reads the third field and upStockAndPrice the first.
            textView.setTag((item.containsKey("id")?item.get("id").toString():"")+","+
                    (item.containsKey("price")?item.get("price").toString():"")+","+
                    (item.containsKey("img_flie")?item.get("img_flie"):"")+","+
                    (item.containsKey("id")?getGroupIndex(item.get("id").toString()):"-1")
                    );
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing every option of this same list first keeps at most one selection
                    // per attribute; the set compares by identity, so only these exact map objects
                    // are removed.
                    selectedItems.removeAll(list);
                    selectedItems.add(item);
                    // Order matters: upState must repaint before upDesc and upStockAndPrice,
                    // because both detect selection by the white text color it sets.
                    upState(textView,holder);
                    upDesc();
                    upImage(v);
                    upStockAndPrice();
                }
            });

            if(selectedItems.contains(item)){
                setState(textView,1);
            }
            holder.flbox.addView(view);

        }

    }

    /**
     * Linear scan over every option of every group for the first one whose id matches, returning
     * that group's index or -1; it runs once per option while a row is built, so binding cost
     * grows with the total option count.
     */
    private int getGroupIndex(String id) {
        for(int i = 0;i<itemList.size();i++){
            for (int j = 0;j<itemList.get(i).size();j++){
                if(itemList.get(i).get(j).containsKey("id") &&
                        itemList.get(i).get(j).get("id").toString().equals(id)){
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Resets only the options inside this row's flex layout, so selections in other attributes
     * keep their look.
     */
    private void upState(TextView textView, ViewHolder holder) {
        //遍历所有item，恢复为可点击状态
        for(int i = 0;i<holder.flbox.getChildCount();i++){
            // Each option view's root is expected to be a RelativeLayout holding the attr_tvAttr
            // label.
            RelativeLayout rl = (RelativeLayout) holder.flbox.getChildAt(i);
            TextView tvAttr = (TextView) rl.findViewById(R.id.attr_tvAttr);
            setState(tvAttr,0);
        }
        //点亮当前
        setState(textView,1);
    }

    /**
     * State 1 marks a selection with white text and disables clicks, so tapping the chosen option
     * again does nothing; 0 is the normal clickable look; -1 greys the label and disables it. Any
     * other value changes nothing.
     */
    private void setState(TextView textView, int state) {
        switch(state){
            //添加光亮，点击无效
            case 1:
                textView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_se02f25_r4));
                // This white is the marker that upDesc and upStockAndPrice test as ffffffff, so
                // the two must change together.
                textView.setTextColor(Color.parseColor("#FFFFFF"));
                textView.setClickable(false);
                break;
            //添加点击
            case 0:
                textView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_sf3f3f3_r4));
                textView.setTextColor(Color.parseColor("#000000"));
                textView.setClickable(true);
                break;
            //置灰，点击无效
            case -1:
                textView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_sf3f3f3_r4));
                textView.setTextColor(Color.parseColor("#c1c1c1"));
                textView.setClickable(false);
        }
    }

    private void upDesc() {
        tvDesc.setText("");
        // Only rows currently attached to the list are scanned, so a collapsed or scrolled-off
        // attribute is left out of the summary.
        for(int i =0;i<expandableListContent.getChildCount();i++){
            View childV = expandableListContent.getChildAt(i);
            // Matches the exact class name, which picks out child rows whose root is a plain
            // LinearLayout; a subclass would not match.
            if(childV.getClass().toString().equals("class android.widget.LinearLayout")){
                LinearLayout childLL = (LinearLayout)childV;
                FlexboxLayout childFL = (FlexboxLayout)childLL.getChildAt(0);
                for(int j = 0;j<childFL.getChildCount();j++){
                    RelativeLayout rl = (RelativeLayout) childFL.getChildAt(j);
                    TextView item = (TextView) rl.getChildAt(0);
                    // A label counts as selected when its current text color is opaque white, the
                    // color setState uses for state 1.
                    if ((""+Integer.toHexString(item.getCurrentTextColor())).equals("ffffffff")){
                        tvDesc.setText(tvDesc.getText().toString()+"、\""+item.getText().toString()+"\"");
                    }
                }
            }
        }
        if(tvDesc.getText().toString().length()>0){
            // Each hit adds a leading 、 separator, so dropping the first character trims it: picks
            // Red and XL build 、"Red"、"XL" and display as 已选："Red"、"XL".
            tvDesc.setText("已选："+tvDesc.getText().toString().substring(1,tvDesc.getText().toString().length()));
        }

    }


    private void upImage(View v) {
        // A tag whose first field (the id) is empty starts with a comma, so indexOf returns 0 and
        // no image is loaded.
        if(v.getTag().toString().indexOf(",")>0){
            String[] tagPar = v.getTag().toString().split(",");
            // Tags built by initChildList end with a non-empty group index, so split keeps an
            // empty image field and this length check passes.
            if(tagPar.length>2){
                String img = tagPar[2];
                if(img.equals("")){
                    return;
                }
                // Loads the image through ImageUtil.initUrl, cropped to fill imgGood, with a
                // placeholder shown while it loads.
                Picasso.get().load(ImageUtil.initUrl(img)).fit().centerCrop().placeholder(R.drawable.default_150).into(imgGood);
            }

        }
    }

    private void upStockAndPrice() {
        // Rebuilt from scratch on each call; ids are joined in the order rows appear on screen.
        arrid = "";
        for(int i =0;i<expandableListContent.getChildCount();i++){
            View childV = expandableListContent.getChildAt(i);
            if(childV.getClass().toString().equals("class android.widget.LinearLayout")){
                LinearLayout childLL = (LinearLayout)childV;
                FlexboxLayout childFL = (FlexboxLayout)childLL.getChildAt(0);
                int colorCount = 0;
                for(int j = 0;j<childFL.getChildCount();j++){
                    RelativeLayout rl = (RelativeLayout) childFL.getChildAt(j);
                    TextView item = (TextView) rl.getChildAt(0);
                    if ((""+Integer.toHexString(item.getCurrentTextColor())).equals("ffffffff")){
                        String it = item.getTag().toString();

                        String[] itArr = it.split(",");
                        arrid += "|"+itArr[0]; //goods_attr
                        colorCount++;

                    }
                }

                // A visible row with no selection ends the method before any lookup, so stock and
                // price change only once every visible attribute row has a choice.
                if(colorCount == 0){
                    return;
                }

            }
        }
        if(arrid.length()>0){
            // Drops the leading pipe: ids 12 and 34 give |12|34 and then 12|34.
            arrid = arrid.substring(1,arrid.length());
        }

        // stockJson is parsed again on every tap.
        List<Map<String,Object>> arrStocks = JsonUtil.GetMapList(stockJson);
        for (int i = 0;i<arrStocks.size();i++) {
            Map<String,Object> it = arrStocks.get(i);
            // The combination must equal the entry's goods_attr string exactly, including id
            // order; the first match wins.
            if(it.containsKey("goods_attr") && arrid.equals(it.get("goods_attr").toString())){
                tvStock.setText(it.get("product_number").toString());
                // Group buy shows combine_price and single buy combine_price_alone; any other
                // order type leaves the price unchanged.
                if(orderTypeEnum == OrderTypeEnum.GroupBuy){
                    tvPrice.setText("¥"+it.get("combine_price").toString());
                }else if(orderTypeEnum == OrderTypeEnum.SingleBuy){
                    tvPrice.setText("¥"+it.get("combine_price_alone").toString());
                }
                return;
            }
        }
    }

    public class ViewHolder {
        private FlexboxLayout flbox;
    }

}
