/*
 * Shows a purchase sheet where the user picks one value for each product attribute and a quantity,
 * then hands the order to the host activity. The constructor reads stock and a per-order limit
 * from the host, builds the views, fills in price and image, and turns the attribute JSON into an
 * expandable list. AttrBuyExpandableListViewAdapter drives that list and also receives the price,
 * stock, tips and image views. The plus and minus buttons keep the quantity between 1 and the
 * shown stock and limit. Confirm rechecks those bounds, verifies each visible attribute group has
 * a selection, builds a query string for the host's doSubmit and posts the quantity on EventBus.
 */
package com.valtavex.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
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
import com.valtavex.user.adapter.AttrBuyExpandableListViewAdapter;
import com.valtavex.user.enums.OrderTypeEnum;
import com.valtavex.user.goods.TuanGoodDetailActivity;
import com.valtavex.user.goods.notify.GoodsDetailBuyNumChanged;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.UnitUtil;
import com.valtavex.user.view.MyExpandableListView;
import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class AttrBuyDialog extends Dialog implements View.OnClickListener {
    private ExpandableListView expandableListContent;
    private TextView tvprice, tvminus, tvadd, tvconfirm, tvStock, tvtips;
    private EditText etnum;
    private ImageView imgclose, imggoods;
    private View root;
    private Context mContext;
    private List<String> groupList;
    private List<List<Map<String, Object>>> itemList;
    private String goodPrice, goods_img, attrJson, stockJson;
    private AttrBuyExpandableListViewAdapter exAdapter;
    /**
     * Stays -1 when the host is not one of the three recognised activities; initView also copies
     * this value into tvStock.
     */
    private int stock = -1; //库存数量
    /**
     * Per-order cap, where 0 means no cap because every quantity check skips it when limit is 0.
     * It stays -1 for an unrecognised host, or when a ServiceDetailActivity order is neither
     * GroupBuy nor SingleBuy.
     */
    private int limit = -1;
    private OrderTypeEnum orderTypeEnum;

    public AttrBuyDialog(Context mContext, String goodPrice, String goods_img,
                         String attrJson, String stockJson, OrderTypeEnum orderTypeEnum) {
        super(mContext, R.style.BuyDialog);
        this.mContext = mContext;
        this.goodPrice = goodPrice;
        this.goods_img = goods_img;
        this.attrJson = attrJson;
        this.stockJson = stockJson;
        this.orderTypeEnum = orderTypeEnum;
        // The host is identified by its simple class name and then cast, so a subclass of these
        // activities matches none of the branches. Its stock and limit fields must hold decimal
        // integer text, or parseInt throws NumberFormatException.
        if (mContext.getClass().getSimpleName().equals("InvitePinActivity")) {
            stock = Integer.parseInt(((InvitePinActivity) this.mContext).goodsStock);
            limit = Integer.parseInt(((InvitePinActivity) this.mContext)
                    .goodslimit);
        } else if (this.mContext.getClass().getSimpleName()
                .equals("TuanGoodDetailActivity")) {
            stock = Integer.parseInt(((TuanGoodDetailActivity) this.mContext).goodsStock);
            limit = Integer.parseInt(((TuanGoodDetailActivity) this.mContext).
                    goodslimit);
        } else if (this.mContext.getClass().getSimpleName().equals("ServiceDetailActivity")) {
            stock = Integer.parseInt(((ServiceDetailActivity) this.mContext).goodsStock);
            // For ServiceDetailActivity the cap depends on the order type: group orders use
            // goodslimit and single orders use xiangou_num.
            if (orderTypeEnum == OrderTypeEnum.GroupBuy) {
                limit = Integer.parseInt(((ServiceDetailActivity) this.mContext).goodslimit);
            } else if (orderTypeEnum == OrderTypeEnum.SingleBuy) {
                limit = Integer.parseInt(((ServiceDetailActivity) this.mContext).xiangou_num);
            }
        }
        // The toast only informs the user; construction continues with the -1 values.
        if (stock == -1 || limit == -1) {
            Toast.makeText(this.mContext, "未获取库存或限购信息",
                    Toast.LENGTH_SHORT).show();
        }

        root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_attr_bug,
                null);
        // initView must run first because the listeners, initValue and loadAttrView all use the
        // views it looks up. stock must already be resolved, since initView writes it into
        // tvStock.
        initView();
        setListener();
        initValue();
        loadAttrView();
        super.setContentView(root);
    }

    /**
     * Bounds are checked against tvStock's text rather than the stock field, so whatever the
     * adapter has written there is what applies. Example: tvStock shows 5 and the count is 6, so
     * the stock toast appears. With stock 10, limit 3 and count 4, the limit toast appears
     * instead; with limit 0 the second check is skipped.
     */
    private void doSubmit() {
        if (Integer.parseInt(etnum.getText().toString()) > Integer
                .parseInt(tvStock.getText().toString())) {
            Toast.makeText(mContext, "库存不足,库存量" + tvStock.getText().toString(),
                    Toast.LENGTH_SHORT).show();
        } else if (Integer.parseInt(etnum.getText().toString()) > this.limit && this.limit != 0) {
            Toast.makeText(mContext, "不能超过单次限量" + this.limit,
                    Toast.LENGTH_SHORT).show();
        } else {
            boolean isSelectAll = true;
            String noDefine = "";
            // A group with no selected (white text) value blocks the submit; its title is the view just before it
            for (int group = 0; group < expandableListContent.getChildCount(); group++) {
                View view = expandableListContent.getChildAt(group);
                // Only views whose class is exactly LinearLayout are treated as value rows, and
                // other children are passed over. Each row is expected to hold a FlexboxLayout of
                // RelativeLayouts whose first child is the value's TextView.
                if (view.getClass().toString()
                        .equals("class android.widget.LinearLayout")) {
                    FlexboxLayout flexbox = (FlexboxLayout) ((LinearLayout) view)
                            .getChildAt(0);
                    int hasColthCount = 0;
                    for (int j = 0; j < flexbox.getChildCount(); j++) {
                        // A value counts as selected when its text color is opaque white, whose
                        // hex string is ffffffff.
                        if (("" + Integer.toHexString(((TextView) ((RelativeLayout) flexbox.getChildAt(j)).getChildAt(0)).getCurrentTextColor()))
                                .equals("ffffffff")) {
                            hasColthCount++;
                        }
                    }
                    if (hasColthCount == 0) {
                        try {
                            noDefine = ((TextView)(((RelativeLayout)
                                    expandableListContent.getChildAt(group - 1)).getChildAt(0))).getText().toString();
                        } catch (Exception e) {
                            // no title view available, the prompt stays without a name
                        }
                        isSelectAll = false;
                        // The loop stops at the first group with nothing chosen, so the toast
                        // names only that group.
                        break;
                    }

                }
            }
            if (isSelectAll) {
                String spec = "";
                // exAdapter is null when attrJson was null or parsed to no entries, and spec then
                // stays empty.
                if (this.exAdapter != null) {
                    spec = this.exAdapter.arrid;
                    // When arrid contains a comma, every '|' is also turned into a comma. For
                    // example "12|34,56" becomes "12,34,56", while "12|34" is left unchanged.
                    if (spec.contains(",")) {
                        spec = spec.replace("|", ",");
                    }
                }
                // Only InvitePinActivity gets type=addgroup, and ServiceDetailActivity also
                // receives the quantity as a second argument. An unrecognised host gets no call,
                // but the event below is still posted.
                if (this.mContext.getClass().getSimpleName().equals("InvitePinActivity")) {
                    ((InvitePinActivity) this.mContext).doSubmit(
                            "spec=" + spec + "&token="
                                    + Global.token + "&type=addgroup&goods_number="
                                    + etnum.getText().toString());
                } else if (this.mContext.getClass().getSimpleName().equals("TuanGoodDetailActivity")) {
                    ((TuanGoodDetailActivity) this.mContext).doSubmit("spec=" + spec + "&token=" +
                            Global.token + "&goods_number=" + etnum.getText().toString());
                } else if (this.mContext.getClass().getSimpleName().equals("ServiceDetailActivity")) {
                    ((ServiceDetailActivity) this.mContext).doSubmit("spec=" + spec + "&token=" +
                            Global.token + "&goods_number=" + etnum.getText().toString(), etnum.getText().toString());
                }
                // The event carries the confirmed quantity and is posted after the host's doSubmit
                // returns and before the dialog closes.
                EventBus.getDefault().post(new GoodsDetailBuyNumChanged(Integer.parseInt(etnum.getText().toString())));
                dismiss();
            } else {
                Toast.makeText(this.mContext, "请选择" + noDefine,
                        Toast.LENGTH_SHORT).show();
            }

        }
    }

    private void initValue() {
        tvprice.setText("¥" + goodPrice);
        // The image URL goes through ImageUtil.initUrl and shows a placeholder while loading. The
        // image is cropped to fill the view and transformed with a 5dp value converted to pixels.
        Picasso.get().load(ImageUtil.initUrl(goods_img))
                .placeholder(R.drawable.default_150).fit().centerCrop()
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
        // Editing is disabled so the quantity changes only through the plus and minus buttons,
        // whose checks keep it within bounds.
        etnum.setEnabled(false);
        tvStock.setText(stock + "");

    }

    private void loadAttrView() {
        if (attrJson != null) {
            // Each entry's "name" becomes a group title, and its "values" string is parsed into
            // that group's item list; the two lists are matched by index.
            List<Map<String, Object>> attrCallList = JsonUtil
                    .GetMapList(attrJson);
            groupList = new ArrayList<String>();
            itemList = new ArrayList<>();
            if (attrCallList != null && attrCallList.size() > 0) {
                for (Map<String, Object> attrMap : attrCallList) {
                    if (attrMap.containsKey("name")) {
                        groupList.add(attrMap.get("name").toString());
                    }
                    if (attrMap.containsKey("values")) {
                        List<Map<String, Object>> valueList = JsonUtil.GetMapList(attrMap.get("values").toString());
                        itemList.add(valueList);
                    }
                }

                this.exAdapter = new AttrBuyExpandableListViewAdapter(mContext,
                        groupList, itemList, imggoods, tvprice, tvtips,
                        stockJson, expandableListContent, tvStock, orderTypeEnum);
                expandableListContent.setAdapter(this.exAdapter);
                // All groups are expanded, and header clicks are consumed by returning true. As a
                // result no group can be collapsed, and every value row stays in the list that
                // doSubmit scans.
                for (int i = 0; i < groupList.size(); i++) {
                    expandableListContent.expandGroup(i);
                }
                expandableListContent.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                    @Override
                    public boolean onGroupClick(ExpandableListView parent, View v,
                                                int groupPosition, long id) {
                        return true;
                    }
                });

            }
        }
    }

    private void setListener() {
        tvminus.setOnClickListener(this);
        tvadd.setOnClickListener(this);
        tvconfirm.setOnClickListener(this);
        imgclose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.invite_dialog_tvadd:
                // Uses >= so the count stops at the bound: with tvStock at 5 and a count of 5, the
                // toast shows and the count stays 5. The limit check again treats 0 as no limit.
                if (Integer.parseInt(etnum.getText().toString()) >= Integer
                        .parseInt(tvStock.getText().toString())) {
                    Toast.makeText(mContext, "库存不足", Toast.LENGTH_SHORT).show();
                } else if (Integer.parseInt(etnum.getText().toString()) >= this.limit && this.limit != 0) {
                    Toast.makeText(mContext, "单次限量为:" + this.limit,
                            Toast.LENGTH_SHORT).show();
                } else {
                    etnum.setText((Integer.parseInt(etnum.getText().toString()) + 1)
                            + "");
                }
                break;
            case R.id.invite_dialog_tvminus:
                // Decrements only when the count is above 1, so it never goes below 1.
                if (Integer.parseInt(etnum.getText().toString()) > 1) {
                    etnum.setText((Integer.parseInt(etnum.getText().toString()) - 1)
                            + "");
                }
                break;
            case R.id.invite_dialog_imgclose:
                // Closing discards the choice without calling the host or posting the event.
                cancel();
                break;
            case R.id.invite_dialog_tvconfirm:
                doSubmit();
                break;
        }

    }

}
