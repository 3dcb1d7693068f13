/*
 * Runs the shopping cart screen: it loads the cart from the server, shows it grouped by shop in an
 * expandable list, and sends quantity edits, deletions and checkout requests. Every request goes
 * through the inherited post method with a form-style string built from Global.token. Each result
 * arrives on one of four handlers, which hide the progress indicator and treat what 1 as success
 * and what 2 as an error message to show as a toast. The adapter reports user actions back through
 * ShopCartListener, and datas holds the last loaded cart that deletion reads. A
 * ShopCartToOrderListener event on EventBus triggers a reload, and successful changes post
 * MineNotify.
 */
package com.valtavex.user.shopcarts;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.BaseActivity;
import com.valtavex.user.Global;
import com.valtavex.user.R;
import com.valtavex.user.UnionOrderAddActivity;
import com.valtavex.user.callbacks.Callback;
import com.valtavex.user.dialog.ConfirmDialog;
import com.valtavex.user.goods.TuanGoodDetailActivity;
import com.valtavex.user.mine.notify.MineNotify;
import com.valtavex.user.shopcarts.adapter.ShoppingCarAdapter;
import com.valtavex.user.shopcarts.interfaces.ShopCartListener;
import com.valtavex.user.shopcarts.listeners.ShopCartToOrderListener;
import com.valtavex.user.shopcarts.model.ShopCartDatasModel;
import com.valtavex.user.shopcarts.model.ShopCartGoodsBean;
import com.valtavex.user.util.JsonUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 购物车
 */

public class ShopCartActivity extends BaseActivity implements View.OnClickListener {

    ImageView                           imgViewBack;
    TextView                            tvTitlebarCenter;
    TextView                            tvTitlebarRight;
    ExpandableListView elvShoppingCar;
    ImageView ivSelectAll;
    LinearLayout llSelectAll;
    Button btnOrder;
    Button btnDelete;
    TextView tvTotalPrice;
    RelativeLayout rlTotalPrice;
    /**
     * Built once in initExpandableListView with the bottom-bar views, then filled again by
     * initExpandableListViewData after each load.
     */
    private ShoppingCarAdapter shoppingCarAdapter;

    /**
     * Holds the last cart list parsed by loadHandler, and is null when the response had no
     * getshoppingcart key. initDelete and the delete dialog read selection flags from it.
     */
    private List<ShopCartDatasModel> datas;
    RelativeLayout rl;
    ImageView ivNoContant;
    RelativeLayout rlNoContant;
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_cart);
        context = this;
        // Views must be bound before the adapter is built because the adapter takes them as
        // constructor arguments. The adapter must also exist before initData's response reaches
        // initExpandableListViewData.
        initView();
        initExpandableListView();
        initData();
        // The isRegistered check stops a second register on the default bus.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    Handler loadHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    // The response is parsed to a map first, then only the getshoppingcart entry
                    // is turned back into text and read by Gson as a list of shop groups.
                    Map<String, Object> ret = JsonUtil.Json2Map(msg.obj.toString());
                    if (ret.containsKey("getshoppingcart")) {
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<ShopCartDatasModel>>() {
                        }.getType();
                        datas = gson.fromJson(ret.get("getshoppingcart").toString(), listType);
                    } else {
                        datas = null;
                    }
                    // Called in both branches, so a missing or empty cart switches the screen to
                    // the empty view.
                    initExpandableListViewData(datas);
                    break;
                case 2:
                    Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };
    private Handler changeHandle = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    // A successful quantity change only posts MineNotify, and the cart is not
                    // reloaded here.
                    EventBus.getDefault().post(new MineNotify());
                    break;
                case 2:
                    Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };
    private Handler delHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    Toast.makeText(context, "删除成功", Toast.LENGTH_SHORT).show();
                    // Reloads the cart so the deleted rows disappear, then notifies other
                    // listeners.
                    initData();
                    EventBus.getDefault().post(new MineNotify());
                    break;
                case 2:
                    Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };
    private Handler submitHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:

                    Intent i = new Intent();
                    // The order screen receives the raw success response as data, with goods_type
                    // fixed to 1.
                    i.putExtra("data",msg.obj.toString());
                    i.putExtra("goods_type","1");
                    i.setClass(ShopCartActivity.this, UnionOrderAddActivity.class);
                    startActivity(i);
                    EventBus.getDefault().post(new MineNotify());
                    break;
                case 2:
                    Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;

            }
        }
    };

    private void initView() {

        tvTitlebarCenter = (TextView) findViewById(R.id.tv_titlebar_center);
        tvTitlebarRight = (TextView) findViewById(R.id.tv_titlebar_right);
        elvShoppingCar = (ExpandableListView) findViewById(R.id.elv_shopping_car);
        ivSelectAll = (ImageView) findViewById(R.id.iv_select_all);
        llSelectAll = (LinearLayout) findViewById(R.id.ll_select_all);
        btnOrder = (Button) findViewById(R.id.btn_order);
        btnDelete = (Button) findViewById(R.id.btn_delete);
        tvTotalPrice = (TextView) findViewById(R.id.tv_total_price);
        rlTotalPrice = (RelativeLayout) findViewById(R.id.rl_total_price);
        rl = (RelativeLayout) findViewById(R.id.rl);
        ivNoContant = (ImageView) findViewById(R.id.iv_no_contant);
        rlNoContant = (RelativeLayout) findViewById(R.id.rl_no_contant);
        imgViewBack = findViewById(R.id.title_imgBack);
        imgViewBack.setOnClickListener(this);
        tvTitlebarRight.setOnClickListener(this);
    }

    private void initExpandableListView() {
        shoppingCarAdapter = new ShoppingCarAdapter(context, llSelectAll, ivSelectAll, btnOrder, btnDelete, rlTotalPrice,
                tvTotalPrice);
        elvShoppingCar.setAdapter(shoppingCarAdapter);
        shoppingCarAdapter.setShopCartListener(new ShopCartListener() {
            @Override
            public void openGoodDetail(String goods_id) {
                Intent i = new Intent(ShopCartActivity.this, TuanGoodDetailActivity.class);
                i.putExtra("goods_id",goods_id);
                startActivity(i);
            }

            @Override
            public void onChangeCount(int number, String goods_id, String rec_id) {
                changeCartNum(number,goods_id,rec_id);
            }

            @Override
            public void onDelete() {
                initDelete();
            }

            @Override
            public void submitOrder(String cart_value) {
                // cart_value is appended exactly as the adapter passes it, and the reply goes to
                // submitHandler.
                String data = "token=" + Global.token + "&type=addtoflow&cart_value="+cart_value;
                post(data, submitHandler);
            }
        });

    }

    private void changeCartNum(int number, String goods_id, String rec_id) {
        // Sends the new quantity together with both ids, and the reply goes to changeHandle.
        String data = "token=" + Global.token + "&type=editshoppingcart&goods_number="+number+"&goods_id="+goods_id+"&rec_id="+rec_id;
        post(data, changeHandle);
    }

    /**
     * 购物车删除监听
     */
    private void initDelete() {
        // Builds a copy of the cart without the selected items. A selected shop is dropped whole;
        // otherwise the shop is cloned with an empty goods list and only its unselected goods are
        // added back. For example, shop A with good x selected and good y not selected yields A
        // holding only y. isDel records whether anything was selected at all.
        List<ShopCartDatasModel> datasNew = new ArrayList<ShopCartDatasModel>();
        boolean isDel = false;
        for (int i = 0; i < datas.size(); i++) {
            List<ShopCartGoodsBean> goods = datas.get(i).getGoods();
            if (datas.get(i).getIsSelect_shop()) {
                isDel = true;
            } else {
                datasNew.add(datas.get(i).clone());
                // The clone gets a fresh goods list, so adding goods to the copy never changes the
                // shop's list inside datas.
                datasNew.get(datasNew.size() - 1).setGoods(new ArrayList<>());
                for (int j = 0; j < goods.size(); j++) {
                    ShopCartGoodsBean goodsBean = goods.get(j);
                    if (goodsBean.isSelect()) {
                        isDel = true;
                    } else {
                        datasNew.get(datasNew.size() - 1).getGoods().add(goodsBean);
                    }
                }
            }
        }
        // With nothing selected no request is made, and the toast asks the user to choose items to
        // delete.
        if (isDel) {
            showDeleteDialog(datasNew);
        } else {
            Toast.makeText(context, "请选择要删除的商品", Toast.LENGTH_SHORT).show();
        }
    }

    private void initData() {
        String data = "type=getshoppingcart&token=" + Global.token;
        post(data, loadHandler);
    }
    @Subscribe
    public void cartToOrder(ShopCartToOrderListener listener){
        initData();
    }


    /**
     * 购物车数据添加到界面
     */
    private void initExpandableListViewData(List<ShopCartDatasModel> datas) {
        // A non-empty list shows the cart in normal mode with the price and order bar. Null or
        // empty shows the empty-cart view and hides the edit toggle.
        if (datas != null&&datas.size()>0) {

            shoppingCarAdapter.setData(datas);
            // Every shop group is expanded so all goods are visible without tapping.
            for (int i1 = 0; i1 < shoppingCarAdapter.getGroupCount(); i1++) {
                elvShoppingCar.expandGroup(i1);
            }
            elvShoppingCar.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

                @Override
                public boolean onGroupClick(ExpandableListView parent, View v,
                                            int groupPosition, long id) {
                    // Returning true consumes the group click, so groups can't be collapsed and
                    // stay expanded.
                    return true;
                }
            });
            tvTitlebarRight.setVisibility(View.VISIBLE);
            // Puts edit mode back to its starting state after every load, matching the first
            // branch of the toggle in onClick.
            tvTitlebarRight.setText("编辑");
            rlNoContant.setVisibility(View.GONE);
            elvShoppingCar.setVisibility(View.VISIBLE);
            rl.setVisibility(View.VISIBLE);
            rlTotalPrice.setVisibility(View.VISIBLE);
            btnOrder.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.GONE);

        } else {
            tvTitlebarRight.setVisibility(View.GONE);
            rlNoContant.setVisibility(View.VISIBLE);
            elvShoppingCar.setVisibility(View.GONE);
            rl.setVisibility(View.GONE);
        }

    }

    /**
     * 展示删除弹框
     */
    private void showDeleteDialog(List<ShopCartDatasModel> datasNew) {
        final ConfirmDialog deleteDialog = new ConfirmDialog(context, new Callback() {
            @Override
            public void callbackOk() {
                // Ids come from goods marked selected in datas, in shop order and then item order,
                // so goods_id and rec_id stay paired by index.
                final List<String> goods_id = new ArrayList<>();
                final List<String> rec_id = new ArrayList<>();
                for (int i = 0; i < datas.size(); i++) {
                    List<ShopCartGoodsBean> goods = datas.get(i).getGoods();
                    for (int j = 0; j < goods.size(); j++) {
                        ShopCartGoodsBean goodsBean = goods.get(j);
                        if (goodsBean.isSelect()) {
                            goods_id.add(goodsBean.getGoods_id());
                            rec_id.add(goodsBean.getRec_id());
                        }
                    }
                }
                StringBuilder builder = new StringBuilder();
                // Joins the ids with commas and no trailing comma, so ids 12 and 15 become 12,15,
                // and an empty list gives an empty string.
                for(int i=0;i<goods_id.size();i++){
                    if(i<goods_id.size()-1) {
                        builder.append(goods_id.get(i)+",");
                    }else{
                        builder.append(goods_id.get(i));
                    }
                }
                String ds = builder.toString();
                StringBuilder builder2 = new StringBuilder();
                for(int i=0;i<rec_id.size();i++){
                    if(i<rec_id.size()-1) {
                        builder2.append(rec_id.get(i)+",");
                    }else{
                        builder2.append(rec_id.get(i));
                    }
                }
                String ss = builder2.toString();
                String data = "token=" + Global.token + "&type=delshoppingcart&goods_id="+ds+"&rec_id="+ss;
                post(data, delHandler);
            }

            @Override
            public void callbackCancel() {

            }
        });
        deleteDialog.setContext("确定要删除?");
        // Set so that the dialog waits for a choice on one of its buttons instead of being
        // dismissed.
        deleteDialog.setCancelable(false);
        deleteDialog.show();
    }

    /**
     * 取消监听
     */
    DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
        // Consumes only the first back-key event, where the repeat count is 0, and lets every
        // other key through.
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getRepeatCount() == 0) {
                return true;
            }
            return false;
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_imgBack:
                onBackPressed();
                break;
            case R.id.tv_titlebar_right:
                // The title text itself holds the mode. The edit label means normal mode, so a tap
                // switches to delete mode by hiding the total and order button and showing delete;
                // the other branch restores normal mode.
                if (tvTitlebarRight.getText().toString().trim().equals("编辑")) {
                    tvTitlebarRight.setText("完成");
                    rlTotalPrice.setVisibility(View.GONE);
                    btnOrder.setVisibility(View.GONE);
                    btnDelete.setVisibility(View.VISIBLE);
                } else {
                    tvTitlebarRight.setText("编辑");
                    rlTotalPrice.setVisibility(View.VISIBLE);
                    btnOrder.setVisibility(View.VISIBLE);
                    btnDelete.setVisibility(View.GONE);
                }

                break;
        }
    }
}
