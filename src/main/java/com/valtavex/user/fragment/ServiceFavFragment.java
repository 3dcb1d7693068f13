/*
 * Lists the user's favourited service goods as rows added to a LinearLayout, with pull-down
 * refresh, pull-up paging and a delete button on every row. An empty global token opens the login
 * screen and finishes the host activity; any other token leads to a request for the first page
 * through the base class's post. The handler inflates one row for each returned item and clears
 * the rows only for a non-empty first page. A fav_fragment_reload broadcast, a successful delete
 * and a pull-down refresh each reset page to 1 and reload, so they share the page counter and row
 * container with load more.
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
import com.valtavex.user.LoginActivity;
import com.valtavex.user.R;
import com.valtavex.user.ServiceDetailActivity;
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

/*服务类商品收藏listFragment*/
public class ServiceFavFragment extends BaseFragment {

    /**
     * Inflated once and kept, so the rows already added survive when onCreateView is called again.
     */
    private View root;
    private PtrClassicFrameLayout pcfContent;
    private LinearLayout llContent;
    /**
     * Registered in onCreateView for the fav_fragment_reload action and removed in onDestroy. On
     * each broadcast it empties the rows and reloads from page 1.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            llContent.removeAllViews();
            page = 1;
            loadData();
        }
    };

    /**
     * Main-thread reply for list requests: what 1 carries the JSON array of favourites, what 2 a
     * message that is only toasted, with page left unchanged.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(getActivity() == null){
                return;
            }

            switch (msg.what) {
                case 2:
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    List<Map<String, Object>> list = JsonUtil.GetMapList(msg.obj.toString());

                    // An empty page returns before anything is cleared, so the rows already shown
                    // stay. A non-empty first page clears the rows, and later pages are appended
                    // after the rows already shown.
                    if (list.size() <= 0) {
                        return;
                    } else if (page == 1) {
                        //删除无数据界面
                        llContent.removeAllViews();
                    }

                    for (Map map : list) {
                        // A new row is inflated for each item with no parent. Rows are never
                        // recycled, so every loaded page stays inside llContent.
                        View view = View.inflate(getContext(), R.layout.activity_fav_good_item, null);
                        ImageView imgGood = (ImageView) view.findViewById(R.id.favGoodItem_imgGood);
                        TextView tvTitle = (TextView) view.findViewById(R.id.favGoodItem_tvTitle);
                        TextView tvPrice = (TextView) view.findViewById(R.id.favGoodItem_tvPrice);
                        Button btnDel = (Button)view.findViewById(R.id.favGoodItem_btnDel);
                        TextView tvGroupPrice=(TextView)view.findViewById(R.id.favGoodItem_tvGroupPrice);
                        TextView tvTime=(TextView)view.findViewById(R.id.favGoodItem_tvTime);
                        TextView tvPin=(TextView)view.findViewById(R.id.favGoodItem_tvPin);

                        if (map.containsKey("goods_name")) {
                            tvTitle.setText(map.get("goods_name").toString());
                        }
                        if (map.containsKey("shop_price")) {
                            tvPrice.setText("¥"+map.get("shop_price").toString());
                        }
                        // The group price and pin label are set only when both keys exist. Without
                        // them the visibility defined in the layout applies.
                        if(map.containsKey("group_buying") && map.containsKey("group_status")){
                            if(map.get("group_status").toString().equals("1")){
                                tvGroupPrice.setText("拼团价:"+map.get("group_buying").toString());
                                tvGroupPrice.setVisibility(View.VISIBLE);
                                tvPin.setVisibility(View.VISIBLE);
                            }
                            else {
                                tvGroupPrice.setVisibility(View.GONE);
                                tvPin.setVisibility(View.GONE);
                            }
                        }
                        if (map.containsKey("add_time")) {
                            tvTime.setText(map.get("add_time").toString());
                        }

                        // The row click and the delete button both need goods_id. Without it the
                        // row is still shown but neither listener is set.
                        if (map.containsKey("goods_id")) {
                            final String goodsId = map.get("goods_id").toString();
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent();
                                    intent.setClass(getContext(), ServiceDetailActivity.class)
                                            .putExtra("goods_id", goodsId);
                                    startActivity(intent);
                                }
                            });

                            //删除收藏项事件处理程序
                            btnDel.setOnClickListener(new DeleteFavClick(goodsId));
                        }

                        // The row image uses goods_thumb with the same Picasso settings as the
                        // seller grid: fit, centre crop, RGB_565 and the default_150 placeholder.
                        if (map.containsKey("goods_thumb")) {
                            final String imgurl = map.get("goods_thumb").toString();
                            Picasso.get()
                                    .load(ImageUtil.initUrl(imgurl))//服务器图片地址
                                    .fit()
                                    .centerCrop()
                                    .config(Bitmap.Config.RGB_565)//制定色彩模式
                                    .placeholder(R.drawable.default_150)
                                    .into(imgGood);
                        }

                        llContent.addView(view);
                    }

                    break;
                default:

                    break;
            }
        }
    };

    /**
     * Empties any rows in the layout, then checks the login token. An empty token, while an
     * activity is attached, opens LoginActivity and finishes the host. Otherwise the first load is
     * sent. init runs in both cases.
     */
    private void initView(View view){
        llContent = (LinearLayout) view.findViewById(R.id.serviceFav_llContent);
        pcfContent = (PtrClassicFrameLayout) view.findViewById(R.id.storeFav_pcfContent);

        llContent.removeAllViews();

        if (Global.token.equals("") && getActivity() != null) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), LoginActivity.class);
            startActivity(intent);
            getActivity().finish();
        } else {
            loadData();
        }

        init();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_service_fav, container, false);
            initView(root);
            // Registered only on the first call, matching the single unregister in onDestroy.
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

        // Any exception from unregistering is swallowed, for example when getActivity returns null
        // during destruction.
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Exception ex) {
        }
    }

    private void init() {
        // Pull-down refresh is allowed only when the content is at its top. Both directions wait
        // 1000 ms before acting.
        pcfContent.setPtrHandler(new PtrDefaultHandler2(pcfContent) {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onLoadMoreBegin(PtrFrameLayout ptrFrameLayout) {
                // After the delay the footer animation ends and the next page is requested. Its
                // rows are appended to the rows already shown.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() == null){
                            return;
                        }

                        pcfContent.refreshComplete();
                        ++page;
                        loadData();
                    }
                }, 1000);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
                // After the delay the rows are removed, page returns to 1 and the first page is
                // requested. refreshComplete runs before the reply arrives.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() == null){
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

    /**
     * Sends the token, the list type, the current page and goodstype 4. Replies go to handler.
     */
    private void loadData() {
        String param = "";
        param += "token=" + Global.token;//用户token
        param += "&type=collectgoodslist";//收藏商品列表
        param += "&page=" + page;//页码
        param += "&goodstype=" + 4;//服务类收藏类型为4

        super.post(param, handler);
    }

    /**
     * Keeps the goods id in the val field it inherits from BaseClick, and asks for confirmation
     * before sending the delete.
     */
    private class DeleteFavClick extends BaseClick implements View.OnClickListener {
        public DeleteFavClick(String val) {
            this.val = val;
        }

        @Override
        public void onClick(View view) {

            // Only callbackOk sends delgoodsCollection; cancelling sends nothing.
            // ServiceFavFragment.super is needed because plain super here would refer to
            // BaseClick.
            ConfirmDialog dialog = new ConfirmDialog(getContext(), new Callback() {
                @Override
                public void callbackOk() {
                    String param = "";
                    param += "token=" + Global.token;
                    param += "&type=delgoodsCollection";
                    param += "&goods_id=" + val;
                    ServiceFavFragment.super.post(param, delHandler);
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
     * Handles delete replies. On success the list restarts: page goes to 1, the rows are removed,
     * the server message is toasted and the first page is loaded again. On failure only the
     * message is shown, and the rows stay as they were.
     */
    Handler delHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(getActivity() == null){
                return;
            }

            switch (msg.what) {
                case 1:
                    page = 1;
                    llContent.removeAllViews();
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    loadData();
                    break;
                case 2:
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                default:
                    break;
            }
        }
    };
}
