/*
 * Shows a paged list of earning records for one status, fetched from the PioneerGift endpoint and
 * appended as inflated rows under a total amount. The status argument decides both the query type
 * and the styling: "1" asks for refundOrder and strikes through the total and every amount, while
 * any other value asks for settlementOrder. Three triggers share the page counter and the
 * isAbleLoadingMore flag: scrolling near the bottom, pull-to-refresh, and an order_time_up
 * broadcast. The last two reset to page 1 and clear the rows. The handler consumes each response,
 * where what 1 carries JSON data and what 2 an error text, and then updates the flag and the load
 * hint.
 */
package com.valtavex.user.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.Global;
import com.valtavex.user.IncomeDetailActivity;
import com.valtavex.user.R;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.view.ObservableScrollView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;
import java.util.Map;

/**
 * 收入明细
 */
public class IncomeDetailFragment extends BaseFragment {

    private View root;
    /**
     * Stays empty unless the arguments bundle supplies it; only the value "1" is treated
     * specially.
     */
    private String status = "";

    private PtrClassicFrameLayout pcfContent;
    private ObservableScrollView svMain;
    private TextView tvLoadTips;
    private int screenHeight;
    /**
     * Gates scroll-triggered paging. It is cleared as soon as a request is sent and set again by
     * the handler only after a full page or a failed later page, so a burst of scroll events
     * issues one request.
     */
    private boolean isAbleLoadingMore = true;

    private TextView tvMoneyAll;
    private TextView tvState;
    private LinearLayout llList;

    private void initView() {
        pcfContent = root.findViewById(R.id.incomeDetail_pcfContent);
        svMain = root.findViewById(R.id.incomeDetail_svMain);
        tvLoadTips = root.findViewById(R.id.incomeDetail_tvLoadTips);
        tvMoneyAll = root.findViewById(R.id.incomeDetail_tvMoneyAll);
        tvState = root.findViewById(R.id.incomeDetail_tvState);
        llList = root.findViewById(R.id.incomeDetail_llList);

        // Starts the row container empty so that only rows added by the handler appear.
        llList.removeAllViews();

        if (status.equals("1")) {
            tvState.setText("未结算");

            // OR-ing the flag adds strikethrough while keeping the paint's existing flags.
            tvMoneyAll.getPaint().setFlags(tvMoneyAll.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); //中划线
            tvMoneyAll.setTextColor(Color.parseColor("#2f2f2f"));
        }
    }

    private void loadData() {
        // Cleared before the request so the scroll listener cannot fire a second load while this
        // one is pending.
        isAbleLoadingMore = false;
        IncomeDetailActivity incomeDetailActivity = (IncomeDetailActivity) getActivity();
        // The query carries the stamp from IncomeDetailActivity, the global token, the order type
        // chosen from status and the current page.
        String url = "type=earningDetail&qtime="
                + IncomeDetailActivity.stamp + "&token="
                + Global.token
                + "&qType="
                + (status.equals("1")?"refundOrder":"settlementOrder")
                + "&page="
                + page;
        postV2(url, "v2/Index/controller/PioneerGift", handler);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept when the view is re-created; setup, the first load and
        // receiver registration run only on the first call.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_income_detail_finish,
                    container, false);

            Bundle bundle = this.getArguments();//得到从Activity传来的数据
            if (bundle != null) {
                status = bundle.getString("status");
            }

            // Display height in pixels, used by the scroll listener to judge how near the bottom
            // the user is.
            this.screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();

            initView();
            initListener();
            loadData();
            initRefresh();
            // Registered on the activity only when root is first built, which is why onDestroy
            // unregisters under the same root check.
            getActivity().registerReceiver(br, new IntentFilter("order_time_up"));
        } else {
            // A reused root may still be attached to its previous container; detaching it lets the
            // framework add it again without a child-already-has-parent error.
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
        }

        return root;
    }

    @Override
    public void onDestroy() {
        // The receiver is registered only when root was built, so it is released only then.
        if (root != null && getActivity() != null) {
            getActivity().unregisterReceiver(br);
        }
        super.onDestroy();
    }

    private void initListener() {
        svMain.setOnScollChangedListener(new ObservableScrollView.OnScollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                if (isAbleLoadingMore) {
                    // Fires within 100 px of the end. For example, with content 3000 px tall on a
                    // 1920 px screen, it loads once the scroll offset passes 980.
                    if (y > scrollView.getChildAt(0).getHeight() - screenHeight - 100) {
                        // The page is advanced before the request; a failure handled in case 2
                        // steps it back.
                        page++;
                        loadData();
                    }
                }
            }
        });
    }

    private void initLoadTips() {
        tvLoadTips.setText(isAbleLoadingMore ? "上拉加载更多" : "没有更多内容了");
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 2:
                    // On failure of page 1 paging stops. On a later page the flag is re-enabled
                    // and the page stepped back, e.g. a failed page 3 returns to 2 so the next
                    // scroll asks for 3 again.
                    if (page == 1) {
                        isAbleLoadingMore = false;
                    } else {
                        isAbleLoadingMore = true;
                    }
                    if (page > 1) {
                        page--;
                    }
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    // The total is written only from the first page's response, so later pages
                    // leave it as shown.
                    if(map.containsKey("allAmount")){
                        if(page == 1){
                            tvMoneyAll.setText(map.get("allAmount").toString());
                        }
                    }
                    if(map.containsKey("orderList")){
                        List<Map<String, Object>> list = JsonUtil.GetMapList(map.get("orderList").toString());
                        // A page shorter than 20 rows is taken as the last one: 20 rows keep
                        // paging on, while 7 rows stop it.
                        if(list.size()<20){
                            isAbleLoadingMore = false;
                        }else{
                            isAbleLoadingMore = true;
                        }
                        for(int i=0; i<list.size(); i++){
                            Map<String, Object> itemMap = list.get(i);
                            View view = View.inflate(getContext(), R.layout.layout_income_detail_item, null);
                            TextView incomeItem_tvGoods = view.findViewById(R.id.incomeItem_tvGoods);
                            TextView incomeItem_tvMoney = view.findViewById(R.id.incomeItem_tvMoney);
                            TextView incomeItem_tvFinishTime = view.findViewById(R.id.incomeItem_tvFinishTime);
                            TextView incomeItem_tvCreatTime = view.findViewById(R.id.incomeItem_tvCreatTime);
                            TextView incomeItem_tvOrderPrice = view.findViewById(R.id.incomeItem_tvOrderPrice);

                            if(itemMap.containsKey("amount")){
                                // Refund-status rows show the amount struck through without a plus
                                // sign; others show it as a "+¥" credit.
                                if(status.equals("1")){
                                    incomeItem_tvMoney.setText("¥"+itemMap.get("amount").toString());
                                    incomeItem_tvMoney.getPaint().setFlags(incomeItem_tvMoney.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); //中划线
                                }else{
                                    incomeItem_tvMoney.setText("+¥"+itemMap.get("amount").toString());
                                }
                            }
                            if(itemMap.containsKey("goods_name")){
                                incomeItem_tvGoods.setText(itemMap.get("goods_name").toString());
                            }
                            if(itemMap.containsKey("log_time")){
                                incomeItem_tvCreatTime.setText("创建日期 "+itemMap.get("log_time").toString());
                            }
                            if(itemMap.containsKey("update_time")){
                                incomeItem_tvFinishTime.setText("结算日 "+itemMap.get("update_time").toString());
                            }
                            if(itemMap.containsKey("money_paid")){
                                incomeItem_tvOrderPrice.setText(itemMap.get("money_paid").toString());
                            }
                            // Rows are appended, so earlier pages stay until a refresh or the
                            // broadcast clears them.
                            llList.addView(view);
                        }
                    }
                    break;
            }
            // Runs after either message type, so the hint matches the flag just set.
            initLoadTips();
        }
    };

    private void initRefresh() {
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // The reload is deferred by 1000 ms and skipped if the fragment has lost its
                // activity in the meantime.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        page = 1;
                        llList.removeAllViews();
                        loadData();
                        // Called right after the request is posted, so the refresh header closes
                        // without waiting for the response.
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-down is allowed only when the content can be pulled down, as judged by the
                // library's default check.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });

    }

    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An order_time_up broadcast restarts the list from page 1 like a pull-to-refresh, but
            // without the delay.
            llList.removeAllViews();
            page = 1;
            loadData();
        }
    };
}
