/*
 * Lets the user pick one option per attribute group and then refreshes the price, description,
 * image and stock views that the caller passes in. Each option chip also carries a comma-joined
 * tag: id, price, image path and group index. Each update method reads the chips' colours and tags
 * by walking the rows that the list currently shows, and does not read itemList. A click runs
 * upState, upDesc, upPrice, upImage, upStock and upAttrStock in that order. upAttrStock relies on
 * arrid, which upStock rebuilds just before it.
 */
package com.valtavex.user.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each group has one child row: a FlexboxLayout holding all of that group's options. Which option
 * is selected shows in the option's text colour, where white means selected, and is kept in
 * selectedItems so that a redrawn row shows it again.
 */
public class AttrBuyExpandableListViewAdapterOld extends BaseExpandableListAdapter {
    private Context mContext;
    private List<String> groupList;// 组列表
    /**
     * Runs parallel to groupList: itemList.get(g) holds the options of group g, and each option
     * map is read through the keys "label", "id", "price" and "img_flie".
     */
    private List<List<Map<String, Object>>> itemList;// 子项列表
    /**
     * Holds the ids of the selected chips in the scanned rows, comma-joined with no leading comma,
     * for example "12,30". upStock rebuilds it on every click and upAttrStock reads it.
     */
    public  String arrid ="";
    //已选中的标签，按对象本身记录，重新绑定时恢复
    private final Set<Map<String, Object>> selectedItems =
            Collections.newSetFromMap(new IdentityHashMap<Map<String, Object>, Boolean>());
    private  ImageView imgGood;
    private TextView tvPrice;
    private TextView tvDesc;
    private TextView tvStock;
    /**
     * Base price as text. upPrice parses it as a double, so it must be numeric, and adds each
     * selected option's price to it.
     */
    private String goodPrice;
    /**
     * JSON list of stock entries. Each entry has "goods_attr", a list of option ids, and
     * "product_number", a count.
     */
    private String stockJson;
    /**
     * The list whose child views upDesc, upPrice, upStock and upAttrStock walk to read the current
     * chip states.
     */
    private ExpandableListView expandableListContent ;

    public  AttrBuyExpandableListViewAdapterOld(Context context, List<String> groupList,
                                                List<List<Map<String, Object>>> itemList, ImageView imgGood, TextView tvPrice,
                                                TextView tvDesc,String goodPrice,String stockJson,ExpandableListView expandableListContent,TextView tvStock) {
        this.mContext = context;
        this.groupList = groupList;
        this.itemList = itemList;
        this.imgGood = imgGood;
        this.goodPrice = goodPrice;
        this.tvDesc = tvDesc;
        this.tvPrice = tvPrice;
        this.stockJson = stockJson;
        this.expandableListContent = expandableListContent;
        this.tvStock = tvStock;

    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Since each group has one child row, getChildView is only asked for childPosition 0.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // With a single child per group, this returns the group's first option map.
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
        if (convertView == null) {
            // Inflates only when there is no recycled view; a recycled title view just gets new
            // text.
            convertView = View.inflate(mContext, R.layout.layout_good_property_title, null);
        }
        TextView tvPropertyTitle = (TextView) convertView.findViewById(R.id.goodPropertyTitlte_tvPropertyTitle);
        tvPropertyTitle.setText(groupList.get(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // The holder is stored in the tag, so a recycled row skips inflation and the
            // findViewById lookup.
            convertView = View.inflate(mContext, R.layout.layout_good_property_flexboxlayout, null);
            viewHolder.flbox = (FlexboxLayout) convertView.findViewById(R.id.attrBuy_flbox);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The chips are rebuilt on every bind, so a chip's look comes from selectedItems and not
        // from whatever the recycled view last showed.
        initChildList(viewHolder, itemList.get(groupPosition));
        return convertView;
    }

    // 初始化子项列表
    private void initChildList(ViewHolder viewHolder, final List<Map<String, Object>> list) {
        // A recycled row may still hold another group's chips, so the row is cleared before it is
        // refilled.
        viewHolder.flbox.removeAllViews();
        for (int i = 0; i < list.size(); i++) {
            View rootView = View.inflate(mContext, R.layout.layout_attr_textview, null);
            final TextView textView = (TextView) rootView.findViewById(R.id.attr_tvAttr);
            final  Map<String, Object> map = list.get(i);
            // Captured so that the click handler restyles only the chips in this row.
            final ViewHolder viewHolder2 = viewHolder;
            textView.setText(map.get("label").toString());
            // Builds the tag as "id,price,image,groupIndex". Example: id 12, price 5, image a.jpg,
            // found in group 0 gives "12,5,a.jpg,0". A missing key leaves that field empty, and
            // with no id the last field is "-1", giving ",,,-1".
            textView.setTag((map.containsKey("id") ? map.get("id").toString() : "") + "," + (map.containsKey("price") ? map.get("price").toString() : "") + "," + (map.containsKey("img_flie") ? map.get("img_flie") : "") + ","+(map.containsKey("id") ? getGroupIndex(map.get("id").toString()) : "-1")+"");

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes, by identity, every option of this group before adding the tapped
                    // one, so each group keeps at most one entry in selectedItems.
                    selectedItems.removeAll(list);
                    selectedItems.add(map);
                    // Runs first, so that the colour checks in the later calls already see the new
                    // selection.
                    upState(textView, viewHolder2);
                    upDesc();
                    upPrice() ;
                    upImage(v);
                    // upStock must run before upAttrStock because it rebuilds arrid, which
                    // upAttrStock reads.
                    upStock();
                    upAttrStock();
                }
            });
            // Restores the selected look after a rebind. Other chips keep the look they were
            // inflated with.
            if (selectedItems.contains(map)) {
                setState(textView, 1);
            }
            // 将View添加到FlexboxLayout中
            viewHolder.flbox.addView(rootView);
        }
    }
    //更新库存及可选状态
    private  void  upAttrStock(){
        // getChildCount covers only the child views the list currently holds, so rows that are not
        // attached are not updated.
        for (int i=0;i<expandableListContent.getChildCount(); i++) {
            View viewLinearLayout =  expandableListContent.getChildAt(i) ;
            // Only rows whose class is exactly LinearLayout count as option rows; their first
            // child is cast to the FlexboxLayout of chips.
            if(viewLinearLayout.getClass().toString().equals("class android.widget.LinearLayout")){
                 com.google.android.flexbox.FlexboxLayout childFlexboxLayout = (com.google.android.flexbox.FlexboxLayout) ((LinearLayout) viewLinearLayout).getChildAt(0);

                 //筛选属性id
                 String checkedattr = "" ;
                 // Finds this row's own selected id. If nothing in the row is selected,
                 // checkedattr stays "".
                 for( int j=0;j<childFlexboxLayout.getChildCount();j++){
                     RelativeLayout  relativeLayout = (RelativeLayout) childFlexboxLayout.getChildAt(j);
                     TextView checkedtTextView = (TextView)  relativeLayout.getChildAt(0);
                     if((""+Integer.toHexString(checkedtTextView.getCurrentTextColor())).equals("ffffffff")) {
                         checkedattr = checkedtTextView.getTag().toString().split(",")[0];
                     }
                 }
                 //去已经选择属性id
                 String allAttr = "";
                 // Builds allAttr as arrid minus this row's own selection. Example: arrid "12,30"
                 // and this row selected 30 gives ",12", and the next step strips the leading
                 // comma to leave "12".
                 for(int j=0;j< arrid.split(",").length;j++){
                     if(arrid.split(",")[j].equals(checkedattr)==false){
                         allAttr = allAttr + "," + arrid.split(",")[j]  ;
                     }
                 }
                 if(allAttr.length()>0){
                     allAttr = allAttr.substring(1,allAttr.length());
                 }

                 //更新未选择的属性状态
                 for(int j=0;j<childFlexboxLayout.getChildCount();j++){
                     //获取属性ID
                     RelativeLayout  relativeLayout = (RelativeLayout) childFlexboxLayout.getChildAt(j);
                     TextView textView = (TextView)  relativeLayout.getChildAt(0);
                     // Only unselected chips are checked, so the chosen chip keeps its selected
                     // look.
                     if((""+Integer.toHexString(textView.getCurrentTextColor())).equals("ffffffff")==false){
                         String attid = textView.getTag().toString().split(",")[0];
                         // Passes the chip id together with the other groups' selections. The chip
                         // becomes selectable only if some stock entry contains all of them with a
                         // count above zero.
                         upState(textView,attid,allAttr);
                     }

                 }
            }

        }

    }

    //更新商品描述
    private  void upDesc(){

        // Each selected label is appended as 、"label", so the text starts with 、. For example, Red
        // and XL give 、"Red"、"XL", and the last step drops that first character and adds the
        // prefix.
        tvDesc.setText("");
        //获取所有规格参数
        for (int i=0;i<expandableListContent.getChildCount(); i++) {
            View viewLinearLayout =  expandableListContent.getChildAt(i) ;
            if(viewLinearLayout.getClass().toString().equals("class android.widget.LinearLayout")){
                com.google.android.flexbox.FlexboxLayout childFlexboxLayout = (com.google.android.flexbox.FlexboxLayout) ((LinearLayout) viewLinearLayout).getChildAt(0);
                for( int j=0;j<childFlexboxLayout.getChildCount();j++){
                    RelativeLayout  relativeLayout = (RelativeLayout) childFlexboxLayout.getChildAt(j);
                    TextView textView = (TextView)  relativeLayout.getChildAt(0);
                    if((""+Integer.toHexString(textView.getCurrentTextColor())).equals("ffffffff")){
                       tvDesc.setText( tvDesc.getText().toString()  +"、"+"\""+ textView.getText().toString()+"\"");
                    };
                }
            }

        }
        if( tvDesc.getText().toString().length()>0){
            tvDesc.setText("已选："+tvDesc.getText().toString().substring(1,tvDesc.getText().toString().length()));
        }
    }

    //更新商品图片
    private  void upImage(View view){
        // Requires a comma after the first character of the tag. The third field is the image
        // path, and an empty path keeps the current picture.
        if(view.getTag().toString().indexOf(",")>0){
            String[] atr = view.getTag().toString().split(",");
            if(atr.length>2){
                String img = atr[2];
                if(img.equals("")==false){
                    // Loads the option image into imgGood, cropped to fit, using the RGB_565
                    // config and default_150 while it loads.
                    Picasso.get().load(ImageUtil.initUrl(img)).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150).into(imgGood);
                }
            }
        }
    }

    //更新商品库存
    private  void upStock(){
        // Cleared here and rebuilt from the selected chips in the rows that are currently shown.
        arrid = "";
        boolean allChosen = true;

        //获取所有规格参数
        for (int i=0;i<expandableListContent.getChildCount(); i++) {
            View viewLinearLayout =  expandableListContent.getChildAt(i) ;
            if(viewLinearLayout.getClass().toString().equals("class android.widget.LinearLayout")){
                com.google.android.flexbox.FlexboxLayout childFlexboxLayout = (com.google.android.flexbox.FlexboxLayout) ((LinearLayout) viewLinearLayout).getChildAt(0);
                int intAttrbute = 0 ;
                for( int j=0;j<childFlexboxLayout.getChildCount();j++){
                    RelativeLayout  relativeLayout = (RelativeLayout) childFlexboxLayout.getChildAt(j);
                    TextView textView = (TextView)  relativeLayout.getChildAt(0);
                    if((""+Integer.toHexString(textView.getCurrentTextColor())).equals("ffffffff")){

                        String tag = textView.getTag().toString();
                        String[] atr = tag.split(",");
                        // Each id is appended with a leading comma, for example ",12,30"; the
                        // first comma is stripped after the loop.
                        arrid = arrid + ","+ atr[0];
                        intAttrbute = intAttrbute + 1 ;
                    };
                }
                // If any scanned group has no selection yet, tvStock is left unchanged; arrid
                // still collects the selections of every group.
                if(intAttrbute==0){
                    allChosen = false;
                }
            }
        }
        if(arrid.length()>0){
            arrid = arrid.substring(1,arrid.length());
        }
        if(!allChosen){
            return;
        }
        // Every stock entry whose goods_attr contains all ids in arrid writes its product_number
        // to tvStock. When several entries match, the last one in list order wins.
        List<Map<String, Object>> listtock = JsonUtil.GetMapList(stockJson) ;
        for(int i=0;i<listtock.size();i++){
            Map<String, Object> mapData = listtock.get(i) ;
            if(mapData.containsKey("goods_attr")) {
                String attrs = mapData.get("goods_attr").toString() ;
                List<String> listAttr =  JsonUtil.getList(attrs) ;
                int ix = 0;
                // Counts how many selected ids this entry contains. Example: arrid "12,30" and
                // goods_attr ["12","30","7"] gives ix 2, which equals the 2 ids, so the entry
                // matches.
                for(int f=0;f<arrid.split(",").length;f++){
                    if(listAttr.contains(arrid.split(",")[f])){
                        ix = ix +1 ;
                    }
                }
                if(ix==arrid.split(",").length){
                    if(mapData.containsKey("product_number")){
                        tvStock.setText(mapData.get("product_number").toString());
                    }

                }
            }
        }
    }
    //更新商品价格
    private  void upPrice(){
        // Starts from the base price; each selected chip's price field is then added.
        Double dePrice = Double.parseDouble(goodPrice);
  //获取所有规格参数
        for (int i=0;i<expandableListContent.getChildCount(); i++) {
            View viewLinearLayout =  expandableListContent.getChildAt(i) ;
            if(viewLinearLayout.getClass().toString().equals("class android.widget.LinearLayout")){
                com.google.android.flexbox.FlexboxLayout childFlexboxLayout = (com.google.android.flexbox.FlexboxLayout) ((LinearLayout) viewLinearLayout).getChildAt(0);
                for( int j=0;j<childFlexboxLayout.getChildCount();j++){
                    RelativeLayout  relativeLayout = (RelativeLayout) childFlexboxLayout.getChildAt(j);
                    TextView textView = (TextView)  relativeLayout.getChildAt(0);
                    if((""+Integer.toHexString(textView.getCurrentTextColor())).equals("ffffffff")){
                        String tag = textView.getTag().toString();
                        String[] atr = tag.split(",");
                        if(atr.length>1){
                            if(atr[1].equals("")==false){
                                try {
                                    // An option price that does not parse is skipped, so the price
                                    // total still shows.
                                    dePrice = dePrice + Double.parseDouble(atr[1].toString());
                                }catch (NumberFormatException ex){

                                }
                            }
                        }

                    };
                }
            }

        }

        // Always shows two decimals. Example: base 99.5 plus an option price of 10 shows ¥109.50.
        DecimalFormat df = new DecimalFormat("######0.00");
        tvPrice .setText("¥" + df.format(dePrice));

    }

    /**
     * Resets every chip in the row to selectable and then marks the tapped one selected. This also
     * clears any greyed-out state in that row.
     */
    private void upState(TextView textView, ViewHolder viewHolder2) {
        for (int i = 0; i < viewHolder2.flbox.getChildCount(); i++) {
            RelativeLayout  relativeLayout = (RelativeLayout) viewHolder2.flbox.getChildAt(i);
            TextView   textView1 = relativeLayout.findViewById(R.id.attr_tvAttr);
            setState(textView1, 0);
        }
        setState(textView, 1);
    }

    //根据库存更新属性可选状态
    private void upState(TextView textView, String attrID, String otherAttr) {
        // Stock is checked only when stockJson is longer than 10 characters; otherwise the chip
        // keeps its current state.
        if (stockJson.length() > 10) {
            List<Map<String, Object>> listStock = JsonUtil.GetMapList(stockJson);
            int stock = 0;
            for (int i = 0; i < listStock.size(); i++) {
                Map<String, Object> mapData = listStock.get(i);
                if (mapData.containsKey("goods_attr")) {
                    List<String> listAttr = JsonUtil.getList(mapData.get("goods_attr").toString());
                    // Adds up product_number over entries that contain attrID and every id in
                    // otherAttr. Example: attrID 30 and otherAttr "12" count only entries whose
                    // goods_attr holds both 12 and 30.
                    if (listAttr.contains(attrID) && mapData.containsKey("product_number")) {
                        //需同时包含其他已选属性
                        boolean match = true;
                        if (!otherAttr.equals("")) {
                            for (int j = 0; j < otherAttr.split(",").length; j++) {
                                if (!listAttr.contains(otherAttr.split(",")[j])) {
                                    match = false;
                                    break;
                                }
                            }
                        }
                        if (match) {
                            stock = stock + Integer.parseInt(mapData.get("product_number").toString());
                        }
                    }
                }
            }
            // A total of 0 greys the chip out; any other total makes it selectable.
            setState(textView, stock == 0 ? -1 : 0);
        }
    }

    /**
     * State 0 is selectable, 1 is selected and -1 is disabled. States 1 and -1 make the chip
     * non-clickable, so tapping the chosen chip again does nothing. Any other value changes
     * nothing.
     */
    private void setState(TextView textView, int i) {
        switch (i) {
            case 0: // 可选状态
                textView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_sf3f3f3_r4) );
                textView.setTextColor(Color.parseColor("#000000") );
                textView.setClickable(true);
                break;
            case 1: // 选中状态
                textView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_se02f25_r4) );
                textView.setTextColor(Color.parseColor("#FFFFFF") );
                textView.setClickable(false);
                break;
            case -1: // 禁用状态
                textView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_sf3f3f3_r4) );
                textView.setTextColor(Color.parseColor("#c1c1c1") );
                textView.setClickable(false);
                break;
        }
    }
    public class ViewHolder {
        private FlexboxLayout flbox;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return false;
    }

    /**
     * Scans every group's options and returns the index of the first group holding an option with
     * this id, or -1 if none does.
     */
    private  int  getGroupIndex(String attrID){
        int Index = - 1 ;

        for(int i=0;i<itemList.size();i++){
            for(int j=0;j< itemList.get(i).size();j++){
                if(itemList.get(i).get(j).containsKey("id")){
                     String strID = itemList.get(i) .get(j).get("id").toString() ;
                     if(strID.equals(attrID)){
                         return i;
                     }
                }

            }
        }
        return Index ;
    }
}
