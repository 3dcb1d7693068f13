/*
 * Builds the user's personal page: a fragment that shows profile details, counters and
 * order-status badges, and turns taps on its rows into activity launches. onCreateView inflates
 * the layout once, wires views and listeners, runs the first load, and subscribes to four
 * broadcasts and to MineNotify events on EventBus. Each of those, like pull-to-refresh, ends in
 * loadData, which either resets the page to a logged-out state or posts a request whose reply the
 * handler writes into labels and badges. Taps other than settings and about need a non-empty
 * Global.token. The merchant-entry row posts a second request, and businhandler uses its reply to
 * choose which activity to open.
 */
package com.valtavex.user.mine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.AboutActivity;
import com.valtavex.user.ChatListHtmlActivity;
import com.valtavex.user.CommentActivity;
import com.valtavex.user.CooperationActivity;
import com.valtavex.user.CooperationProtocolActivity;
import com.valtavex.user.CrowdFundingOrderActivity;
import com.valtavex.user.EnterReviewActivity;
import com.valtavex.user.FavActivity;
import com.valtavex.user.FreeCouponActivity;
import com.valtavex.user.Global;
import com.valtavex.user.LoginActivity;
import com.valtavex.user.OrderListGoodsActivity;
import com.valtavex.user.OrderListServiceActivity;
import com.valtavex.user.PersonalInfoActivity;
import com.valtavex.user.R;
import com.valtavex.user.ServiceCenterActivity;
import com.valtavex.user.SettingActivity;
import com.valtavex.user.fragment.BaseFragment;
import com.valtavex.user.mine.notify.MineNotify;
import com.valtavex.user.shopcarts.ShopCartActivity;
import com.valtavex.user.util.DataUtil;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.Map;

import org.greenrobot.eventbus.ThreadMode;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * 我的
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The inflated layout, kept across onCreateView calls. It is null only before the first call,
     * and initView and the handlers read every view through it, so none of them may run before it
     * is set.
     */
    private View root;

    /*** 下拉刷新控件 */
    private PtrClassicFrameLayout pcfContent;
    /**
     * 设置
     */
    private ImageView imgSetting;
    /**
     * 个人信息
     */
    private LinearLayout llUserInfo;
    /**
     * 收藏夹
     */
    private RelativeLayout rlFav;
    /**
     * Row that opens CommentActivity. Its count is shown in tvEvaluateCount, filled from the
     * "selfComment" reply key.
     */
    private RelativeLayout rlEvaluate;
    /**
     * 消息
     */
    private RelativeLayout rlChat;
    /**
     * 免费抢券
     */
    private LinearLayout llFreeCoupon;
    /**
     * 加入我们
     */
    private LinearLayout llJoin;
    /**
     * 关于
     */
    private LinearLayout llAbout;
    /**
     * 常见问题
     */
    private LinearLayout llQuestion;
    /**
     * 用户名称
     */
    private TextView tvUserName;
    /**
     * 手机号
     */
    private TextView tvPhone;
    /**
     * 头像
     */
    private ImageView imgUser;
    /**
     * 购物车数量
     */
    private TextView tvCartNum;
    /**
     * 收藏数量
     */
    private TextView tvCollectCount;
    /**
     * 评论数量
     */
    private TextView tvEvaluateCount;
    /**
     * 未读消息
     */
    private TextView tvUnreadCount;
    /**
     * 购物车
     */
    private RelativeLayout rlCart;
    /**
     * 服务订单
     */
    private RelativeLayout rlOrderService;
    /**
     * Shortcut rows under the service-order header. In onClick they open OrderListServiceActivity
     * with status "1" through "5", in the order declared here.
     */
    private LinearLayout llServiceWaitPay;
    private LinearLayout llServicePin;
    private LinearLayout llServiceWaitUser;
    private LinearLayout llServiceWaitEvaluate;
    private LinearLayout llServiceFacePay;
    /**
     * 商品订单
     */
    private RelativeLayout rlOrderGoods;
    /**
     * Shortcut rows under the goods-order header. They open OrderListGoodsActivity with status "1"
     * through "5", in declaration order.
     */
    private LinearLayout llGoodsWaitPay;
    private LinearLayout llGoodsPin;
    private LinearLayout llGoodsWaitSend;
    private LinearLayout llGoodsWaitConfirm;
    private LinearLayout llGoodsWaitEvaluate;
    /**
     * 众筹订单
     */
    private RelativeLayout rlOrderFund;
    /**
     * Crowdfunding shortcut rows. They open CrowdFundingOrderActivity with int state 1 (payed), 2
     * (wait pay) and 3 (return).
     */
    private LinearLayout llFundPayed;
    private LinearLayout llFundWaitPay;
    private LinearLayout llFundReturn;
    /**
     * 服务未付
     */
    private TextView tvNoPay;

    /**
     * 服务拼团
     */
    private TextView tvPin;
    /**
     * 服务待使用
     */
    private TextView tvWaitUse;
    /**
     * 服务待评论
     */
    private TextView tvWaitEval;
    /**
     * 服务面付
     */
    private TextView tvFacePay;
    /**
     * 商品未付
     */
    private TextView tvGoodsNoPay;
    /**
     * 商品拼团
     */
    private TextView tvGoodsPin;
    /**
     * 商品待发货
     */
    private TextView tvWaitSend;
    /**
     * 商品待收货
     */
    private TextView tvWaitConfirm;
    /**
     * 商品待评论
     */
    private TextView tvGoodsWaitEval;

    /**
     * 接收登录、资料更新、退出、支付成功 广播
     */
    BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent's action is not inspected, so all four registered actions lead to the
            // same full reload. Whether the page then shows a logged-in or logged-out state
            // depends only on Global.token at that moment.
            loadData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and reused on later calls. Because of that, the receivers and
        // the EventBus registration below also happen only once per fragment instance, and onDestroy
        // undoes them.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_mine, container, false);
            // initView must come first: initListener, loadData and initRefresh all dereference the
            // fields it assigns and would throw a NullPointerException on a null view.
            initView();
            initListener();
            loadData();
            initRefresh();
            // The receiver is registered on the host activity, not on the fragment, so it keeps
            // firing while the activity lives. onDestroy unregisters it through getActivity().
            getActivity().registerReceiver(br, new IntentFilter("login_success"));
            getActivity().registerReceiver(br, new IntentFilter("userinfo_up_success"));
            getActivity().registerReceiver(br, new IntentFilter("logout"));
            getActivity().registerReceiver(br, new IntentFilter("pay_success"));
            // EventBus throws if the same subscriber registers twice, so the check keeps a second
            // registration from failing.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } else {
            // 因为共用一个Fragment视图，所以当前这个视图已被加载到Activity中，必须先清除后再加入Activity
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
        try {
            // unregisterReceiver throws if br was never registered, and getActivity() may be null
            // by now. Either failure is swallowed so that the EventBus cleanup below still runs.
            getActivity().unregisterReceiver(br);
        } catch (Exception e) {
        }
        // This is the counterpart of the guarded EventBus call in onCreateView.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Looks up every view once from root. The mineService_ and mineGoods_ ids are the badge
     * TextViews; the mine_ ll/rl ids are the clickable rows that initListener wires up.
     */
    private void initView() {
        pcfContent = root.findViewById(R.id.mine_pcfContent);
        imgSetting = root.findViewById(R.id.mine_imgSetting);
        llUserInfo = root.findViewById(R.id.mine_llUserInfo);
        rlFav = root.findViewById(R.id.mine_rlFav);
        rlEvaluate = root.findViewById(R.id.mine_rlEvaluate);
        rlChat = root.findViewById(R.id.mine_rlChat);
        llFreeCoupon = root.findViewById(R.id.mine_llFreeCoupon);
        llJoin = root.findViewById(R.id.mine_llJoin);
        llAbout = root.findViewById(R.id.mine_llAbout);
        llQuestion = root.findViewById(R.id.mine_llQuestion);
        tvUserName = root.findViewById(R.id.mine_tvUserName);
        tvPhone = root.findViewById(R.id.mine_tvPhone);
        imgUser = root.findViewById(R.id.mine_imgUser);
        tvCartNum = root.findViewById(R.id.mine_tvCartNum);
        tvCollectCount = root.findViewById(R.id.mine_tvCollectCount);
        tvEvaluateCount = root.findViewById(R.id.mine_tvEvaluateCount);
        tvUnreadCount = root.findViewById(R.id.mine_tvUnreadCount);
        rlCart = root.findViewById(R.id.mine_rlCart);
        rlOrderService = root.findViewById(R.id.mine_rlOrderService);
        llServiceWaitPay = root.findViewById(R.id.mine_llServiceWaitPay);
        llServicePin = root.findViewById(R.id.mine_llServicePin);
        llServiceWaitUser = root.findViewById(R.id.mine_llServiceWaitUser);
        llServiceWaitEvaluate = root.findViewById(R.id.mine_llServiceWaitEvaluate);
        llServiceFacePay = root.findViewById(R.id.mine_llServiceFacePay);
        tvNoPay = root.findViewById(R.id.mineService_tvNoPay);
        tvPin = root.findViewById(R.id.mineService_tvPin);
        tvWaitUse = root.findViewById(R.id.mineService_tvWaitUse);
        tvWaitEval = root.findViewById(R.id.mineService_tvWaitEval);
        tvFacePay = root.findViewById(R.id.mineService_tvFacePay);
        rlOrderGoods = root.findViewById(R.id.mine_rlOrderGoods);
        llGoodsWaitPay = root.findViewById(R.id.mine_llGoodsWaitPay);
        llGoodsPin = root.findViewById(R.id.mine_llGoodsPin);
        llGoodsWaitSend = root.findViewById(R.id.mine_llGoodsWaitSend);
        llGoodsWaitConfirm = root.findViewById(R.id.mine_llGoodsWaitConfirm);
        llGoodsWaitEvaluate = root.findViewById(R.id.mine_llGoodsWaitEvaluate);
        tvGoodsNoPay = root.findViewById(R.id.mineGoods_tvGoodsNoPay);
        tvGoodsPin = root.findViewById(R.id.mineGoods_tvGoodsPin);
        tvWaitSend = root.findViewById(R.id.mineGoods_tvWaitSend);
        tvWaitConfirm = root.findViewById(R.id.mineGoods_tvWaitConfirm);
        tvGoodsWaitEval = root.findViewById(R.id.mineGoods_tvGoodsWaitEval);
        rlOrderFund = root.findViewById(R.id.mine_rlOrderFund);
        llFundPayed = root.findViewById(R.id.mine_llFundPayed);
        llFundWaitPay = root.findViewById(R.id.mine_llFundWaitPay);
        llFundReturn = root.findViewById(R.id.mine_llFundReturn);
    }

    /**
     * Routes every clickable row to this fragment's onClick. Each view registered here has a
     * matching branch there, so a new row needs both a line here and a case in onClick.
     */
    private void initListener() {
        imgSetting.setOnClickListener(this);
        llUserInfo.setOnClickListener(this);
        rlFav.setOnClickListener(this);
        rlEvaluate.setOnClickListener(this);
        rlChat.setOnClickListener(this);
        rlOrderService.setOnClickListener(this);
        llServiceWaitPay.setOnClickListener(this);
        llServicePin.setOnClickListener(this);
        llServiceWaitUser.setOnClickListener(this);
        llServiceWaitEvaluate.setOnClickListener(this);
        llServiceFacePay.setOnClickListener(this);
        rlOrderGoods.setOnClickListener(this);
        llGoodsWaitPay.setOnClickListener(this);
        llGoodsPin.setOnClickListener(this);
        llGoodsWaitSend.setOnClickListener(this);
        llGoodsWaitConfirm.setOnClickListener(this);
        llGoodsWaitEvaluate.setOnClickListener(this);
        rlOrderFund.setOnClickListener(this);
        llFundPayed.setOnClickListener(this);
        llFundWaitPay.setOnClickListener(this);
        llFundReturn.setOnClickListener(this);
        llFreeCoupon.setOnClickListener(this);
        llJoin.setOnClickListener(this);
        llAbout.setOnClickListener(this);
        llQuestion.setOnClickListener(this);
        rlCart.setOnClickListener(this);
    }


    /**
     * Opens an order list with its filter passed as a String extra "status". "0" is the whole list
     * and "1" to "5" are the tab filters chosen in onClick.
     */
    private void myStart(Class c, String status) {
        Intent i = new Intent();
        i.setClass(getContext(), c).putExtra("status", status);
        startActivity(i);
    }

    @Override
    public void onClick(View v) {
        // One Intent is shared by every branch below. Each branch sets its own target class before
        // starting it; the myStart branches and loadBusiness do not use it.
        Intent intent = new Intent();
        if (v.getId() == R.id.mine_imgSetting) {
            intent.setClass(getContext(), SettingActivity.class);
            startActivity(intent);
            return;
        } else if (v.getId() == R.id.mine_llAbout) {
            intent.setClass(getContext(), AboutActivity.class);
            startActivity(intent);
            return;
        } else {
            // Login gate: settings and about return above without it. Every other id goes to
            // LoginActivity while the token is empty, so nothing below ever runs logged out,
            // including the merchant-entry request.
            if (Global.token.equals("")) {
                intent.setClass(getContext(), LoginActivity.class);
                startActivity(intent);
                return;
            }
        }
        switch (v.getId()) {
            case R.id.mine_llUserInfo:
                //个人资料
                intent.setClass(getContext(), PersonalInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_rlFav:
                //收藏夹
                intent.setClass(getContext(), FavActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_rlEvaluate:
                //我的评论
                intent.setClass(getContext(), CommentActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_rlChat:
                //消息
                intent.putExtra("chattype", "0");
                intent.setClass(getContext(), ChatListHtmlActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_llFreeCoupon:
                //免费抢券
                intent.setClass(getContext(), FreeCouponActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_llJoin:
                //加入我们  商家入驻
                loadBusiness();
                break;
            case R.id.mine_llQuestion:
                //常见问题
                intent.setClass(getContext(), ServiceCenterActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_rlCart:
                //购物车
                intent.setClass(getContext(), ShopCartActivity.class);
                startActivity(intent);
                break;
            case R.id.mine_rlOrderService:
                //服务订单
                myStart(OrderListServiceActivity.class, "0");
                break;
            case R.id.mine_llServiceWaitPay:
                //待付款
                myStart(OrderListServiceActivity.class, "1");
                break;
            case R.id.mine_llServicePin:
                //拼团中
                myStart(OrderListServiceActivity.class, "2");
                break;
            case R.id.mine_llServiceWaitUser:
                //待使用
                myStart(OrderListServiceActivity.class, "3");
                break;
            case R.id.mine_llServiceWaitEvaluate:
                //待评论
                myStart(OrderListServiceActivity.class, "4");
                break;
            case R.id.mine_llServiceFacePay:
                //面付
                myStart(OrderListServiceActivity.class, "5");
                break;
            case R.id.mine_rlOrderGoods:
                //商品订单
                myStart(OrderListGoodsActivity.class, "0");
                break;
            case R.id.mine_llGoodsWaitPay:
                //待付款
                myStart(OrderListGoodsActivity.class, "1");
                break;
            case R.id.mine_llGoodsPin:
                //拼团中
                myStart(OrderListGoodsActivity.class, "2");
                break;
            case R.id.mine_llGoodsWaitSend:
                //待发货
                myStart(OrderListGoodsActivity.class, "3");
                break;
            case R.id.mine_llGoodsWaitConfirm:
                //待收货
                myStart(OrderListGoodsActivity.class, "4");
                break;
            case R.id.mine_llGoodsWaitEvaluate:
                //待评论
                myStart(OrderListGoodsActivity.class, "5");
                break;
            case R.id.mine_rlOrderFund:
                //众筹订单
                intent.setClass(getContext(), CrowdFundingOrderActivity.class);
                // Unlike the myStart extras, the crowdfunding state is put as an int, so the
                // target must read it as an int. 0 is the full list, then 1 paid, 2 awaiting
                // payment, 3 refunded.
                intent.putExtra("state", 0);
                startActivity(intent);
                break;
            case R.id.mine_llFundPayed:
                //已支付
                intent.setClass(getContext(), CrowdFundingOrderActivity.class);
                intent.putExtra("state", 1);
                startActivity(intent);
                break;
            case R.id.mine_llFundWaitPay:
                //待付款
                intent.setClass(getContext(), CrowdFundingOrderActivity.class);
                intent.putExtra("state", 2);
                startActivity(intent);
                break;
            case R.id.mine_llFundReturn:
                //已退款
                intent.setClass(getContext(), CrowdFundingOrderActivity.class);
                intent.putExtra("state", 3);
                startActivity(intent);
                break;
        }
    }

    /**
     * Refreshes the whole page. With no token it resets every label and hides every badge at once.
     * Otherwise only the phone is made visible now, and the rest waits for the reply in handler.
     */
    private void loadData() {
        if (Global.token.equals("")) {
            tvUserName.setText("登录/注册");
            tvPhone.setVisibility(View.GONE);
            imgUser.setImageResource(R.drawable.default_150_c);
            tvCollectCount.setText("0");
            tvEvaluateCount.setText("0");
            tvUnreadCount.setText("0");
            tvCartNum.setText("0");
            tvNoPay.setVisibility(View.GONE);
            tvPin.setVisibility(View.GONE);
            tvWaitUse.setVisibility(View.GONE);
            tvWaitEval.setVisibility(View.GONE);
            tvFacePay.setVisibility(View.GONE);
            tvGoodsNoPay.setVisibility(View.GONE);
            tvGoodsPin.setVisibility(View.GONE);
            tvWaitSend.setVisibility(View.GONE);
            tvWaitConfirm.setVisibility(View.GONE);
            tvGoodsWaitEval.setVisibility(View.GONE);
        } else {
            tvPhone.setVisibility(View.VISIBLE);
            // The token is appended to the form string as it is, and the reply arrives in handler
            // through the BaseFragment helper postV2.
            String params = "type=userMainPage&token=" + Global.token;
            postV2(params, "v2/Index/controller/UserInfo", handler);
        }
    }

    /**
     * 初始化刷新控件
     */
    private void initRefresh() {
        // Pull-to-refresh reuses loadData, so a pull does exactly what a broadcast or a MineNotify
        // event does.
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The reload runs 1000 ms after the pull. loadData only sends the request, so
                // pcfContent.refreshComplete() runs right away and does not wait for the reply in handler.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a pull only when the content is scrolled to its top, so an ordinary
                // upward scroll of the list does not start a refresh.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    /**
     * Reply handler for loadData. It treats what 1 as a JSON body to display and what 2 as an
     * error code, and ignores any other what.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The reply can arrive after the fragment has left its activity, where getContext and
            // DataUtil.clearData(getActivity()) would have no activity, so such replies are
            // dropped.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // userBaseInfo is a nested object, so it is turned back into text and parsed
                    // again into its own map. Every field is read only when its key exists, so a
                    // missing key leaves that view's previous text or image.
                    Map m = JsonUtil.Json2Map(msg.obj.toString());
                    if (m.containsKey("userBaseInfo")) {
                        Map u = JsonUtil.Json2Map(m.get("userBaseInfo").toString());
                        if (u.containsKey("user_picture")) {
                            // The random query suffix makes each load's URL different, so Picasso
                            // does not reuse an image it has cached for the same picture path and
                            // a changed avatar shows at once.
                            Picasso.get().load(ImageUtil.initUrl(u.get("user_picture").toString()) + "?" + Math.random())
                                    .transform(new ImageCircleTransformUtil()).fit().centerCrop()
                                    .placeholder(R.drawable.default_150_c)
                                    .into(imgUser);
                        }
                        if (u.containsKey("alias")) {
                            tvUserName.setText(u.get("alias").toString());
                        }
                        if (u.containsKey("mobile_phone")) {
                            tvPhone.setText(u.get("mobile_phone").toString());
                        }
                    }
                    if (m.containsKey("collect")) {
                        tvCollectCount.setText(m.get("collect").toString());
                    }
                    if (m.containsKey("cartQty")) {
                        tvCartNum.setText(m.get("cartQty").toString());
                    }
                    if (m.containsKey("selfComment")) {
                        tvEvaluateCount.setText(m.get("selfComment").toString());
                    }
                    if (m.containsKey("unreadMsg")) {
                        tvUnreadCount.setText(m.get("unreadMsg").toString());
                    }
                    if (m.containsKey("sUnPaid")) {
                        // Badge rule shared by the ten order counters: the exact string "0" hides
                        // the badge, and any other value shows it with that text. For example,
                        // sUnPaid "3" shows "3" on the unpaid service row, while "0" hides it. A
                        // value such as "0.0" would still show.
                        tvNoPay.setVisibility(m.get("sUnPaid").toString().equals("0") ? View.GONE : View.VISIBLE);
                        tvNoPay.setText(m.get("sUnPaid").toString());
                    }
                    if (m.containsKey("sGroupBuying")) {
                        tvPin.setVisibility(m.get("sGroupBuying").toString().equals("0") ? View.GONE : View.VISIBLE);
                        tvPin.setText(m.get("sGroupBuying").toString());
                    }
                    if (m.containsKey("sUnConsume")) {
                        tvWaitUse.setVisibility(m.get("sUnConsume").toString().equals("0") ? View.GONE : View.VISIBLE);
                        tvWaitUse.setText(m.get("sUnConsume").toString());
                    }
                    if (m.containsKey("sUnComment")) {
                        tvWaitEval.setVisibility(m.get("sUnComment").toString().equals("0") ? View.GONE : View.VISIBLE);
                        tvWaitEval.setText(m.get("sUnComment").toString());
                    }
                    if (m.containsKey("facePay")) {
                        tvFacePay.setVisibility(m.get("facePay").toString().equals("0") ? View.GONE : View.VISIBLE);
                        tvFacePay.setText(m.get("facePay").toString());
                    }
                    if (m.containsKey("gUnPaid")) {
                        tvGoodsNoPay.setVisibility(m.get("gUnPaid").toString().equals("0") ? View.GONE : View.VISIBLE);
                        tvGoodsNoPay.setText(m.get("gUnPaid").toString());
                    }
                    if (m.containsKey("gGroupBuying")) {
                        tvGoodsPin.setVisibility(m.get("gGroupBuying").toString().equals("0") ? View.GONE : View.VISIBLE);
                        tvGoodsPin.setText(m.get("gGroupBuying").toString());
                    }
                    if (m.containsKey("gUnfilledOrder")) {
                        tvWaitSend.setVisibility(m.get("gUnfilledOrder").toString().equals("0") ? View.GONE : View.VISIBLE);
                        tvWaitSend.setText(m.get("gUnfilledOrder").toString());
                    }
                    if (m.containsKey("gHadDeliverred")) {
                        tvWaitConfirm.setVisibility(m.get("gHadDeliverred").toString().equals("0") ? View.GONE : View.VISIBLE);
                        tvWaitConfirm.setText(m.get("gHadDeliverred").toString());
                    }
                    if (m.containsKey("gUnComment")) {
                        tvGoodsWaitEval.setVisibility(m.get("gUnComment").toString().equals("0") ? View.GONE : View.VISIBLE);
                        tvGoodsWaitEval.setText(m.get("gUnComment").toString());
                    }
                    break;
                case 2:
                    // Code "40000" clears stored login data and "40001" shows a toast. Any other
                    // code, and what 2 in general, leaves the page as it is.
                    if (msg.obj.toString().equals("40000")) {
                        //清除登录数据
                        DataUtil.clearData(getActivity());
                    } else if (msg.obj.toString().equals("40001")) {
                        Toast.makeText(getContext(), "参数错误", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * 加载商家入驻信息
     */
    private void loadBusiness() {
        // The progress indicator opened here is closed by businhandler when the reply arrives, for
        // both success and error.
        openProgress();
        String params = "type=businessagree&" +
                "sid=1&" +
                "token=" + Global.token;
        // Uses the BaseFragment helper post rather than postV2, with the fixed sid value 1 and the
        // raw token.
        post(params, businhandler);
    }

    /**
     * Reply handler for loadBusiness. It hides the progress, then for what 1 picks a screen from
     * the reply keys, and for what 2 shows msg.obj as a toast.
     */
    Handler businhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null) {
                return;
            }
            hideProgress();
            switch (msg.what) {
                case 1:
                    Map m = JsonUtil.Json2Map(msg.obj.toString());
                    // "agree" is checked before "agreement". The "0"-with-url path and the "1"
                    // path return. With "agree" equal to "0" but no url, or any other value,
                    // control falls through to the "agreement" block.
                    if (m.containsKey("agree")) {
                        if (m.get("agree").toString().equals("0")) {
                            if (m.containsKey("url")) {
                                Intent i = new Intent();
                                i.setClass(getContext(), CooperationProtocolActivity.class)
                                        .putExtra("url", m.get("url").toString());
                                startActivity(i);
                                return;
                            }
                        } else if (m.get("agree").toString().equals("1")) {
                            Intent i = new Intent();
                            i.setClass(getContext(), CooperationActivity.class);
                            startActivity(i);
                            return;
                        }
                    }
                    //商家入驻信息
                    if (m.containsKey("agreement")) {
                        if (m.get("agreement").toString().equals("0")) {
                            //申请
                            Intent i = new Intent();
                            i.setClass(getContext(), CooperationActivity.class);
                            startActivity(i);
                        } else {
                            // Both keys must be present, or nothing opens and the tap has no
                            // visible result beyond the progress closing.
                            if (m.containsKey("merchants_audit") && m.containsKey("deposit")) {
                                Intent i = new Intent();
                                // The deposit check comes before the audit result. With deposit
                                // "1" or "2", EnterReviewActivity gets state "1" whatever
                                // merchants_audit says, and the deposit extra is added only when
                                // contactPhone is also present.
                                if (m.get("deposit").toString().equals("1") || m.get("deposit").toString().equals("2")) {
                                    //支付押金
                                    i.putExtra("state", "1");
                                    if (m.containsKey("contactPhone")) {
                                        i.putExtra("contactPhone", m.get("contactPhone").toString())
                                                .putExtra("deposit", m.get("deposit").toString());
                                    }
                                } else {
                                    //上面不进行 则 审核结果
                                    if (m.get("merchants_audit").toString().equals("0")) {
                                        //审核中
                                        i.putExtra("state", "0");
                                    } else if (m.get("merchants_audit").toString().equals("1")) {
                                        //已通过
                                        i.putExtra("state", "3");
                                        // For an approved application, state "3" goes with the
                                        // optional order JSON and contact phone. For example,
                                        // audit "1" with an order key gives state "3" plus
                                        // "orderjson".
                                        if (m.containsKey("order")) {
                                            i.putExtra("orderjson", m.get("order").toString());
                                        }
                                        if (m.containsKey("contactPhone")) {
                                            i.putExtra("contactPhone", m.get("contactPhone").toString());
                                        }
                                    } else if (m.get("merchants_audit").toString().equals("2")) {
                                        //驳回
                                        i.putExtra("state", "2");
                                        // For audit "2" the screen gets state "2" and, when the
                                        // reply has one, the rejection text as "returnReason".
                                        if (m.containsKey("merchants_message")) {
                                            i.putExtra("returnReason", m.get("merchants_message").toString());
                                        }
                                    }
                                }
                                // The review screen opens on every path inside this block. With a
                                // deposit other than "1" or "2" and an audit value other than "0",
                                // "1" or "2", it opens with no state extra at all.
                                i.setClass(getContext(), EnterReviewActivity.class);
                                startActivity(i);
                            }
                        }
                    }
                    break;
                case 2:
                    // Here msg.obj is shown to the user as given, unlike handler, which compares
                    // it against codes.
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    //接收通知
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reload(MineNotify notify) {
        // MineNotify events are delivered on the main thread because of ThreadMode.MAIN, so
        // loadData can touch views directly. The event's content is ignored and only triggers a
        // reload.
        loadData();
    }
}
