/*
 * Lets the user pick one value for each goods attribute before a bargain or package purchase
 * continues. The constructor inflates the layout and loads the goods image and optional price. It
 * then parses attrjson into group titles and option lists, which
 * BargainAttrBuyExpandableListViewAdapter renders with every group expanded. The adapter also gets
 * imggoods, tvtips and the list itself, and it holds the chosen attributes in its buyattr field.
 * On confirm, the rendered rows are checked so each group has a selection, and buyattr is then
 * handed to the host activity.
 */
package com.valtavex.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.BargainGoodsDetailActivity;
import com.valtavex.user.BargainListActivity;
import com.valtavex.user.PkgGoodsDetailActivity;
import com.valtavex.user.R;
import com.valtavex.user.adapter.BargainAttrBuyExpandableListViewAdapter;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.UnitUtil;
import com.valtavex.user.view.MyExpandableListView;
import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BargainBuyAttrDialog extends Dialog implements View.OnClickListener {

    private ImageView imggoods, imgclose;
    private TextView tvtips, tvPrice, tvconfirm;
    private MyExpandableListView mlvattr;
    private List<String> groupList;
    private List<List<Map<String, Object>>> itemList;
    private BargainAttrBuyExpandableListViewAdapter exAdapter;

    private Context mContext;
    /**
     * price stays empty with the three-argument constructor, so initView leaves the layout's own
     * price text in place.
     */
    private String attrjson, goodsimg, price = "";

    public BargainBuyAttrDialog(Context context, String attrjson, String goodsimg) {
        super(context, R.style.BuyDialog);
        mContext = context;
        this.attrjson = attrjson;
        this.goodsimg = goodsimg;
        // 设置视图
        setCustomDialog();
    }

    public BargainBuyAttrDialog(Context context, String attrjson, String goodsimg, String price) {
        super(context, R.style.BuyDialog);
        mContext = context;
        this.attrjson = attrjson;
        this.goodsimg = goodsimg;
        this.price = price;
        // 设置视图
        setCustomDialog();
    }


    /**
     * The content view must be set before initView looks up children. loadAttrView runs last
     * because it needs mlvattr, imggoods and tvtips already bound.
     */
    private void setCustomDialog() {
        View mView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_bargain_attr, null);
        super.setContentView(mView);

        initView(mView);
        initListener();

        loadAttrView();
    }

    // 初始化视图
    private void initView(View mView) {
        imggoods = (ImageView) mView.findViewById(R.id.bargainAttr_imggoods);
        tvtips = (TextView) mView.findViewById(R.id.bargainAttr_tvtips);
        imgclose = (ImageView) mView.findViewById(R.id.bargainAttr_imgclose);
        mlvattr = (MyExpandableListView) mView.findViewById(R.id.bargainAttr_mlvattr);
        tvPrice = (TextView) mView.findViewById(R.id.bargainAttr_tvPrice);
        tvconfirm = (TextView) mView.findViewById(R.id.bargainAttr_tvconfirm);

        Picasso.get().load(ImageUtil.initUrl(goodsimg)).placeholder(R.drawable.default_150).fit().centerCrop().transform(new ImageCircleTransformUtil(UnitUtil.dp2px(mContext, 5))).into(imggoods);

        // An empty price means no override; for example, price "39.9" is shown as ¥39.9.
        if (!price.equals("")) {
            tvPrice.setText("¥" + price);
        }
    }

    // 初始化监听器
    private void initListener() {
        imgclose.setOnClickListener(this);
        tvconfirm.setOnClickListener(this);


    }

    private void loadAttrView() {
        if (attrjson != null) {
            // Each top-level entry gives a group title from pname and an option list parsed again
            // from the string form of its child value.
            List<Map<String, Object>> list = JsonUtil.GetMapList(attrjson);

            groupList = new ArrayList<>();
            itemList = new ArrayList<>();

            // groupList and itemList stay index-aligned only when every entry carries both pname
            // and child.
            for (Map<String, Object> map : list) {
                if (map.containsKey("pname")) {
                    groupList.add(map.get("pname").toString());
                }
                if (map.containsKey("child")) {
                    List<Map<String, Object>> Childlist = JsonUtil.GetMapList(map.get("child").toString()); // 子属性列表
                    itemList.add(Childlist);
                }
            }

            exAdapter = new BargainAttrBuyExpandableListViewAdapter(mContext, groupList, itemList, imggoods, tvtips, mlvattr);
            mlvattr.setAdapter(exAdapter);

            // Every group starts expanded, and the group click listener below returns true to
            // consume the click, so groups cannot be collapsed.
            for (int i = 0; i < groupList.size(); i++) {
                mlvattr.expandGroup(i);
            }

            mlvattr.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    return true;
                }
            });
        } else {
            // With no attribute JSON the adapter is built over empty lists and never attached, so
            // exAdapter still exists for doConfirm to read buyattr from.
            exAdapter = new BargainAttrBuyExpandableListViewAdapter(mContext, new ArrayList<String>(), new ArrayList<List<Map<String, Object>>>(), imggoods, tvtips, mlvattr);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.bargainAttr_imgclose:
                dismiss();
                break;
            case R.id.bargainAttr_tvconfirm:
                doConfirm();
                break;
        }
    }


    /**
     * Checks the rendered views, not adapter data, so only rows the list view currently holds as
     * children are examined.
     */
    private void doConfirm() {
        Boolean isConfirm = true;
        String unSelString = "";
        for (int i = 0; i < mlvattr.getChildCount(); i++) {
            View convertView = mlvattr.getChildAt(i);
            // Child rows are recognised by their exact runtime class being LinearLayout, so group
            // header rows are skipped. Each child row holds a FlexboxLayout of RelativeLayout
            // chips whose first child is the option TextView.
            if (convertView.getClass().toString().equals("class android.widget.LinearLayout")) {
                LinearLayout layout = (LinearLayout) convertView;
                FlexboxLayout fblayout = (FlexboxLayout) layout.getChildAt(0);
                int num = 0;

                for (int j = 0; j < fblayout.getChildCount(); j++) {
                    RelativeLayout llattr = (RelativeLayout) fblayout.getChildAt(j);
                    TextView tvattr = (TextView) llattr.getChildAt(0);
                    // An option counts as chosen when its current text color, written as hex, is
                    // exactly ffffffff.
                    String color = "" + Integer.toHexString(tvattr.getCurrentTextColor());

                    if (color.equals("ffffffff")) {
                        num++;
                    }
                }


                // The first group with no chosen option ends the scan, and its title is read from
                // the row just before it. If i is 0, getChildAt(-1) gives null; the exception goes
                // to the crash reporter and unSelString stays empty.
                if (num == 0) {

                    isConfirm = false;

                    try {
                        RelativeLayout rely = (RelativeLayout) mlvattr.getChildAt(i - 1);
                        TextView t = (TextView) rely.getChildAt(0);
                        unSelString = t.getText().toString();
                    } catch (Exception e) {
                        CrashReport.postCatchedException(e);
                    }
                    break;
                }
            }
        }

        if (isConfirm == false) {
            Toast.makeText(mContext, "请选择" + unSelString, Toast.LENGTH_SHORT).show();
            return;
        }


        // The host is matched by simple class name. Each branch stores buyattr on the host, then
        // either chooses an address or adds an order. Any other host only sees the dialog
        // dismissed.
        if (mContext.getClass().getSimpleName().equals("BargainListActivity")) {
            ((BargainListActivity) mContext).goodsarrtid = exAdapter.buyattr;
            ((BargainListActivity) mContext).chooseAddress();
        } else if (mContext.getClass().getSimpleName().equals("BargainGoodsDetailActivity")) {
            ((BargainGoodsDetailActivity) mContext).goodsarrtid = exAdapter.buyattr;
            ((BargainGoodsDetailActivity) mContext).chooseAddress();
        } else if (mContext.getClass().getSimpleName().equals("PkgGoodsDetailActivity")) {
            ((PkgGoodsDetailActivity) mContext).attrStr = exAdapter.buyattr;
            ((PkgGoodsDetailActivity) mContext).addOrder();
        }
        dismiss();
    }
}
