/*
 * Shows the grid of bargain goods and starts a bargain when an item is tapped. onCreateView
 * inflates the layout once, wires the grid and posts a getAllBargainGoods request whose reply
 * reaches handler. handler turns the goods array into BargainListItem rows and copies the
 * bargain_exist JSON onto the hosting BargainListActivity. onItemClick reads that same activity
 * field: a goods id already in it opens BargainAlreadyExistDialog. Otherwise the id is stored in
 * the activity's goodsid, and either chooseAddress runs or BargainBuyAttrDialog opens. Both paths
 * cast getActivity() to BargainListActivity, so this fragment only works inside that activity.
 */
package com.valtavex.user.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.valtavex.user.BargainListActivity;
import com.valtavex.user.Global;
import com.valtavex.user.LoginActivity;
import com.valtavex.user.R;
import com.valtavex.user.adapter.BargainListAdapter;
import com.valtavex.user.dialog.BargainAlreadyExistDialog;
import com.valtavex.user.dialog.BargainBuyAttrDialog;
import com.valtavex.user.itembean.BargainListItem;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.UnitUtil;
import com.valtavex.user.view.MyGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BargainListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Cached inflated view, kept across onCreateView calls so setup and loading happen once per
     * fragment instance.
     */
    private View root;
    private BargainListAdapter blAdapter;
    /**
     * Accumulates every valid goods entry from success replies and backs each adapter built in
     * handler.
     */
    private List<BargainListItem> listBargainListItem = new ArrayList<>();
    /**
     * Page number sent with the goods request.
     */
    private int page = 1;

    private BargainBuyAttrDialog abDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first inflation runs initView, initListener and loadData; later calls return
        // the same tree with its loaded items.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_bargain_goodslist, container, false);
            initView(root);
            initListener();
            loadData();
        } else {
            // A View can have only one parent, so a root still attached to the previous container
            // is detached before it is returned.
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
        }
        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View v, int arg2, long arg3) {
        // bargain_exist is the JSON array string that handler copied from a reply onto the
        // activity; each of its entries is checked against the tapped goods.
        List<Map<String, Object>> ListBargainExist = JsonUtil.GetMapList(((BargainListActivity) getActivity()).bargain_exist);
        for (int i = 0; i < ListBargainExist.size(); i++) {
            Map<String, Object> map = ListBargainExist.get(i);
            // Entries lacking goods_id or bargain_id are skipped. The tapped id is the ssid of the
            // ViewHolder found in the row's tag, compared as a string, and the first match wins.
            if (map.containsKey("goods_id") && map.containsKey("bargain_id") && map.get("goods_id").toString().equals(((BargainListAdapter.ViewHolder) v.getTag()).ssid)) {
                Dialog dialog = new BargainAlreadyExistDialog(getActivity(), map.get("bargain_id").toString());
                dialog.getWindow().setGravity(Gravity.CENTER);
                Window dialogWindow = dialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                // The existing-bargain dialog is centred and set to the display width minus 25 dp.
                lp.width = dialogWindow.getWindowManager().getDefaultDisplay().getWidth() - UnitUtil.dp2px(getActivity(), 25.0f);
                dialog.getWindow().setAttributes(lp);
                dialog.show();
                // Returning here skips both the goodsid assignment and the purchase flow, so a
                // goods item that already has a bargain never starts a new one from this screen.
                return;
            }
        }
        ((BargainListActivity) getActivity()).goodsid = ((BargainListAdapter.ViewHolder) v.getTag()).ssid;
        // An attr string shorter than 10 characters skips attribute selection and goes straight to
        // chooseAddress; anything longer opens BargainBuyAttrDialog with the item's attr JSON and
        // image.
        if (((BargainListAdapter.ViewHolder) v.getTag()).attrjson.length() < 10) {
            ((BargainListActivity) getActivity()).chooseAddress();
        } else {
            abDialog = new BargainBuyAttrDialog(getActivity(), ((BargainListAdapter.ViewHolder) v.getTag()).attrjson, ((BargainListAdapter.ViewHolder) v.getTag()).imgurl);
            abDialog.getWindow().setGravity(Gravity.BOTTOM);
            Window dialogWindow = abDialog.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // The attribute dialog is anchored to the bottom and spans the full display width.
            lp.width = dialogWindow.getWindowManager().getDefaultDisplay().getWidth();
            abDialog.getWindow().setAttributes(lp);
            abDialog.show();
        }
    }

    /**
     * Handles replies to requests posted with it: what 1 carries the success body as JSON text,
     * and what 2 carries a message shown as a toast.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Replies can arrive after the screen is gone; a missing or finishing activity means
            // there is nothing to update.
            if (getActivity() == null || getActivity().isFinishing())
                return;

            // A body equal to "Param error!" is handled before msg.what is checked: the global
            // token is cleared and LoginActivity replaces this screen.
            if (msg.obj.toString().equals("Param error!")) {
                Global.token = "";
                Intent intent = new Intent();
                intent.setClass(getActivity(), LoginActivity.class);
                startActivity(intent);
                getActivity().finish();
                return;
            }

            switch (msg.what) {
                case 1:
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());

                    // An empty bargain_exist value leaves the activity's previous value in place.
                    if (map.containsKey("bargain_exist") && !map.get("bargain_exist").toString().equals("")) {
                        ((BargainListActivity) getActivity()).bargain_exist = map.get("bargain_exist").toString();
                    }
                    if (map.containsKey("goods")) {
                        List<Map<String, Object>> ListGoods = JsonUtil.GetMapList(map.get("goods").toString());

                        for (int i = 0; i < ListGoods.size(); i++) {
                            Map<String, Object> mapd = ListGoods.get(i);
                            // Goods missing any of the six keys are dropped rather than shown with
                            // blanks.
                            if (mapd.containsKey("goods_img")
                                    && mapd.containsKey("goods_name")
                                    && mapd.containsKey("bargain_price")
                                    && mapd.containsKey("bargain_success_times")
                                    && mapd.containsKey("attr")
                                    && mapd.containsKey("goods_id")) {
                                BargainListItem blItem = new BargainListItem(mapd.get("goods_img").toString(),
                                        mapd.get("goods_name").toString(), mapd.get("bargain_price").toString(),
                                        mapd.get("bargain_success_times").toString(), mapd.get("attr").toString(),
                                        mapd.get("goods_id").toString());
                                listBargainListItem.add(blItem);
                            }
                        }
                        // Each success reply builds a new adapter over the whole accumulated list
                        // and installs it on the grid.
                        blAdapter = new BargainListAdapter(getActivity(), listBargainListItem);
                        blAdapter.notifyDataSetChanged();
                        gvGoods.setAdapter(blAdapter);
                    }
                    break;

                case 2:
                    Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void initListener() {
        // This needs gvGoods, so initView must run first, as onCreateView ensures.
        gvGoods.setOnItemClickListener(this);
    }

    private MyGridView gvGoods;

    private void initView(View v) {
        gvGoods = (MyGridView) v.findViewById(R.id.bargainList_gvGoods);
    }

    private void loadData() {
        // The parameters form a query-style string. The token is read from Global when the request
        // is sent, and the reply is delivered to handler.
        String params = "type=getAllBargainGoods" +
                "&token=" + Global.token +
                "&page=" + page +
                "&clientType=NH5" +
                "&userID=";
        post(params, handler);
    }
}
