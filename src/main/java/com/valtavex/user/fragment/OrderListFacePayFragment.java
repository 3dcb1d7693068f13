/*
 * Shows the user's face-to-face payment orders as a paged list with infinite scroll and
 * pull-to-refresh. loadData posts a page request to the OrderManage v2 endpoint, and the handler
 * appends one row per order. The handler also decides from the row count whether more pages exist
 * and updates the footer tip. Scrolling near the bottom raises page and loads again, guarded by
 * isAbleLoadingMore so scrolling starts no new request while one is pending. A failed request
 * restores the flag and the page number, and pull-to-refresh clears the rows and restarts from
 * page 1.
 */
package com.valtavex.user.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.Global;
import com.valtavex.user.R;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.TimeUtil;
import com.valtavex.user.view.ObservableScrollView;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;
import java.util.Map;

public class OrderListFacePayFragment extends BaseFragment {
    private int screenHeight;
    private View root;
    private ObservableScrollView svMain;
    private PtrClassicFrameLayout pcfContent;
    private LinearLayout llContent;
    private TextView tvLoadTips;
    /**
     * Page to request next. It starts at 1, is raised before each scroll-triggered load and is
     * lowered again if that load fails.
     */
    private int page = 1;
    /**
     * False while a request is pending or after a short page; scroll events load more only while
     * it is true.
     */
    private boolean isAbleLoadingMore = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_order_list_face_pay, container, false);
            // Full display height in pixels, used by the scroll threshold below.
            screenHeight = getActivity().getWindowManager().getDefaultDisplay().getHeight();
            // intiView runs first because initListener and initRefresh use the views it looks up.
            intiView();
            initListener();
            loadData();
            initRefresh();
        } else {
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
        }
        return root;
    }

    private void intiView() {
        pcfContent = root.findViewById(R.id.facePayOrder_pcfContent);
        llContent = root.findViewById(R.id.facePayOrder_llContent);
        tvLoadTips = root.findViewById(R.id.facePayOrder_tvLoadTips);
        svMain = root.findViewById(R.id.facePayOrder_svMain);
        llContent.removeAllViews();
    }

    private void initListener() {
        svMain.setOnScollChangedListener(new ObservableScrollView.OnScollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                if (isAbleLoadingMore) {
                    int childHeight = scrollView.getChildAt(0).getHeight();
                    // load the next page when scrolled near the bottom
                    if (y > childHeight - screenHeight - 360) {
                        page++;
                        loadData();
                    }
                }
            }
        });
    }

    /**
     * The footer reads "pull up to load more" while more pages may exist and "no more content"
     * otherwise. It is updated only after a successful reply.
     */
    private void initLoadTips() {
        if (isAbleLoadingMore) {
            tvLoadTips.setText("上拉加载更多");
        } else {
            tvLoadTips.setText("没有更多内容了");
        }
    }

    private void loadData() {
        // Cleared before posting, so further scroll events cannot start a second request for the
        // same page.
        isAbleLoadingMore = false;
        String args = "type=getUsrFacePayOrderList&token=" + Global.token + "&page=" + page;
        postV2(args, "v2/Index/controller/OrderManage", handler);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    List<Map<String, Object>> dataList = JsonUtil.GetMapList(msg.obj.toString());
                    // A full page is taken as 20 rows. With 20 or more, loading stays on; with
                    // fewer, such as 7, the last page has been reached.
                    isAbleLoadingMore = dataList.size() >= 20;

                    for (int i = 0; i < dataList.size(); i++) {
                        Map<String, Object> d = dataList.get(i);
                        View v = View.inflate(getContext(), R.layout.layout_order_facepay_item, null);
                        TextView tvOrderNumber = v.findViewById(R.id.fpItem_tvOrderNumber);
                        TextView tvTime = v.findViewById(R.id.fpItem_tvTime);
                        ImageView imgLogo = v.findViewById(R.id.fpItem_imgShopLogo);
                        TextView tvShopName = v.findViewById(R.id.fpItem_tvShopName);
                        TextView tvMoney = v.findViewById(R.id.fpItem_tvMoney);
                        TextView tvState = v.findViewById(R.id.fpItem_tvPayState);

                        // pay_status "0" reads as unpaid, "2" as paid, and any other value gets
                        // the face-to-face payment label.
                        if (d.containsKey("pay_status")) {
                            if (d.get("pay_status").toString().equals("0")) {
                                tvState.setText("未支付");
                            } else if (d.get("pay_status").toString().equals("2")) {
                                tvState.setText("已支付");
                            } else {
                                tvState.setText("面对面支付");
                            }
                        }

                        if (d.containsKey("shop_name")) {
                            tvShopName.setText(d.get("shop_name").toString());
                        }

                        if (d.containsKey("order_sn")) {
                            tvOrderNumber.setText("订单号" + d.get("order_sn").toString());
                        }

                        if (d.containsKey("add_time")) {
                            tvTime.setText(TimeUtil.stampToDate(d.get("add_time").toString()));
                        }

                        if (d.containsKey("money_paid")) {
                            tvMoney.setText("¥" + d.get("money_paid").toString());
                        }

                        if (d.containsKey("shop_logo")) {
                            // The shop logo URL goes through ImageUtil.initUrl. The image is drawn
                            // circular, fitted and center-cropped to the view, with a placeholder
                            // shown until it loads.
                            Picasso.get()
                                    .load(ImageUtil.initUrl(d.get("shop_logo").toString()))
                                    .transform(new ImageCircleTransformUtil())
                                    .fit()
                                    .centerCrop()
                                    .placeholder(R.drawable.default_150_c)
                                    .into(imgLogo);
                        }
                        llContent.addView(v);
                    }

                    initLoadTips();
                    break;
                // On failure, loading is re-enabled and page is stepped back, so the next scroll
                // retries the same page; page never drops below 1.
                case 2:
                    isAbleLoadingMore = true;
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    if (page > 1) page--;
                    break;
            }
        }
    };

    private void initRefresh() {
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // The reset runs after one second and returns early if the fragment has left its
                // activity by then. Rows are cleared and page reset before loadData, so the reply
                // fills an empty list from page 1. The pull indicator closes before the request is
                // sent, not when the reply arrives.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        if (llContent != null) {
                            llContent.removeAllViews();
                        }
                        page = 1;
                        pcfContent.refreshComplete();
                        loadData();
                    }
                }, 1000);
            }
        });

    }
}
