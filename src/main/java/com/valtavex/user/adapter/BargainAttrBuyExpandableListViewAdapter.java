/*
 * Lets the user pick one option per attribute group, with one child row of option chips under each
 * group. All click handling lives in the listener that initChildList builds. That listener
 * restyles the tapped row and records the choice in selectedOptions. It then rebuilds the
 * description and buyattr from the white chips in the list's current rows and loads the option's
 * image into imgGood. Options are read through the keys "cname" and "attr_img"; no price or stock
 * is tracked.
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
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.UnitUtil;
import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BargainAttrBuyExpandableListViewAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private List<String> groupList;// 组列表
    private List<List<Map<String,Object>>> itemList;// 子项列表
    private   ImageView imgGood;
    private  TextView tvDesc;
    private ExpandableListView expandableListContent;
    /**
     * Selected labels, each quoted and joined by 、, without the prefix shown in tvDesc. It is
     * rewritten on every accepted click.
     */
    public  String buyattr="";
    /**
     * Keyed by object identity, so two options with equal contents in different groups stay
     * separate. The set outlives row recycling, which lets a rebind restore the selected look.
     */
    private final Set<Map<String, Object>> selectedOptions = Collections.newSetFromMap(new IdentityHashMap<Map<String, Object>, Boolean>());

    public  BargainAttrBuyExpandableListViewAdapter(Context context, List<String> groupList, List<List<Map<String, Object>>> itemList, ImageView imgGood, TextView tvDesc, ExpandableListView expandableListContent) {
        this.mContext = context;
        this.groupList = groupList;
        this.itemList = itemList;
        this.imgGood = imgGood;
        this.tvDesc = tvDesc;
        this.expandableListContent = expandableListContent;
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group has exactly one child row, which holds all of its option chips.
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
        if (convertView == null) {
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
            convertView = View.inflate(mContext, R.layout.layout_good_property_flexboxlayout, null);
            viewHolder.flbox = (FlexboxLayout) convertView.findViewById(R.id.attrBuy_flbox);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The chips are rebuilt on every bind from the group's option list and selectedOptions.
        initChildList(viewHolder, itemList.get(groupPosition));
        return convertView;
    }

    // 初始化子项列表
    private void initChildList(ViewHolder viewHolder, List<Map<String, Object>> list) {
        // Clears chips that a recycled row may still hold from another group.
        viewHolder.flbox.removeAllViews();
        for (int i = 0; i < list.size(); i++) {
            View rootView = View.inflate(mContext, R.layout.layout_attr_textview, null);

            final TextView   textView = (TextView) rootView.findViewById(R.id.attr_tvAttr);
            final ViewHolder viewHolder2 = viewHolder ;
            textView.setText(  list.get(i).get("cname").toString()  );
            // The tag holds the option's image path; the click handler calls toString on it.
            textView.setTag( list.get(i).get("attr_img")  );
            final Map<String, Object> option = list.get(i);
            final List<Map<String, Object>> group = list;
            // Re-applies the selected look after a rebind. Other chips keep the look they were
            // inflated with.
            if (selectedOptions.contains(option)) {
                textView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_se02f25_r4) );
                textView.setTextColor(Color.parseColor("#FFFFFF") );
            }

                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //已为选中状态时返回
                        if((""+Integer.toHexString(textView.getCurrentTextColor())).equals("ffffffff")){
                            return;
                        }

                        buyattr = "";
                        tvDesc.setText("");
                        // Resets only this row's chips to the unselected look, so choices in other
                        // groups stay.
                        for (int i = 0; i < viewHolder2.flbox.getChildCount(); i++) {
                            RelativeLayout  relativeLayout2 = (RelativeLayout) viewHolder2.flbox.getChildAt(i);
                            TextView   textView2 = (TextView) relativeLayout2.getChildAt(0);
                            textView2.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_sf3f3f3_r4) );
                            textView2.setTextColor(Color.parseColor("#000000") );

                        }
                        textView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_se02f25_r4) );
                        textView.setTextColor(Color.parseColor("#FFFFFF") );
                        // Removes every option of this group by identity before adding the tapped
                        // one, keeping at most one choice per group.
                        for (Map<String, Object> o : group) {
                            selectedOptions.remove(o);
                        }
                        selectedOptions.add(option);

                        // Walks the rows currently attached to the list, takes only rows whose
                        // class is exactly LinearLayout, and appends 、"label" for each white chip.
                        for( int i=0;i<expandableListContent.getChildCount();i++){
                            View viewLinearLayout =  expandableListContent.getChildAt(i) ;
                            if(viewLinearLayout.getClass().toString().equals("class android.widget.LinearLayout")){
                                com.google.android.flexbox.FlexboxLayout childFlexboxLayout = (com.google.android.flexbox.FlexboxLayout) ((LinearLayout) viewLinearLayout).getChildAt(0);
                                for( int j=0;j<childFlexboxLayout.getChildCount();j++){
                                    RelativeLayout  relativeLayout = (RelativeLayout) childFlexboxLayout.getChildAt(j);
                                    TextView textView = (TextView)  relativeLayout.getChildAt(0);
                                    if((""+Integer.toHexString(textView.getCurrentTextColor())).equals("ffffffff")){
                                        tvDesc.setText(  tvDesc.getText().toString()  +"、"+"\""+ textView.getText().toString()+"\"");
                                    };
                                }
                            }

                        }

                        // Drops the leading 、. Example: 、"Red"、"XL" becomes "Red"、"XL".
                        buyattr = tvDesc.getText().toString().substring(1,tvDesc.getText().toString().length());
                        if( tvDesc.getText().toString().length()>0){
                            tvDesc.setText("已选："+buyattr);
                        }

                        //更新图片
                        if(v.getTag().toString().equals("")==false){
                            // Loads the option image, cropped to fit, with
                            // ImageCircleTransformUtil built from 5 dp converted to pixels.
                            Picasso.get(). load(ImageUtil.initUrl(v.getTag().toString())).fit().centerCrop().transform(new ImageCircleTransformUtil(UnitUtil.dp2px(mContext, 5.0F))).into(imgGood);
                        }
                    }
                });


            // 将View添加到FlexboxLayout中
            viewHolder.flbox.addView(rootView);
        }
    }


    public class ViewHolder {
        private FlexboxLayout flbox;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return false;
    }
}
