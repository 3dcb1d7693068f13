/*
 * Shows the logged-in user's favourite goods as a pull-to-refresh list loaded one page per
 * request. onCreateView inflates the layout once. With a token it loads page 1 and sets up the
 * pull handlers; without one it opens the mobile login screen and finishes the host. handler
 * appends one row per returned item, pull-down clears the list and starts again at page 1, pull-up
 * asks for the next page, and a failed load steps page back. A confirmed delete or a
 * fav_fragment_reload broadcast also clears the list and reloads from page 1.
 */
package com.valtavex.user.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.BaseClick;
import com.valtavex.user.Global;
import com.valtavex.user.LoginByMobileActivity;
import com.valtavex.user.R;
import com.valtavex.user.callbacks.Callback;
import com.valtavex.user.dialog.ConfirmDialog;
import com.valtavex.user.goods.TuanGoodDetailActivity;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.RoundBackgroundColorSpan;
import com.valtavex.user.util.UnitUtil;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.List;
import java.util.Map;

public class GoodFavFragment extends BaseFragment {
    private View root;
    private LinearLayout llContent;
    /**
     * Hides BaseFragment's page, and all paging in this class uses this field. It starts at 1 and
     * grows by one on each pull-up.
     */
    private int page = 1;
    private PtrClassicFrameLayout pcfContent;

    /**
     * Called once, right after root is inflated; it decides between loading the list and sending
     * the user to login.
     */
    private void initView(View parent) {
        llContent = (LinearLayout) parent.findViewById(R.id.goodFav_llContent);
        pcfContent = (PtrClassicFrameLayout) parent.findViewById(R.id.goodFav_pcfContent);
        // 刷新前,先清空已有数据
        llContent.removeAllViews();
        // An empty token means the user is not logged in. Global.token must not be null, since
        // equals is called on it.
        if (!Global.token.equals("")) {
            loadData();
            init();
        } else {
            if (getActivity() != null) {
                Toast.makeText(getActivity(), "您还没有登录!", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setClass(getActivity(), LoginByMobileActivity.class);
                startActivity(intent);
                // The host activity is finished after the login screen is started.
                getActivity().finish();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflation and receiver registration happen once per instance, since root survives view
        // recreation; onDestroy unregisters the receiver.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_good_fav, container, false);
            initView(root);
            getActivity().registerReceiver(broadcastReceiver,new IntentFilter("fav_fragment_reload"));
        } else {
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
        }
        return root;
    }

    /**
     * A reload broadcast clears the rows, resets page to 1 and loads again.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 刷新前,先清空已有数据
            if (llContent != null) {
                llContent.removeAllViews();
            }
            page = 1;
            loadData();
        }
    };

    /**
     * Handles list replies. On success each item is appended below the rows already shown, so
     * pages build up in order.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 1: {
                    List<Map<String, Object>> list = JsonUtil.GetMapList(msg
                            .obj.toString());
                    // An empty page adds nothing and leaves page at its increased value.
                    if (list.size() > 0) {
                        for (Map map : list) {
                            View v = View.inflate(getContext(), R.layout.activity_fav_good_item, null);
                            ImageView imgGood = (ImageView) v.findViewById(R.id.favGoodItem_imgGood);
                            TextView tvTitle = (TextView) v.findViewById(R.id.favGoodItem_tvTitle);
                            TextView tvPrice = (TextView) v.findViewById(R.id.favGoodItem_tvPrice);
                            Button btnDel = (Button) v.findViewById(R.id.favGoodItem_btnDel);
                            TextView tvGroupPrice = (TextView) v.findViewById(R.id.favGoodItem_tvGroupPrice);
                            TextView tvTime = (TextView) v.findViewById(R.id.favGoodItem_tvTime);
                            TextView tvPin = (TextView) v.findViewById(R.id.favGoodItem_tvPin);
                            // tvPin is shown only when group_status is 1; if the key is missing,
                            // the layout's own visibility stays.
                            if (map.containsKey("group_status")) {
                                if (map.get("group_status").toString().equals("1")) {
                                    tvPin.setVisibility(View.VISIBLE);
                                } else {
                                    tvPin.setVisibility(View.GONE);
                                }
                            }

                            if (map.containsKey("goods_name")) {
                                // Official-platform items get a rounded red badge over the first 6
                                // characters, which hold the padded label placed before the name.
                                if (map.containsKey("is_official_platform") && map.get("is_official_platform").toString().equals("1")) {
                                    Spannable spn = new SpannableString("  自营   " + map.get("goods_name").toString());
                                    spn.setSpan(
                                            new RoundBackgroundColorSpan(Color
                                                    .parseColor("#ff0000"), Color
                                                    .parseColor("#FFFFFF"), UnitUtil.sp2px(getContext(), 8.0F)), 0,
                                            6,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    tvTitle.setText(spn);
                                } else {
                                    tvTitle.setText(map.get("goods_name").toString());
                                }
                            }
                            if (map.containsKey("shop_price")) {
                                tvPrice.setText("¥" + map.get("shop_price").toString());
                            }
                            // The group price is set only when group_buying is present and
                            // group_status is the String 1.
                            if (map.containsKey("group_buying") && map.containsKey("group_status") && map.get("group_status").equals("1")) {
                                tvGroupPrice.setText("拼团价:" + map.get("group_buying").toString());
                            }
                            if (map.containsKey("add_time")) {
                                tvTime.setText(map.get("add_time").toString());
                            }
                            // Without goods_id the row has neither a detail link nor a delete
                            // listener.
                            if (map.containsKey("goods_id")) {
                                final String goodsId = map.get("goods_id").toString();
                                v.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent();
                                        intent.setClass(getContext(), TuanGoodDetailActivity.class)
                                                .putExtra("goods_id", goodsId);
                                        startActivity(intent);
                                    }
                                });
                                // The delete button gets its own listener, separate from the row
                                // tap that opens the detail screen.
                                btnDel.setOnClickListener(new DeleteFavClick(goodsId));
                            }
                            if (map.containsKey("goods_thumb")) {
                                // RGB_565 uses two bytes per pixel, half of ARGB_8888.
                                Picasso
                                        .get()
                                        .load(ImageUtil.initUrl(map.get("goods_thumb").toString()))
                                        .fit()
                                        .centerCrop()
                                        .config(Bitmap.Config.RGB_565)
                                        .placeholder(R.drawable.default_150)
                                        .into(imgGood);
                            }
                            llContent.addView(v);
                        }
                    }
                }
                break;
                // Undoes the page++ from a failed pull-up so that the next pull asks for the same
                // page again; page never drops below 1.
                case 2: {
                    if (page > 1) {
                        page--;
                    }
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                }
                break;
            }

        }
    };

    private void init() {
        // PtrDefaultHandler2 handles both pull-down refresh and pull-up load-more.
        pcfContent.setPtrHandler(new PtrDefaultHandler2(pcfContent) {
            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                // Runs after a 1000 ms delay and does nothing if the fragment has detached by
                // then. refreshComplete closes the indicator before the request is sent, not when
                // the reply comes back.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        pcfContent.refreshComplete();
                        page++;
                        loadData();
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-down refresh starts only when the content is scrolled to the top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        // Refresh clears the rows and resets paging before it reloads.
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

    private void loadData() {
        // Sends the token, goods type 1 and the current page as one query string, and the reply
        // goes to handler.
        String initparams = "token=" + Global.token + "&type=collectgoodslist" + "&goodstype=1" + "&page=" + page;
        post(initparams, handler);
    }

    /**
     * Keeps the goods id in val, a field inherited from BaseClick.
     */
    private class DeleteFavClick extends BaseClick implements View.OnClickListener {

        public DeleteFavClick(String val) {
            this.val = val;
        }

        @Override
        public void onClick(View view) {
            // Nothing is sent unless the user confirms, and cancel does nothing.
            ConfirmDialog confirmDialog = new ConfirmDialog(getContext(), new Callback() {
                @Override
                public void callbackOk() {
                    // The delete request names the goods by id, and its reply goes to delHandler.
                    String initparams = "token=" + Global.token + "&type=delgoodsCollection" + "&goods_id=" + val;
                    post(initparams, delHandler);
                }

                @Override
                public void callbackCancel() {

                }
            });
            confirmDialog.setContext("确定要删除?");
            confirmDialog.setCancelable(false);
            confirmDialog.show();
        }
    }

    Handler delHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 1: {
                    // After a successful delete the list is rebuilt from page 1, so only the first
                    // page is shown, even if more pages were loaded before.
                    llContent.removeAllViews();
                    page = 1;
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    loadData();
                }
                break;
                case 2: {
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is registered only when onCreateView inflated the root. Any exception from
        // unregistering, such as when it was never registered or the activity is gone, is ignored.
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {

        }
    }
}
