/*
 * Lists the user's withdrawals page by page inside a pull-to-refresh frame, and each row opens
 * CashDetailActivity with its id. A page counter drives the requests. Pull-up increments it and
 * loads the next page. Pull-down clears the rows and resets it to 1. A failed reply steps it back
 * by one, so the next pull-up asks for the same page again. Rows are only ever appended by
 * handler, so clearing on refresh is what keeps the list from repeating.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.util.DataUtil;
import com.valtavex.user.util.JsonUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.List;
import java.util.Map;

/**
 * 提现记录
 */
public class CashListActivity extends BaseActivity {

    private PtrClassicFrameLayout pcfContent;
    private LinearLayout llContent;

    /**
     * Clears any rows the layout contains, so only loaded records are shown.
     */
    private void initView() {
        pcfContent = (PtrClassicFrameLayout) findViewById(R.id.cashList_pcfContent);
        llContent = (LinearLayout) findViewById(R.id.cashList_llContent);
        llContent.removeAllViews();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_cash_list);
        super.onCreate(savedInstanceState);
        initView();
        loadData();
        // The refresh handler is attached after the first page has been requested.
        initRefresh();
    }

    private void initRefresh() {
        // PtrDefaultHandler2 supports both pull-down refresh and pull-up load-more, and each
        // action waits one second before acting.
        pcfContent.setPtrHandler(new PtrDefaultHandler2(pcfContent) {
            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                // refreshComplete runs before the request, and the page is incremented first. For
                // example, after page 1, a pull-up requests page 2, and its rows are appended
                // below the existing ones.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pcfContent.refreshComplete();
                        page++;
                        loadData();
                    }
                }, 1000);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Rows are cleared before page 1 is re-requested, so the reply replaces the list
                // instead of duplicating it.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        llContent.removeAllViews();
                        page = 1;
                        loadData();
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    private void loadData() {
        postV2("type=withDrawCashLogList" +
                "&token=" + Global.token +
                "&page=" + page, "v2/Index/controller/PioneerGift", handler);
    }

    /**
     * On what 1, one inflated row is appended per record. Each field is set only when its key is
     * present, and a record without id gets no click action.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    List<Map<String, Object>> list = JsonUtil.GetMapList(msg.obj.toString());
                    for (int i = 0; i < list.size(); i++) {
                        final Map<String, Object> map = list.get(i);
                        View itemView = View.inflate(CashListActivity.this, R.layout.layout_cash_list_item, null);
                        TextView tvMoney = (TextView) itemView.findViewById(R.id.cashItem_tvMoney);
                        TextView tvTime = (TextView) itemView.findViewById(R.id.cashItem_tvTime);
                        TextView tvState = (TextView) itemView.findViewById(R.id.cashItem_tvState);
                        if (map.containsKey("time")) {
                            tvTime.setText(map.get("time").toString());
                        }
                        if (map.containsKey("withdrawcash")) {
                            tvMoney.setText("¥" + map.get("withdrawcash").toString());
                        }
                        if (map.containsKey("stmt")) {
                            tvState.setText(map.get("stmt").toString());
                        }
                        // is_check 为 -1 时状态标红
                        if (map.containsKey("is_check")) {
                            if (map.get("is_check").toString().equals("-1")) {
                                tvState.setBackgroundResource(R.drawable.shape_r100_1stf62d2d);
                                tvState.setTextColor(Color.parseColor("#f62d2d"));
                            }
                        }
                        if (map.containsKey("id")) {
                            // The id is kept as the row's tag, and the click listener reads it
                            // back when opening the detail screen.
                            itemView.setTag(map.get("id").toString());
                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent();
                                    intent.setClass(CashListActivity.this, CashDetailActivity.class)
                                            .putExtra("cash_id", itemView.getTag().toString());
                                    startActivity(intent);
                                }
                            });
                        }
                        llContent.addView(itemView);
                    }
                    break;
                case 2:
                    // For example, if page 3 fails, the counter goes back to 2, so the next
                    // pull-up requests 3 again. The counter is never taken below 1.
                    if (page > 1) {
                        page--;
                    }
                    switch (msg.obj.toString()) {
                        case "40001":
                            Toast.makeText(CashListActivity.this, "参数错误", Toast.LENGTH_SHORT).show();
                            break;
                        case "40000":
                            Toast.makeText(CashListActivity.this, "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                            DataUtil.clearData(CashListActivity.this);
                            break;
                        default:
                            Toast.makeText(CashListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
            }
        }
    };
}
