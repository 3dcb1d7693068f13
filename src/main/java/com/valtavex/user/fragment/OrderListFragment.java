/*
 * Shows one tab of the user's orders as a paged list. loadData posts a grouporderlist request
 * built from status, orderTag and page, and handler turns the JSON reply into one inflated row per
 * order, with goods rows and action buttons, appended to llContent. Scrolling near the bottom
 * advances page while isAbleLoadingMore is true. Pull-to-refresh or the order_list_fragment_reload
 * broadcast clears the rows and restarts at page 1. Cancel and confirm-receipt post their own
 * requests to delHandler and confirmhandler, which on success send that broadcast and an EventBus
 * MineNotify.
 */
package com.valtavex.user.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.Global;
import com.valtavex.user.InvitePinActivity;
import com.valtavex.user.OrderCommentActivity;
import com.valtavex.user.R;
import com.valtavex.user.SelLogisticsActivity;
import com.valtavex.user.callbacks.Callback;
import com.valtavex.user.dialog.ConfirmDialog;
import com.valtavex.user.mine.notify.MineNotify;
import com.valtavex.user.orders.GoodsOrderDetailActivity;
import com.valtavex.user.orders.ServiceOrderDetailActivity;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.view.ObservableScrollView;
import com.squareup.picasso.Picasso;
import com.tencent.bugly.crashreport.CrashReport;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * 订单LIST
 */
public class OrderListFragment extends BaseFragment {
    /**
     * Holds one row per loaded order across all fetched pages; it is emptied before every restart
     * at page 1 so rows are not duplicated.
     */
    private LinearLayout llContent;
    private PtrClassicFrameLayout pcfContent;
    private ObservableScrollView svMain;
    private View root;
    private TextView tvLoadTips;
    /**
     * 1-based page number sent with each list request; scrolling raises it before the request and
     * a failed reply steps it back.
     */
    private int page = 1;
    /**
     * Defaults only; onCreateView replaces status and orderTag from the fragment arguments before
     * the first request uses them.
     */
    private String status = "1";
    private String orderTag = "";
    /**
     * Gates scroll-triggered loading: loadData clears it while a request is pending, and a
     * successful reply sets it again only when a full page of 10 orders arrived.
     */
    private boolean isAbleLoadingMore = true;
    /**
     * Read once in onCreateView and used by the scroll listener to find the bottom of the content.
     */
    private int screenHeight;

    /**
     * Registered in onCreateView for the action "order_list_fragment_reload", so cancel and
     * confirm replies from this or a sibling fragment make this list reload.
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Same reset as pull-to-refresh: clear rows, go back to page 1, bump loadGeneration,
            // then request again.
            if (llContent != null)
                llContent.removeAllViews();
            page = 1;
            loadGeneration++;
            loadData();
        }
    };
    /**
     * Receives list replies: what 1 carries the reply JSON in obj, what 2 an error text.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Replies that arrive after the fragment has lost its activity are dropped, because
            // inflating rows and showing toasts need a context.
            if (getActivity() == null)
                return;
            switch (msg.what) {
                case 1:
                    String json = msg.obj.toString();
                    Map<String, Object> map = JsonUtil.Json2Map(json);
                    // A totalpage of "0" empties the list. If totalpage is below page, for example
                    // totalpage 3 after a scroll set page to 4, page is pulled back to 3 and
                    // nothing is appended. Both returns skip initLoadTips and leave
                    // isAbleLoadingMore false, as loadData left it.
                    if (map.containsKey("totalpage")) {
                        if (map.get("totalpage").equals("0")) {
                            llContent.removeAllViews();
                            Toast.makeText(getContext(), "加载完毕!", Toast.LENGTH_SHORT).show();
                            return;
                        } else {
                            if (Integer.parseInt(map.get("totalpage").toString()) < page) {
                                page = Integer.parseInt(map.get("totalpage").toString());
                                return;
                            }
                        }
                    }
                    if (map.containsKey("list")) {
                        final String json_list = map.get("list").toString();
                        List<Map<String, Object>> orders_list = JsonUtil.GetMapList(json_list);
                        // A short page, for example 7 orders, marks the end of the list. Exactly
                        // 10 keeps loading enabled, so one more request may still be made after
                        // the last page.
                        if (orders_list.size() < 10) {
                            isAbleLoadingMore = false;
                        } else {
                            isAbleLoadingMore = true;
                        }

                        for (Map<String, Object> orders_item : orders_list) {
                            // Each order row is inflated without a parent and added to llContent
                            // only after all its fields and buttons are bound.
                            View order_item = View.inflate(getContext(), R.layout.layout_order_goods_item, null);
                            TextView tvShopName = (TextView) order_item.findViewById(R.id.orderListItem_tvShopName);
                            TextView tvOrderNo = (TextView) order_item.findViewById(R.id.orderListItem_tvOrderNo);
                            TextView tvOrderTime = (TextView) order_item.findViewById(R.id.orderListItem_tvOrderTime);
                            TextView tvOrderMoney = (TextView) order_item.findViewById(R.id.orderList_tvOrderMoney);
                            TextView tvOrderQty = (TextView) order_item.findViewById(R.id.orderList_tvOrderQty);
                            TextView tvOrderStatus = (TextView) order_item.findViewById(R.id.orderList_tvOrderStatus);
                            LinearLayout llGood = (LinearLayout) order_item.findViewById(R.id.orderListItem_llGood);

                            final Button btCancel = (Button) order_item.findViewById(R.id.orderList_btCancel);
                            final Button btInvite = (Button) order_item.findViewById(R.id.orderList_btInvite);
                            final Button btConfirm = (Button) order_item.findViewById(R.id.orderList_btConfirm);
                            final Button btEvaluate = (Button) order_item.findViewById(R.id.orderList_btEvaluate);
                            final Button btLogistics = (Button) order_item.findViewById(R.id.orderList_btLogistics);

                            llGood.removeAllViews();

                            // The logistics listener is bound only when both keys are present;
                            // whether the button is shown is decided later from allstatus.
                            if (orders_item.containsKey("shipping_code") && orders_item.containsKey("invoice_no")) {
                                final String invoiceNo = orders_item.get("invoice_no").toString();
                                final String shippingCode = orders_item.get("shipping_code").toString();
                                btLogistics.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // An empty tracking number stops here with a toast instead
                                        // of opening the logistics screen.
                                        if (invoiceNo.equals("")) {
                                            Toast.makeText(getContext(), "快递信息异常", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        Intent intent = new Intent();
                                        // The shipping code travels under the extra name
                                        // "shipping_name".
                                        intent.setClass(getActivity(), SelLogisticsActivity.class)

                                                .putExtra("invoice_no", invoiceNo)
                                                .putExtra("shipping_name", shippingCode);

                                        startActivity(intent);
                                    }
                                });
                            }

                            //Start 按钮事件
                            if (orders_item.containsKey("order_id")) {
                                // order_id is stored as a tag on the row and on the buttons; the
                                // click handlers read it back from these tags when clicked.
                                order_item.setTag(orders_item.get("order_id").toString());
                                btCancel.setTag(orders_item.get("order_id").toString());
                                final Button cancelButton = btCancel;
                                btCancel.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The cancel request is posted only after the user
                                        // confirms in a dialog that cannot be dismissed by back;
                                        // its reply goes to delHandler.
                                        ConfirmDialog confirmDialog = new ConfirmDialog(getContext(), new com.valtavex.user.callbacks.Callback() {
                                            @Override
                                            public void callbackOk() {
                                                OrderListFragment.super.post("token=" + Global.token + "&type=ordercancel&order_id=" + cancelButton.getTag().toString(), delHandler);
                                            }

                                            @Override
                                            public void callbackCancel() {
                                            }
                                        });
                                        confirmDialog.setContext("确定要删除?");
                                        confirmDialog.setCancelable(false);
                                        confirmDialog.show();
                                    }
                                });

                                // The invite screen gets the order id from this button's tag.
                                btInvite.setTag(orders_item.get("order_id").toString());
                                final Button inviteButton = btInvite;
                                btInvite.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent();
                                        intent.setClass(getContext(), InvitePinActivity.class)
                                                .putExtra("order_id", inviteButton.getTag().toString());
                                        startActivity(intent);
                                    }
                                });
                                // Confirm-receipt posts affirmreceived after the dialog is
                                // accepted; the reply goes to confirmhandler.
                                btConfirm.setTag(orders_item.get("order_id").toString());
                                //确认收货
                                btConfirm.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        ConfirmDialog confirmDialog = new ConfirmDialog(getContext(), new com.valtavex.user.callbacks.Callback() {
                                            @Override
                                            public void callbackOk() {
                                                OrderListFragment.super.post("token=" + Global.token + "&type=affirmreceived&order_id=" + btConfirm.getTag().toString(), confirmhandler);
                                            }

                                            @Override
                                            public void callbackCancel() {
                                            }
                                        });
                                        confirmDialog.setContext("确认收货?");
                                        confirmDialog.setCancelable(false);
                                        confirmDialog.show();
                                    }
                                });

                            }

                            // Each field is set only when its key is present, so a missing key
                            // leaves the layout's default text.
                            if (orders_item.containsKey("order_sn"))
                                tvOrderNo.setText(orders_item.get("order_sn").toString());

                            if (orders_item.containsKey("order_time"))
                                tvOrderTime.setText(orders_item.get("order_time").toString());

                            if (orders_item.containsKey("goods_amount"))
                                tvOrderMoney.setText("¥" + orders_item.get("goods_amount").toString());

                            if (orders_item.containsKey("user_name"))
                                tvShopName.setText(orders_item.get("user_name").toString());

                            // order_goods is a nested JSON string, parsed a second time into a
                            // list; each entry becomes one row inside llGood.
                            if (orders_item.containsKey("order_goods")) {
                                String json_orderGoods = orders_item.get("order_goods").toString();
                                List<Map<String, Object>> list_orderGoods = JsonUtil.GetMapList(json_orderGoods);

                                for (Map<String, Object> goodsItem : list_orderGoods) {
                                    //订单goods_item
                                    View goods_item = LayoutInflater.from(getContext()).inflate(R.layout.layout_order_list_item_good, llGood, false);
                                    TextView tvGoodName = (TextView) goods_item.findViewById(R.id.orderListItem_tvGoodName);
                                    ImageView imgGood = (ImageView) goods_item.findViewById(R.id.orderListItem_imgGood);
                                    TextView tvGoodPrice = (TextView) goods_item.findViewById(R.id.orderListItem_tvGoodPrice);
                                    TextView tvGoodProperty = (TextView) goods_item.findViewById(R.id.orderListItem_tvGoodProperty);

                                    if (goodsItem.containsKey("goods_name")) {
                                        final Map<String, Object> orders_item_x = orders_item;
                                        tvGoodName.setText(goodsItem.get("goods_name").toString());
                                        // The row becomes clickable only through goods whose name
                                        // is not "面对面支付". The listener is set again for each such
                                        // goods item, each time with the same behaviour.
                                        if (!goodsItem.get("goods_name").toString().equals("面对面支付")) {
                                            order_item.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Intent intent = new Intent();

                                                    // The order id comes from the row's tag, which is
                                                    // set only when the order had order_id.
                                                    intent.putExtra("order_id", view.getTag().toString());

                                                    // orderTag picks the detail screen; goods orders
                                                    // also pass mold when the order has it, and any
                                                    // other tag only shows a toast.
                                                    if (orderTag.equals("service_order")) {
                                                        intent.setClass(getContext(), ServiceOrderDetailActivity.class);
                                                        startActivity(intent);
                                                    } else if (orderTag.equals("good_order")) {
                                                        intent.setClass(getContext(), GoodsOrderDetailActivity.class);
                                                        if (orders_item_x.containsKey("mold")) {
                                                            intent.putExtra("mold", orders_item_x.get("mold").toString());
                                                        }
                                                        startActivity(intent);
                                                    } else {
                                                        Toast.makeText(getContext(), "未知订单类型" + orderTag, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                        // Each goods item with goods_id replaces the evaluate
                                        // listener, so the button opens the comment screen for the
                                        // last such item in the order.
                                        if (goodsItem.containsKey("goods_id") && orders_item.containsKey("order_id")) {
                                            final String orderId = orders_item.get("order_id").toString();
                                            final String goodsId = goodsItem.get("goods_id").toString();
                                            btEvaluate.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Intent intent = new Intent();
                                                    intent.putExtra("order_id", orderId)
                                                            .putExtra("goods_id", goodsId);

                                                    // The comment screen gets goodstype "4" for service
                                                    // orders and "1" for goods orders.
                                                    if (orderTag.equals("service_order")) {
                                                        intent.setClass(getContext(), OrderCommentActivity.class)
                                                                .putExtra("goodstype", "4");
                                                        startActivity(intent);
                                                    } else if (orderTag.equals("good_order")) {
                                                        intent.setClass(getContext(), OrderCommentActivity.class)
                                                                .putExtra("goodstype", "1");
                                                        startActivity(intent);
                                                    } else {
                                                        Toast.makeText(getContext(), "未知订单类型" + orderTag, Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    }
                                    if (goodsItem.containsKey("goods_price"))
                                        tvGoodPrice.setText(goodsItem.get("goods_price").toString());

                                    if (goodsItem.containsKey("goods_thumb"))
                                        Picasso.get().load(ImageUtil.initUrl(goodsItem.get("goods_thumb").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150).into(imgGood);

                                    // The attribute line is hidden when the goods item has no
                                    // goods_attr, so no empty line takes up space.
                                    if (goodsItem.containsKey("goods_attr")) {
                                        tvGoodProperty.setVisibility(View.VISIBLE);
                                        tvGoodProperty.setText(goodsItem.get("goods_attr").toString());
                                    } else {
                                        tvGoodProperty.setVisibility(View.GONE);
                                    }
                                    llGood.addView(goods_item);
                                }
                            }

                            // For example, order_goods_num 3 shows as "共3个商品".
                            if (orders_item.containsKey("order_goods_num"))
                                tvOrderQty.setText("共" + orders_item.get("order_goods_num").toString() + "个商品");

                            // all_ststus supplies the displayed status text, while allstatus below
                            // decides which buttons appear.
                            if (orders_item.containsKey("all_ststus"))
                                tvOrderStatus.setText(orders_item.get("all_ststus").toString());

                            // allstatus selects the buttons: 1 shows cancel, 5 invite, 9
                            // logistics, 10 logistics and confirm, 11 or 17 evaluate. Any other
                            // value makes none visible here, so the layout's default visibility
                            // stays.
                            if (orders_item.containsKey("allstatus")) {
                                String del = orders_item.get("allstatus").toString();
                                switch (del) {
                                    case "1":
                                        btCancel.setVisibility(View.VISIBLE);
                                        break;
                                    case "5":
                                        btInvite.setVisibility(View.VISIBLE);
                                        break;
                                    case "9":
                                        btLogistics.setVisibility(View.VISIBLE);
                                        break;
                                    case "10":
                                        btLogistics.setVisibility(View.VISIBLE);
                                        btConfirm.setVisibility(View.VISIBLE);
                                        break;
                                    case "11":
                                    case "17":
                                        btEvaluate.setVisibility(View.VISIBLE);
                                        break;
                                }

                            }

                            llContent.addView(order_item);
                        }
                    }

                    // The tip is refreshed only after a page was appended, using the
                    // isAbleLoadingMore value just computed.
                    initLoadTips();
                    break;
                // A failed load turns scroll loading back on and steps page back, so the same page
                // is asked for again. For example, a failed page 3 leaves page at 2, and the next
                // scroll requests 3.
                case 2:
                    isAbleLoadingMore = true;
                    if (page > 1)
                        page--;
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * Handles the confirm-receipt reply. The progress indicator is hidden before either outcome is
     * handled.
     */
    Handler confirmhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null)
                return;
            hideProgress();
            switch (msg.what) {
                case 1:
                    // On success the reload broadcast makes every fragment registered for that
                    // action refetch from page 1, and MineNotify is posted on the default EventBus
                    // for its subscribers.
                    getContext().sendBroadcast(new Intent("order_list_fragment_reload"));
                    EventBus.getDefault().post(new MineNotify());
                    break;
                case 2:
                    Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    /**
     * Handles the cancel reply. On success it shows the server message, then sends the same reload
     * broadcast and MineNotify as a confirmed receipt.
     */
    Handler delHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null)
                return;
            switch (msg.what) {
                case 1:
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    getActivity().sendBroadcast(new Intent("order_list_fragment_reload"));
                    EventBus.getDefault().post(new MineNotify());
                    break;
                case 2:
                    // An exception from the toast is reported to Bugly instead of crashing.
                    try {
                        Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        CrashReport.postCatchedException(e);
                    }
                    break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built and the data loaded only once per fragment instance. Later calls
        // detach the cached root from its previous parent, because a view can have only one
        // parent, and reuse its rows, page and listeners.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_order_list, container, false);

            Bundle bundle = getArguments();
            if (bundle != null) {
                // Arguments are read before loadData, because the request and the click handlers
                // use status and orderTag.
                status = bundle.getString("status");
                orderTag = bundle.getString("orderTag");
            }

            screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
            // intiView must run first, because loadData's reply, init and initListener all use the
            // views it looks up.
            intiView();
            loadData();
            initListener();
            init();

            // The receiver is registered on the activity and removed in onDestroy, matching a root
            // view that outlives view recreation.
            getActivity().registerReceiver(br, new IntentFilter("order_list_fragment_reload"));
        } else {
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
        }

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any exception from unregistering, for example when the fragment has no activity, is
        // swallowed so that destruction completes.
        try {
            getActivity().unregisterReceiver(br);
        } catch (Exception e) {

        }
    }

    private void intiView() {
        llContent = (LinearLayout) root.findViewById(R.id.orderList_llContent);
        // Starts with an empty container whatever the layout holds.
        llContent.removeAllViews();
        pcfContent = (PtrClassicFrameLayout) root.findViewById(R.id.orderList_pcfContent);
        svMain = (ObservableScrollView) root.findViewById(R.id.orderList_svMain);
        tvLoadTips = (TextView) root.findViewById(R.id.orderList_tvLoadTips);
    }

    private void loadData() {
        // Cleared before posting, so scroll events during the request cannot start a second load
        // of the next page.
        isAbleLoadingMore = false;

        String goods_type = "";
        // orderTag maps to goods_type: good_order gives "1", service_order gives "3", any other
        // tag sends it empty.
        if (orderTag.equals("good_order")) {
            goods_type = "1";
        } else if (orderTag.equals("service_order")) {
            goods_type = "3";
        }
        // For example, good_order on page 2 with status "1" sends
        // "...&type=grouporderlist&page=2&goods_type=1&status=1". The reply reaches handler
        // through ofThisLoad.
        super.post("token=" + Global.token + "&type=grouporderlist" + "&page=" + page + "&goods_type=" + goods_type + "&status=" + status, ofThisLoad(handler));
    }

    private void init() {
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pulling is allowed only when the content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // The reload starts after 1000 ms. The runnable checks for an activity because it
                // may run after the fragment is detached.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null)
                            return;
                        if (llContent != null)
                            llContent.removeAllViews();
                        page = 1;
                        loadGeneration++;
                        // refreshComplete runs before loadData, so the refresh header collapses
                        // without waiting for the reply.
                        pcfContent.refreshComplete();
                        loadData();
                    }
                }, 1000);
            }
        });
    }

    private void initListener() {
        svMain.setOnScollChangedListener(new ObservableScrollView.OnScollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView who, int l, int t, int oldl, int oldt) {
                // Loading starts when the scroll offset comes within 360 px of the bottom. For
                // example, with content 3000 px high and a 1920 px screen, t must pass 3000 − 1920
                // − 360 = 720.
                int moreTips = 360;
                // The scroll view's first child is the content whose height grows as pages are
                // appended.
                View contentView = who.getChildAt(0);

                if (isAbleLoadingMore && t > (contentView.getHeight() - screenHeight - moreTips)) {
                    // Only one page is requested per pending load, because loadData clears
                    // isAbleLoadingMore until the reply arrives.
                    page++;
                    loadData();
                }
            }
        });
    }

    private void initLoadTips() {//根据isAbleLoadingMore来判断
        // The text is shown only after a successful page; a failed load or an early return leaves
        // the previous text.
        tvLoadTips.setText(isAbleLoadingMore ? "上拉加载更多" : "没有更多内容了");
    }
}
