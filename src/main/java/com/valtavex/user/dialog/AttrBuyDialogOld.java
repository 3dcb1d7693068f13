/*
 * Lets the user pick product attribute options and a quantity, then hands an order query string to
 * whichever of three host activities opened the dialog. The constructor reads stock and the
 * per-order limit from the host, builds the views, and fills an expandable list of attribute
 * groups from attrJson through an adapter that also gets stockJson and the price, stock and tips
 * views. A short delay later, options with no summed stock are greyed out. The plus and minus
 * buttons keep the quantity between 1 and the stock and limit. Confirm re-checks those bounds and
 * requires a selected option in every visible option row before calling the host's doSubmit and
 * dismissing.
 */
package com.valtavex.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.Global;
import com.valtavex.user.InvitePinActivity;
import com.valtavex.user.R;
import com.valtavex.user.ServiceDetailActivity;
import com.valtavex.user.adapter.AttrBuyExpandableListViewAdapterOld;
import com.valtavex.user.enums.OrderTypeEnum;
import com.valtavex.user.goods.TuanGoodDetailActivity;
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

public class AttrBuyDialogOld extends Dialog implements View.OnClickListener {

    private View root;
    private Context mContext;
    private ExpandableListView expandableListContent;
    private ImageView imgclose;
    private TextView tvprice;
    private TextView tvStock;
    private TextView tvminus;
    private EditText etnum;
    private TextView tvadd;
    private TextView tvconfirm;
    private ImageView imggoods;
    private TextView tvtips;
    private String goodPrice;
    private String goods_img;
    /**
     * -1 means the value was not read from the host, and the constructor shows a toast in that
     * case; a limit of 0 turns the limit checks in onClick and doSubmit off.
     */
    private int stock = -1;
    private int limit = -1;
    private String attrJson;
    private String stockJson;

    private List<String> groupList;
    private List<List<Map<String, Object>>> itemList;

    private AttrBuyExpandableListViewAdapterOld exAdapter;

    public AttrBuyDialogOld(Context context, String price, String img, String attrJson, String stockJson, OrderTypeEnum orderTypeEnum) {
        super(context, R.style.BuyDialog);
        this.mContext = context;
        this.goodPrice = price;
        this.goods_img = img;
        this.attrJson = attrJson;
        this.stockJson = stockJson;
        // The host is matched by simple class name, and its string fields are parsed with
        // parseInt. Any other host leaves stock and limit at -1. For ServiceDetailActivity the
        // limit source depends on the order type, and an order type other than GroupBuy or
        // SingleBuy leaves the limit at -1.
        if (mContext.getClass().getSimpleName().equals("InvitePinActivity")) {
            stock = Integer.parseInt(((InvitePinActivity) mContext).goodsStock);
            limit = Integer.parseInt(((InvitePinActivity) mContext).goodslimit);
        } else if (mContext.getClass().getSimpleName().equals("TuanGoodDetailActivity")) {
            stock = Integer.parseInt(((TuanGoodDetailActivity) mContext).goodsStock);
            limit = Integer.parseInt(((TuanGoodDetailActivity) mContext).goodslimit);
        } else if (mContext.getClass().getSimpleName().equals("ServiceDetailActivity")) {
            stock = Integer.parseInt(((ServiceDetailActivity) mContext).goodsStock);
            if (orderTypeEnum == OrderTypeEnum.GroupBuy) {
                limit = Integer.parseInt(((ServiceDetailActivity) mContext).goodslimit);
            } else if (orderTypeEnum == OrderTypeEnum.SingleBuy) {
                limit = Integer.parseInt(((ServiceDetailActivity) mContext).xiangou_num);
            }
        }
        if (stock == -1 || limit == -1) {
            Toast.makeText(mContext, "未获取库存或限购信息", Toast.LENGTH_SHORT).show();
        }
        root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_attr_bug, null);
        initView();
        setListener();
        initValue();
        loadAttrView();
        // The list only creates its row views when it lays out after setAdapter, so reading
        // getChildCount at once would find no options to grey out. The 150 ms post gives the
        // layout time to happen first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                initAttrClickable();
            }
        }, 150);

        super.setContentView(root);
    }

    /**
     * Walks the rows the list currently holds. Rows whose class is exactly LinearLayout are option
     * rows: a FlexboxLayout of RelativeLayouts, each wrapping a TextView. The option id is the
     * part of that TextView's tag before the first comma.
     */
    private void initAttrClickable() {
        for (int i = 0; i < expandableListContent.getChildCount(); i++) {
            View v = expandableListContent.getChildAt(i);
            if (v.getClass().toString().equals("class android.widget.LinearLayout")) {
                FlexboxLayout f = (FlexboxLayout) ((LinearLayout) v).getChildAt(0);
                for (int j = 0; j < f.getChildCount(); j++) {
                    RelativeLayout rl = (RelativeLayout) f.getChildAt(j);
                    TextView tv = (TextView) rl.getChildAt(0);
                    String childId = tv.getTag().toString().split(",")[0];
                    upState(tv, childId);
                }
            }
        }
    }

    private void initValue() {
        tvprice.setText("¥" + goodPrice);
        // Loads the goods image with a placeholder, scaled to fill the view and cropped, with
        // corners rounded by a 5 dp radius.
        Picasso.get()
                .load(ImageUtil.initUrl(goods_img))
                .placeholder(R.drawable.default_150)
                .fit()
                .centerCrop()
                .transform(new ImageCircleTransformUtil(UnitUtil.dp2px(mContext, 5)))
                .into(imggoods);
    }

    private void initView() {
        expandableListContent = (MyExpandableListView) root.findViewById(R.id.invite_dialog_mlvattr);
        tvprice = (TextView) root.findViewById(R.id.invite_dialog_tvprice);
        imgclose = (ImageView) root.findViewById(R.id.invite_dialog_imgclose);
        tvStock = (TextView) root.findViewById(R.id.invite_dialog_tvStock);
        tvminus = (TextView) root.findViewById(R.id.invite_dialog_tvminus);
        etnum = (EditText) root.findViewById(R.id.invite_dialog_etnum);
        tvadd = (TextView) root.findViewById(R.id.invite_dialog_tvadd);
        tvconfirm = (TextView) root.findViewById(R.id.invite_dialog_tvconfirm);
        imggoods = (ImageView) root.findViewById(R.id.invite_dialog_imggoods);
        tvtips = (TextView) root.findViewById(R.id.invite_dialog_tvtips);
        // The quantity can only change through the plus and minus buttons, so it always holds a
        // number that onClick and doSubmit can parse.
        etnum.setEnabled(false);
        // The starting stock is shown here, possibly -1. tvStock is also handed to the adapter,
        // and the add and submit checks read this view rather than the stock field.
        tvStock.setText(stock + "");
    }

    private void loadAttrView() {
        // With a null attrJson no list is built and exAdapter stays null, which is why doSubmit
        // sends an empty spec in that case.
        if (attrJson != null) {
            //解析多维数组
            List<Map<String, Object>> attrList = JsonUtil.GetMapList(attrJson);
            groupList = new ArrayList<>();
            itemList = new ArrayList<>();
            for (Map<String, Object> map : attrList) {
                if (map.containsKey("name")) {
                    groupList.add(map.get("name").toString());
                }
                if (map.containsKey("values")) {
                    List<Map<String, Object>> maplist = JsonUtil.GetMapList(map.get("values").toString());
                    itemList.add(maplist);
                }
            }

            exAdapter = new AttrBuyExpandableListViewAdapterOld(mContext, groupList, itemList, imggoods, tvprice, tvtips, goodPrice,
                    stockJson, expandableListContent,tvStock);
            expandableListContent.setAdapter(exAdapter);
            // Every group is expanded so that all option rows exist for initAttrClickable and the
            // completeness check in doSubmit.
            for (int i = 0; i < groupList.size(); i++) {
                expandableListContent.expandGroup(i);
            }
            // Consuming the group click keeps the groups from collapsing, so their option rows
            // stay in place.
            expandableListContent.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    return true;//拦截点击事件
                }
            });
        }
    }

    private void setListener() {
        tvminus.setOnClickListener(this);
        tvadd.setOnClickListener(this);
        tvconfirm.setOnClickListener(this);
        imgclose.setOnClickListener(this);

    }

    /**
     * Sums product_number over all stock entries whose goods_attr list contains childId, and
     * disables the option when the total is zero. For example, entries {goods_attr [3,7],
     * product_number 2} and {goods_attr [3,8], product_number 0} give 2 for id 3, which stays
     * enabled, and 0 for id 8, which is greyed out. stockJson of 10 characters or fewer is
     * skipped, leaving every option as it was.
     */
    private void upState(TextView textView, String childId) {
        if (stockJson.length() > 10) {
            List<Map<String, Object>> mapList = JsonUtil.GetMapList(stockJson);
            int a = 0;
            for (int i = 0; i < mapList.size(); i++) {
                if (mapList.get(i).containsKey("goods_attr") && JsonUtil.getList(mapList.get(i).get("goods_attr").toString()).contains(childId)) {
                    if (mapList.get(i).containsKey("product_number")) {
                        a = a + Integer.parseInt(mapList.get(i).get("product_number").toString());
                    }
                }
            }
            if (a == 0) {
                textView.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_sf3f3f3_r4));
                textView.setTextColor(Color.parseColor("#c1c1c1"));
                textView.setClickable(false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.invite_dialog_tvminus:
                // The quantity never drops below 1.
                if (Integer.parseInt(etnum.getText().toString()) > 1)
                    etnum.setText((Integer.parseInt(etnum.getText().toString()) - 1) + "");
                break;
            case R.id.invite_dialog_tvadd:
                // Stock is checked before the limit. With stock 5, limit 3 and quantity 3, the
                // stock check passes and the limit toast stops the increment. With stock 3, the
                // stock toast shows first.
                if (Integer.parseInt(etnum.getText().toString()) >= Integer.parseInt(tvStock.getText().toString())) {
                    Toast.makeText(mContext, "库存不足", Toast.LENGTH_SHORT).show();
                } else {
                    if (Integer.parseInt(etnum.getText().toString()) >= limit && limit != 0) {
                        Toast.makeText(mContext, "单次限量为:" + limit, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    etnum.setText((Integer.parseInt(etnum.getText().toString()) + 1) + "");
                }
                break;
            case R.id.invite_dialog_imgclose:
                cancel();
                break;
            case R.id.invite_dialog_tvconfirm:
                doSubmit();
                break;
        }
    }

    private void doSubmit() {
        // The same stock and limit bounds are applied again because tvStock may have changed after
        // the quantity was set.
        if (Integer.parseInt(etnum.getText().toString()) > Integer.parseInt(tvStock.getText().toString())) {
            Toast.makeText(mContext, "库存不足,库存量" + tvStock.getText().toString(), Toast.LENGTH_SHORT).show();
            return;
        }

        if (Integer.parseInt(etnum.getText().toString()) > limit && limit != 0) {
            Toast.makeText(mContext, "不能超过单次限量" + limit, Toast.LENGTH_SHORT).show();
            return;
        }

        boolean wwanchegn = true;
        String tips = "";
        //判断属性是否选完
        for (int i = 0; i < expandableListContent.getChildCount(); i++) {
            View v = expandableListContent.getChildAt(i);
            if (v.getClass().toString().equals("class android.widget.LinearLayout")) {
                FlexboxLayout f = (FlexboxLayout) ((LinearLayout) v).getChildAt(0);
                int k = 0;
                for (int j = 0; j < f.getChildCount(); j++) {
                    RelativeLayout rl = (RelativeLayout) f.getChildAt(j);
                    TextView tv = (TextView) rl.getChildAt(0);
                    String color = Integer.toHexString(tv.getCurrentTextColor()) + "";
                    if (color.equals("ffffffff")) {
                        k++;
                    }
                }
                if (k == 0) {
                    wwanchegn = false;
                    try {
                        // The group title is taken from the row just above the option row. If that
                        // row is not a RelativeLayout with a TextView first, the exception is
                        // reported through CrashReport and the toast shows without a group name.
                        tips = ((TextView) ((RelativeLayout) expandableListContent.getChildAt(i - 1)).getChildAt(0)).getText().toString();
                    } catch (Exception e) {
                        CrashReport.postCatchedException(e);
                    }
                    break;
                }
            }
        }

        if (!wwanchegn) {
            Toast.makeText(mContext, "请选择" + tips, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only InvitePinActivity gets type=addgroup in the query, and ServiceDetailActivity also
        // receives the quantity as a separate argument. The dialog dismisses even when no host
        // matches.
        if (mContext.getClass().getSimpleName().equals("InvitePinActivity")) {
            ((InvitePinActivity) mContext).doSubmit("spec=" + (exAdapter == null ? "" : exAdapter.arrid) + "&token=" + Global.token
                    + "&type=addgroup&goods_number=" + etnum.getText().toString());
        } else if (mContext.getClass().getSimpleName().equals("TuanGoodDetailActivity")) {
            ((TuanGoodDetailActivity) mContext).doSubmit("spec=" + (exAdapter == null ? "" : exAdapter.arrid) + "&token=" + Global.token
                    + "&goods_number=" + etnum.getText().toString());
        } else if (mContext.getClass().getSimpleName().equals("ServiceDetailActivity")) {
            ((ServiceDetailActivity) mContext).doSubmit("spec=" + (exAdapter == null ? "" : exAdapter.arrid) + "&token=" + Global.token
                    + "&goods_number=" + etnum.getText().toString(), etnum.getText().toString());
        }
        dismiss();
    }
}
