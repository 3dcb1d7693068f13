/*
 * Shows a paged list of order rows for the time stamp held by the host OrderListSKActivity and the
 * qType passed in the fragment arguments. loadData sends a request for the current page, and the
 * handler turns the returned JSON rows into inflated item views that it appends to llList.
 * Scrolling near the bottom increments page and loads the next page, while pull-to-refresh and the
 * "order_time_up" broadcast both clear the list, reset page to 1 and reload. isAbleLoadingMore is
 * the shared gate: loadData closes it before sending, and the handler reopens it according to the
 * result.
 */
package com.valtavex.user.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.Global;
import com.valtavex.user.OrderListSKActivity;
import com.valtavex.user.R;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.view.ObservableScrollView;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;
import java.util.Map;

public class OrderListSKFragment extends BaseFragment {
    private View root;
    private TextView tvLoadTips;
    private PtrClassicFrameLayout pcfContent;
    private RelativeLayout rlLoadTips;
    private ObservableScrollView svMain;
    private LinearLayout llList;
    /**
     * Gate for scroll-triggered paging; it is false while a request is pending and after a page
     * returns fewer than ten rows, so the scroll listener cannot start overlapping or pointless
     * loads.
     */
    private boolean isAbleLoadingMore = true;
    /**
     * Display height in pixels, used by the scroll listener to start the next page before the very
     * bottom is reached.
     */
    private int screenHeight;
    /**
     * Query filter sent with every request; it stays empty when the fragment has no arguments.
     */
    private String qType = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in root, so setup, the first load and receiver registration
        // run only on the first call, and later calls hand back the same view.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_order_list_sk, container, false);
            Display defaultDisplay = getActivity().getWindowManager().getDefaultDisplay();
            screenHeight = defaultDisplay.getHeight();
            Bundle bundle = getArguments();
            if (bundle != null) {
                qType = bundle.getString("qType");
            }
            initView();
            initListener();
            loadData();
            initRefresh();
            // While the receiver is registered, each "order_time_up" broadcast triggers a full
            // reload through br.
            getActivity().registerReceiver(br, new IntentFilter("order_time_up"));


        } else {
            // A reused root may still be attached to its old container; detaching it avoids the
            // exception Android throws when a view that already has a parent is added again.
            ViewGroup viewGroup = (ViewGroup) root.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(root);
            }
        }
        return root;
    }

    /**
     * Resets paging to the first page and clears the rows already shown, so the reload does not
     * append to stale results.
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            llList.removeAllViews();
            page = 1;
            loadData();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws, so any exception here is
        // ignored.
        try {
            getActivity().unregisterReceiver(br);
        } catch (Exception e) {

        }

    }

    private void initView() {
        svMain = (ObservableScrollView) root.findViewById(R.id.orderList_svMain);
        pcfContent = (PtrClassicFrameLayout) root.findViewById(R.id.orderList_pcfContent);
        rlLoadTips = (RelativeLayout) root.findViewById(R.id.orderList_rlLoadTips);
        tvLoadTips = (TextView) root.findViewById(R.id.orderList_tvLoadTips);
        llList = (LinearLayout) root.findViewById(R.id.orderList_llList);
        llList.removeAllViews();
    }

    private void initListener() {
        svMain.setOnScollChangedListener(new ObservableScrollView.OnScollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                if (isAbleLoadingMore) {
                    // Loads the next page once the scroll offset passes the content height minus
                    // the screen height minus 100 px. For example, with content 3000 and screen
                    // 1920 the threshold is 980, so y = 981 triggers a load. The gate is closed
                    // first, so further scroll events before the response do nothing.
                    if (y > (scrollView.getChildAt(0).getHeight() - screenHeight - 100)) {
                        isAbleLoadingMore = false;
                        page++;
                        loadData();
                    }
                }
            }
        });
    }

    /**
     * Shows one of two fixed hints under the list, chosen by whether another page may still load;
     * it runs after every response.
     */
    private void initLoadTips() {
        if (isAbleLoadingMore) {
            tvLoadTips.setText("上拉加载更多");
        } else {
            tvLoadTips.setText("没有更多内容了");
        }
    }

    private void initRefresh() {
        pcfContent.setPtrHandler(new PtrDefaultHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The reload runs after a 1000 ms delay, by which time the fragment may be
                // detached, hence the activity check. refreshComplete is called right after
                // loadData returns, not from the handler.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        page = 1;
                        llList.removeAllViews();
                        loadData();
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A refresh is allowed only when the content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    private void loadData() {
        // The host must be an OrderListSKActivity, because its stamp supplies the query time.
        OrderListSKActivity activity = (OrderListSKActivity) getActivity();
        String time = activity.stamp;
        // With an empty stamp no request is sent and the gate is left unchanged.
        if (time.equals("")) {
            Toast.makeText(getContext(), "时间有误", Toast.LENGTH_SHORT).show();
            return;
        }
        // The gate stays closed until the handler runs.
        isAbleLoadingMore = false;


        postV2("type=orderInfo&token=" + Global.token + "&qtime=" + time + "&qType=" + qType + "&page=" + page, "v2/Index/controller/PioneerGift", handler);
    }

    /**
     * Handles responses: what 1 carries a JSON array of order rows, and what 2 carries a message
     * that is shown as a toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Responses can arrive after the fragment has left its activity, and views and context
            // are not touched then.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    List<Map<String, Object>> maps = JsonUtil.GetMapList(msg.obj.toString());
                    // Ten rows count as a full page: 10 or more rows keep paging open, while 7
                    // rows mark the end of the list.
                    isAbleLoadingMore = maps.size() < 10 ? false : true;
                    for (int i = 0; i < maps.size(); i++) {
                        Map<String, Object> map = maps.get(i);
                        View view = View.inflate(getContext(), R.layout.layout_order_item_sk, null);
                        ImageView imgGoods = (ImageView) view.findViewById(R.id.skItem_imgGoods);
                        TextView tvGoodsName = (TextView) view.findViewById(R.id.skItem_tvGoodsName);
                        TextView tvTime = (TextView) view.findViewById(R.id.skItem_tvTime);
                        TextView tvLeader = (TextView) view.findViewById(R.id.skItem_tvLeader);
                        TextView tvOrderNumber = (TextView) view.findViewById(R.id.skItem_tvOrderNumber);
                        TextView tvCost = (TextView) view.findViewById(R.id.skItem_tvCost);
                        TextView tvGet = (TextView) view.findViewById(R.id.skItem_tvGet);
                        // Cleared up front so the income line stays blank when the settlement
                        // fields are missing or hold an unhandled value.
                        tvGet.setText("");

                        // Each field is filled only when its key is present; otherwise the
                        // layout's default stays.
                        if (map.containsKey("goods_thumb")) {
                            Picasso.get().load(ImageUtil.initUrl(map.get("goods_thumb").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150).into(imgGoods);
                        }

                        if (map.containsKey("goods_name")) {
                            tvGoodsName.setText(map.get("goods_name").toString());
                        }

                        if (map.containsKey("update_time")) {
                            tvTime.setText(map.get("update_time").toString());
                        }

                        if (map.containsKey("alias")) {
                            tvLeader.setText("购买人 " + map.get("alias").toString());
                        }

                        if (map.containsKey("order_sn")) {
                            tvOrderNumber.setText("订单编号 " + map.get("order_sn").toString());
                        }

                        if (map.containsKey("money_paid")) {
                            tvCost.setText("消费金额： ¥" + map.get("money_paid").toString());
                        }

                        // Both amount and is_settlement are required. A value of "1" shows the
                        // amount as settled income, "0" shows it as an estimate, and "-1" shows it
                        // as an estimate with a strike-through; any other value leaves the line
                        // empty.
                        if (map.containsKey("amount") && map.containsKey("is_settlement")) {
                            if (map.get("is_settlement").toString().equals("1")) {
                                tvGet.setText("收益： ¥" + map.get("amount").toString());
                            } else if (map.get("is_settlement").toString().equals("0")) {
                                tvGet.setText("预估收益： ¥" + map.get("amount").toString());
                            } else if (map.get("is_settlement").toString().equals("-1")) {
                                tvGet.setText("预估收益： ¥" + map.get("amount").toString());
                                tvGet.getPaint().setFlags(tvGet.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            }
                        }
                        // Rows are appended, so page 2 follows page 1; the list is emptied only by
                        // refresh or the broadcast.
                        llList.addView(view);
                    }

                    break;
                case 2:
                    // On an error the page counter rolls back so the next scroll retries that
                    // page. On page 3 it returns to 2 and paging stays open, while an error on
                    // page 1 closes paging.
                    isAbleLoadingMore = page == 1 ? false : true;
                    if (page > 1) {
                        page--;
                    }
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
            initLoadTips();
        }
    };
}
