/*
 * Shows the user's collected stores as a paged list, inflating one row view per store into a
 * vertical layout, with pull-down to reload and pull-up to fetch the next page. Every fetch goes
 * through loadData, which posts the current page number and hands the reply to handler. On success
 * that handler turns the payload into rows; on failure it steps page back. A row's delete button
 * asks for confirmation and posts a removal request. On success it sends the reload broadcast,
 * which this fragment's own receiver answers by clearing the list and fetching page 1 again. The
 * page field is shared by all these paths.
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

import com.valtavex.user.BaseClick;
import com.valtavex.user.Global;
import com.valtavex.user.R;
import com.valtavex.user.SellerIndexActivity;
import com.valtavex.user.ServiceIndexActivity;
import com.valtavex.user.callbacks.Callback;
import com.valtavex.user.dialog.ConfirmDialog;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.List;
import java.util.Map;

public class StoreFavFragment extends BaseFragment {
    private View root;
    private PtrClassicFrameLayout pcfContent;
    /**
     * Page number sent with each request. It starts at 1, rises on pull-up, falls back by one when
     * a later page fails, and is reset to 1 by refresh and by the reload broadcast.
     */
    private int page = 1;
    /**
     * Answers the fav_fragment_reload broadcast, which delHandler sends after a successful delete,
     * by dropping every row and reloading from page 1.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            llContent.removeAllViews();
            page = 1;
            loadData();
        }
    };

    private LinearLayout llContent;

    private void initView(View root) {
        llContent = root.findViewById(R.id.storeFav_llContent);
        llContent.removeAllViews();
        pcfContent = root.findViewById(R.id.storeFav_pcfContent);
        // The first page request is posted before init attaches the pull handlers, so the list
        // starts loading as soon as the view is built.
        loadData();
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across view recreations so the rows and page survive. On reuse
        // it is detached from its old parent first, because a view that already has a parent can't
        // be added to another one.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_store_fav, container, false);
            initView(root);
            // Registered only on first inflation, so repeated onCreateView calls don't register
            // the receiver more than once.
            getActivity().registerReceiver(broadcastReceiver, new IntentFilter("fav_fragment_reload"));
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
        // The catch swallows any failure here, such as unregistering a receiver that was never
        // registered or calling this when the activity is already gone.
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {
        }
    }

    private void init() {
        // PtrDefaultHandler2 handles both directions: pulling down calls onRefreshBegin and
        // pulling up calls onLoadMoreBegin.
        pcfContent.setPtrHandler(new PtrDefaultHandler2(pcfContent) {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View footer) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, footer);
            }

            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                // Both gestures wait 1000 ms before acting. The getActivity check skips the work
                // if the fragment was detached during that delay.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        pcfContent.refreshComplete();
                        // Page advances before loading, and the next page adds to the shown
                        // items.
                        page++;
                        loadData();
                    }
                }, 1000);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) return;
                        if (llContent != null)
                            llContent.removeAllViews();
                        // Page is reset before loadData so the request asks for the first page and
                        // the handler treats the reply as a fresh list.
                        page = 1;
                        pcfContent.refreshComplete();
                        loadData();
                    }
                }, 1000);
            }
        });
    }

    private void loadData() {
        // The body is form-encoded with the token, the storecollect type and the page. The reply
        // reaches handler as what 1 with JSON text, or as what 2 with an error message.
        post("token=" + Global.token + "&type=storecollect&page=" + page, handler);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null) return;
            switch (msg.what) {
                case 1:
                    // Each array entry becomes a map of one store's fields. Every field below is
                    // optional and is only applied when its key exists.
                    List<Map<String, Object>> list = JsonUtil.GetMapList(msg.obj.toString());
                    // A first page replaces the whole list, and an empty one leaves it blank. Later
                    // pages add to it.
                    if (page == 1) llContent.removeAllViews();
                    if (list.size() > 0) {
                        for (final Map<String, Object> item : list) {
                            View itemView = View.inflate(getContext(), R.layout.activity_fav_item, null);
                            TextView tvTitle = itemView.findViewById(R.id.favItem_tvTitle);
                            ImageView imgLogo = itemView.findViewById(R.id.favItem_imgLogo);
                            TextView tvOneCost = itemView.findViewById(R.id.favItem_tvOneCost);
                            TextView tvShopKey = itemView.findViewById(R.id.favItem_tvShopKey2Area);
                            Button btnDel = itemView.findViewById(R.id.favItem_btnDel);
                            LinearLayout llStar = itemView.findViewById(R.id.favItem_llStar);
                            // Clears any children the star row's layout already holds before the
                            // five stars are added.
                            llStar.removeAllViews();

                            // Tapping and deleting are wired only when both the store id and its
                            // type are present. The id is stored as the row's tag and read back on
                            // tap.
                            if (item.containsKey("ru_id") && item.containsKey("seller_type")) {
                                itemView.setTag(item.get("ru_id").toString());
                                btnDel.setOnClickListener(new DeleteFavClick(itemView.getTag().toString()));
                                itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent();
                                        // seller_type 0 opens the seller page with sellerId, 1
                                        // opens the service page with shopId, and any other value
                                        // shows a toast naming it.
                                        switch (item.get("seller_type").toString()) {
                                            case "0":
                                                intent.setClass(getContext(), SellerIndexActivity.class).putExtra("sellerId", v.getTag().toString());
                                                startActivity(intent);
                                                break;
                                            case "1":
                                                intent.setClass(getContext(), ServiceIndexActivity.class).putExtra("shopId", v.getTag().toString());
                                                startActivity(intent);
                                                break;
                                            default:
                                                Toast.makeText(getContext(), "未知类型:" + item.get("seller_type").toString(), Toast.LENGTH_SHORT).show();
                                                break;
                                        }
                                    }
                                });
                            }

                            if (item.containsKey("shop_name")) {
                                tvTitle.setText(item.get("shop_name").toString());
                            }
                            if (item.containsKey("logo_thumb")) {
                                Picasso
                                        .get()
                                        .load(ImageUtil.initUrl(item.get("logo_thumb").toString()))
                                        .fit()
                                        .centerCrop()
                                        .config(Bitmap.Config.RGB_565)
                                        .placeholder(R.drawable.default_150)
                                        .into(imgLogo);
                            }
                            if (item.containsKey("shop_keyword")) {
                                tvShopKey.setText(item.get("shop_keyword").toString());
                            }
                            if (item.containsKey("region_name")) {
                                // Appends the region after the keyword with a separator. Without a
                                // keyword, the text starts from whatever the layout held.
                                tvShopKey.setText(tvShopKey.getText().toString() + " | " + item.get("region_name").toString());
                            }

                            // A missing rank counts as 0, giving five empty stars. A rank that
                            // isn't numeric makes parseDouble throw.
                            Double rank = item.containsKey("rank") ? Double.valueOf(Double.parseDouble(item.get("rank").toString())) : 0.0D;
                            for (int i = 0; i < 5; i++) {
                                View starItem = View.inflate(getContext(), R.layout.activity_star_item, null);
                                ImageView imgStar = starItem.findViewById(R.id.starItem_imgStar);
                                // Star i is filled when i < rank. For rank 3.5, stars 0 to 3 are
                                // filled and star 4 is empty, so fractions round up.
                                imgStar.setImageResource(i < rank.doubleValue() ? R.drawable.comment_icon_star1 : R.drawable.comment_icon_star0);
                                llStar.addView(starItem);
                            }

                            if (item.containsKey("oneCost")) {
                                tvOneCost.setText("人均¥" + item.get("oneCost").toString());
                            }
                            llContent.addView(itemView);
                        }
                    }
                    break;
                case 2:
                    // Undoes the page step taken by pull-up so the next pull-up retries the failed
                    // page. Page 1 is never lowered.
                    if (page > 1) {
                        page--;
                    }
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Holds one row's store id in val, a field from BaseClick, and asks for confirmation before
     * posting the delete request for it.
     */
    private class DeleteFavClick extends BaseClick implements View.OnClickListener {
        public DeleteFavClick(final String val) {
            this.val = val;
        }

        @Override
        public void onClick(View v) {
            ConfirmDialog dialog = new ConfirmDialog(getContext(), new Callback() {
                @Override
                public void callbackOk() {
                    post("token=" + Global.token + "&type=delstorecollect&ru_id=" + val, delHandler);
                }

                @Override
                public void callbackCancel() {

                }
            });
            dialog.setContext("确定要删除?");
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Handles the reply to the delete request. Success shows the server's text and broadcasts the
     * reload action, so the list is rebuilt from page 1; failure only shows the text.
     */
    Handler delHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null) return;
            switch (msg.what) {
                case 1:
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    getActivity().sendBroadcast(new Intent("fav_fragment_reload"));
                    break;
                case 2:
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
}
