/*
 * Drives a tab screen with two alternate layouts: one for users whose stored marketer flag is not
 * "1" (gift package list and privilege tips), and one for marketers (commission, order and team
 * figures, goods to share, notices). loadData picks the layout from Global.isMarketer and posts
 * one request whose JSON reply lands in either bfhandler or afhandler. Those handlers rebuild the
 * view lists and fill the fields that onClick and showShareLinkDialog later read. A handler can
 * flip the marketer flag and call loadData again, switching layouts. Broadcast receivers,
 * pull-to-refresh and the two handlers all funnel back into loadData.
 */
package com.valtavex.user.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.CashActivity;
import com.valtavex.user.Global;
import com.valtavex.user.IdeaReturnActivity;
import com.valtavex.user.LoginActivity;
import com.valtavex.user.MyIncomeActivity;
import com.valtavex.user.MyShareCodeActivity;
import com.valtavex.user.MyTeamActivity;
import com.valtavex.user.NoticeListActivity;
import com.valtavex.user.OrderListSKActivity;
import com.valtavex.user.PkgGoodsDetailActivity;
import com.valtavex.user.R;
import com.valtavex.user.dialog.ShareLinkDialog;
import com.valtavex.user.util.DataUtil;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.TimeUtil;
import com.valtavex.user.util.UnitUtil;
import com.squareup.picasso.Picasso;
import com.tencent.bugly.crashreport.CrashReport;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;
import java.util.Map;

/**
 * Acts as the click listener for every fixed view wired in initListener; onClick dispatches on
 * view id.
 */
public class ShopKeeperFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Inflated once and kept across onCreateView calls, so view lookups, listeners and receivers
     * are set up only on the first call.
     */
    private View root;

    /**
     * Pull-to-refresh wrappers, one around each layout; both run the same delayed reload.
     */
    private PtrClassicFrameLayout pcfBf, pcfAf;

    // 成为店主前
    private LinearLayout llUserbf, llpkgList, llTipsbf, llTipBeforeParent;
    private ImageView imgUserbf;
    private TextView tvUserNamebf, tvWord;
    private View vBefore;

    // 成为店主后
    private View vAfter;
    /**
     * Views of the marketer layout; the order and member rows are the click targets and the
     * matching tv fields show their counts.
     */
    private LinearLayout llTipParent, llOrderToday, llOrderMonth, llOrderAll, llOrderMore, llMemberAll,
            llMemberDirect, llMemberIndirect, llTipsaf, llLoading, llQuestion, llIdea, llNotice, llGoodsList, llBalance;
    private RelativeLayout rlMyIncome;
    private ImageView imgUseraf;
    private TextView tvUserNameaf, tvBalance, tvPhoneaf, tvMarketerName, tvWithDrawCash, tvToCash,
            tvCommissionToday, tvCommissionMonth, tvCommissionAll, tvOrderToday, tvOrderMonth, tvOrderAll,
            tvMemberAll, tvMemberDirect, tvMemberIndirect, tvInvite, tvNotice;

    /**
     * Filled from the last successful reply and read later by onClick when starting other screens;
     * they stay empty strings until a reply has set them.
     */
    private String userName = "", userPic = "", userCode = "", userMoney = "";
    /**
     * Share URL taken from the marketer reply and handed to the share dialog; it is an empty
     * string until that reply has arrived.
     */
    private String pkgShareLink = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On later calls the cached root already holds all bindings, so the setup block is
        // skipped. Setup order matters: initView must bind the fields before loadData,
        // initListener and initRefresh use them.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_shopkeeper, container, false);

            initView();
            loadData();
            initListener();
            initRefresh();

            //注册广播
            getActivity().registerReceiver(br, new IntentFilter("pgk_buy_success"));
            // The four actions registered on br all cause a plain reload. The notice-read action
            // goes to brRead, which only adjusts the unread badge. They are unregistered in
            // onDestroy rather than when the view goes away, so they stay active while the cached
            // root is reused.
            getActivity().registerReceiver(br, new IntentFilter("login_success"));
            getActivity().registerReceiver(br, new IntentFilter("userinfo_up_success"));
            getActivity().registerReceiver(br, new IntentFilter("logout"));
            getActivity().registerReceiver(brRead, new IntentFilter("platform_notice_read"));

        } else {
            // A View may have only one parent, so the reused root is detached from its old
            // container before being returned. Otherwise adding it again would throw
            // IllegalStateException.
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
        }

        return root;
    }

    /**
     * Only fixed views are wired here; rows built from reply data get their own listeners inside
     * the handlers.
     */
    private void initListener() {
        llUserbf.setOnClickListener(this);
        tvToCash.setOnClickListener(this);
        llOrderToday.setOnClickListener(this);
        llOrderMonth.setOnClickListener(this);
        llOrderAll.setOnClickListener(this);
        llOrderMore.setOnClickListener(this);
        llMemberAll.setOnClickListener(this);
        llMemberDirect.setOnClickListener(this);
        llMemberIndirect.setOnClickListener(this);
        tvInvite.setOnClickListener(this);
        llLoading.setOnClickListener(this);
        llQuestion.setOnClickListener(this);
        llIdea.setOnClickListener(this);
        llNotice.setOnClickListener(this);
        rlMyIncome.setOnClickListener(this);
    }

    /**
     * Both handlers ask the library whether the content is scrolled to its top, so a pull starts a
     * refresh only from there.
     */
    private void initRefresh() {
        pcfBf.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // After a one-second delay the reload is started and the spinner is closed at
                // once. The indicator therefore ends when the request is sent, not when its reply
                // arrives.
                pcfBf.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                        pcfBf.refreshComplete();
                    }
                }, 1000);
            }
        });

        pcfAf.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                pcfAf.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                        pcfAf.refreshComplete();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Binds every view of both layouts, because loadData may show either one and the handlers
     * write into both sets.
     */
    private void initView() {
        vBefore = root.findViewById(R.id.shopkeeper_vBefore);
        vAfter = root.findViewById(R.id.shopkeeper_vAfter);

        imgUserbf = root.findViewById(R.id.skBefore_imgUserbf);
        tvUserNamebf = root.findViewById(R.id.skBefore_tvUserNamebf);
        llpkgList = root.findViewById(R.id.skBefore_llpkgList);
        llTipsbf = root.findViewById(R.id.skBefore_llTipsbf);
        llTipParent = root.findViewById(R.id.skAfter_llTipParent);
        llTipBeforeParent = root.findViewById(R.id.skBefore_llTipParent);
        llUserbf = root.findViewById(R.id.skBefore_llUserbf);
        tvWord = root.findViewById(R.id.skBefore_tvWord);

        pcfBf = root.findViewById(R.id.skBefore_pcfBf);
        pcfAf = root.findViewById(R.id.skAfter_pcfAf);

        imgUseraf = root.findViewById(R.id.skAfter_imgUseraf);
        tvUserNameaf = root.findViewById(R.id.skAfter_tvUserNameaf);
        tvPhoneaf = root.findViewById(R.id.skAfter_tvPhoneaf);
        tvMarketerName = root.findViewById(R.id.skAfter_tvMarketerName);
        tvWithDrawCash = root.findViewById(R.id.skAfter_tvWithDrawCash);
        tvToCash = root.findViewById(R.id.skAfter_tvToCash);
        tvCommissionToday = root.findViewById(R.id.skAfter_tvCommissionToday);
        tvCommissionMonth = root.findViewById(R.id.skAfter_tvCommissionMonth);
        tvCommissionAll = root.findViewById(R.id.skAfter_tvCommissionAll);
        tvOrderToday = root.findViewById(R.id.skAfter_tvOrderToday);
        tvOrderMonth = root.findViewById(R.id.skAfter_tvOrderMonth);
        tvOrderAll = root.findViewById(R.id.skAfter_tvOrderAll);
        llOrderToday = root.findViewById(R.id.skAfter_llOrderToday);
        llOrderMonth = root.findViewById(R.id.skAfter_llOrderMonth);
        llOrderAll = root.findViewById(R.id.skAfter_llOrderAll);
        llOrderMore = root.findViewById(R.id.skAfter_llOrderMore);
        tvMemberAll = root.findViewById(R.id.skAfter_tvMemberAll);
        tvMemberDirect = root.findViewById(R.id.skAfter_tvMemberDirect);
        tvMemberIndirect = root.findViewById(R.id.skAfter_tvMemberIndirect);
        llTipsaf = root.findViewById(R.id.skAfter_llTipsaf);
        llMemberAll = root.findViewById(R.id.skAfter_llMemberAll);
        llMemberDirect = root.findViewById(R.id.skAfter_llMemberDirect);
        llMemberIndirect = root.findViewById(R.id.skAfter_llMemberIndirect);
        tvInvite = root.findViewById(R.id.skAfter_tvInvite);
        llLoading = root.findViewById(R.id.skAfter_llLoading);
        llQuestion = root.findViewById(R.id.skAfter_llQuestion);
        llIdea = root.findViewById(R.id.skAfter_llIdea);
        llNotice = root.findViewById(R.id.skAfter_llNotice);
        rlMyIncome = root.findViewById(R.id.skAfter_rlMyIncome);
        tvNotice = root.findViewById(R.id.skAfter_tvNotice);
        llGoodsList = root.findViewById(R.id.skAfter_llGoodsList);
        llBalance = root.findViewById(R.id.skAfter_llBalance);
        tvBalance = root.findViewById(R.id.skAfter_tvBalance);

        // Clears any children the layout file put in the dynamic containers, so the first reply
        // starts from empty lists.
        llpkgList.removeAllViews();
        llTipsbf.removeAllViews();

        llTipsaf.removeAllViews();
        llGoodsList.removeAllViews();

        // Paints the text with a vertical gradient running from y = 0 to y = 20dp. CLAMP repeats
        // the edge colours beyond that span, so glyphs taller than 20dp end in the second colour.
        tvWord.getPaint().setShader(new LinearGradient(
                0,
                0,
                0,
                UnitUtil.dp2px(getContext(), 20),
                Color.parseColor("#FB6030"),
                Color.parseColor("#BD0B09"),
                Shader.TileMode.CLAMP));
    }

    /**
     * Shows exactly one of the two layouts and sends one request to the same endpoint, with a type
     * that depends on the flag. The reply goes to afhandler or bfhandler.
     */
    private void loadData() {
        // The flag is compared as the string "1"; any other value, such as "0" or "", selects the
        // non-marketer layout.
        if (Global.isMarketer.equals("1")) {
            vAfter.setVisibility(View.VISIBLE);
            vBefore.setVisibility(View.GONE);

            // The marketer page request always carries the token, since it is only made for
            // flagged users.
            String param = "type=marketerMPersonalPage&token=" + Global.token;
            postV2(param, "v2/Index/controller/PioneerGift", afhandler);
        } else {
            vBefore.setVisibility(View.VISIBLE);
            vAfter.setVisibility(View.GONE);

            // With no token there is no user to show, so the header falls back to a login prompt
            // and the default avatar; a later reply may overwrite them.
            if (Global.token.equals("")) {
                tvUserNamebf.setText("登录/注册");
                imgUserbf.setImageResource(R.drawable.default_150_c);
            }

            // The token is appended only when present. An empty token sends "type=giftPkgList"; a
            // token "abc" sends "type=giftPkgList&token=abc".
            String param = "type=giftPkgList" + (!Global.token.equals("") ?
                    ("&token=" + Global.token) :
                    "");
            postV2(param, "v2/Index/controller/PioneerGift", bfhandler);
        }
    }

    /**
     * Handles the non-marketer reply. what == 1 carries the JSON body in obj; what == 2 carries an
     * error code or a message text in obj.
     */
    Handler bfhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The reply can arrive after the fragment has left its activity; getContext() and the
            // view updates below need one, so the message is dropped.
            if (getActivity() == null
            ) {
                return;
            }
            hideProgress();
            switch (msg.what) {
                case 1:
                    // Both lists are emptied before rebuilding, so repeated loads (refresh,
                    // broadcasts) do not append duplicates.
                    llpkgList.removeAllViews();
                    llTipsbf.removeAllViews();

                    // Each nested object is parsed again from its toString() form by JsonUtil,
                    // which is how the user info and lists below are read.
                    Map<String, Object> bmap = JsonUtil.Json2Map(msg.obj.toString());

                    if (bmap.containsKey("userInfo")) {
                        Map<String, Object> tmp = JsonUtil.Json2Map(bmap.get("userInfo").toString());
                        if (tmp.containsKey("alias")) {
                            userName = tmp.get("alias").toString();
                            tvUserNamebf.setText(tmp.get("alias").toString());
                        }
                        if (tmp.containsKey("user_picture")) {
                            userPic = tmp.get("user_picture").toString();
                            // A random query string makes each URL unique. Picasso's cache is
                            // keyed by URL, so a changed avatar is fetched fresh rather than
                            // served from cache.
                            Picasso.get()
                                    .load(ImageUtil.initUrl(tmp.get("user_picture").toString()) +
                                            "?" +
                                            Math.random())
                                    .transform(new ImageCircleTransformUtil())
                                    .fit()
                                    .centerCrop()
                                    .placeholder(R.drawable.default_150_c)
                                    .into(imgUserbf);
                        }

                        // When the server reports the user is now a marketer, the flag is stored
                        // and loadData runs again. That reload switches to the marketer layout
                        // only if Global.isMarketer now reads "1".
                        if (tmp.containsKey("is_marketer")) {
                            if (tmp.get("is_marketer").toString().equals("1")) {
                                DataUtil.upIsMarketer(getContext(), tmp.get("is_marketer").toString());
                                loadData();
                            }
                        }
                    }

                    // Builds one row per privilege entry. Each row's icon, title and description
                    // are filled only for the keys the entry has. Without the key the whole tip
                    // section is hidden.
                    if (bmap.containsKey("poineerPrivilege")) {
                        List<Map<String, Object>> list = JsonUtil.GetMapList(bmap.get("poineerPrivilege").toString());
                        for (int j = 0; j < list.size(); j++) {
                            Map<String, Object> map = list.get(j);

                            // Inflated with no parent because llTipsbf.addView attaches the row
                            // below.
                            View view = View.inflate(getContext(), R.layout.layout_sk_privilege_item, null);

                            ImageView imgIcon = view.findViewById(R.id.skTips_imgIcon);
                            TextView tvTitle = view.findViewById(R.id.skTips_tvTipsTiTle);
                            TextView tvDesc = view.findViewById(R.id.skTips_tvTipsDesc);

                            if (map.containsKey("iconimg")) {
                                Picasso.get()
                                        .load(ImageUtil.initUrl(map.get("iconimg").toString()))
                                        .config(Bitmap.Config.RGB_565)
                                        .fit()
                                        .centerInside()
                                        .placeholder(R.drawable.default_150_c)
                                        .into(imgIcon);
                            }

                            if (map.containsKey("title")) {
                                tvTitle.setText(map.get("title").toString());
                            }

                            if (map.containsKey("desc")) {
                                tvDesc.setText(map.get("desc").toString());
                            }

                            llTipsbf.addView(view);
                        }
                        llTipBeforeParent.setVisibility(View.VISIBLE);
                    } else {
                        llTipBeforeParent.setVisibility(View.GONE);
                    }

                    // Builds one image card per package. A card is clickable only when the entry
                    // has an id.
                    if (bmap.containsKey("pkglist")) {
                        List<Map<String, Object>> list = JsonUtil.GetMapList(bmap.get("pkglist").toString());
                        for (int i = 0; i < list.size(); i++) {
                            Map<String, Object> map = list.get(i);

                            View mealView = View.inflate(getContext(),
                                    R.layout.layout_meal_list_item,
                                    null);
                            ImageView imgItem = mealView.findViewById(R.id.mealItem_imgItem);

                            if (map.containsKey("img")) {
                                Picasso.get()
                                        .load(ImageUtil.initUrl(map.get("img").toString()))
                                        .into(imgItem);
                            }

                            if (map.containsKey("id")) {
                                // The id is kept in the view's tag and read back on click, so each
                                // card opens its own package in the detail screen.
                                mealView.setTag(map.get("id").toString());
                                mealView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent();
                                        intent.setClass(getContext(),
                                                PkgGoodsDetailActivity.class).putExtra("pkgID",
                                                mealView.getTag().toString());
                                        startActivity(intent);
                                    }
                                });


                            }

                            llpkgList.addView(mealView);
                        }
                    }
                    break;

                // Error replies: code 40000 shows a re-login toast and clears stored data, 40001
                // shows a parameter toast, and any other value is shown as the toast text itself.
                case 2:
                    switch (msg.obj.toString()) {
                        case "40000":
                            Toast.makeText(getContext(),
                                    "登录失效，请重新登录",
                                    Toast.LENGTH_SHORT).show();
                            DataUtil.clearData(getContext());
                            break;

                        case "40001":
                            Toast.makeText(getContext(),
                                    "参数错误",
                                    Toast.LENGTH_SHORT).show();
                            break;

                        default:
                            Toast.makeText(getContext(),
                                    msg.obj.toString(),
                                    Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
            }
        }
    };

    /**
     * Handles the marketer reply with the same what codes as bfhandler. It fills header, money,
     * counters, goods and tips, or handles an error code.
     */
    Handler afhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The progress indicator is hidden before the activity check, so it is hidden even
            // when the rest of the message is dropped.
            hideProgress();
            if (getActivity() == null) {
                return;
            }

            // These lists are emptied before the switch, so an error reply also leaves the goods
            // and tips lists empty.
            llGoodsList.removeAllViews();

            llTipsaf.removeAllViews();

            switch (msg.what) {
                case 1:
                    Map<String, Object> bmap = JsonUtil.Json2Map(msg.obj.toString());

                    if (bmap.containsKey("userInfo")) {
                        Map<String, Object> tmp = JsonUtil.Json2Map(bmap.get("userInfo").toString());
                        if (tmp.containsKey("user_picture")) {
                            userPic = tmp.get("user_picture").toString();
                            Picasso.get()
                                    .load(ImageUtil.initUrl(tmp.get("user_picture").toString()) +
                                            "?" +
                                            Math.random())
                                    .transform(new ImageCircleTransformUtil())
                                    .fit()
                                    .centerCrop()
                                    .placeholder(R.drawable.default_150_c)
                                    .into(imgUseraf);

                        }
                        if (tmp.containsKey("alias")) {
                            userName = tmp.get("alias").toString();
                            tvUserNameaf.setText(tmp.get("alias").toString());
                        }

                        if (tmp.containsKey("mobile_phone")) {
                            tvPhoneaf.setText(tmp.get("mobile_phone").toString());
                        }

                        // The balance row shows only for a value above zero. For example "12.50"
                        // shows the row with that text, while "0" or a missing key hides it. A
                        // value that is not a number makes parseDouble throw.
                        if (tmp.containsKey("balance_m")) {
                            if (Double.parseDouble(tmp.get("balance_m").toString()) > 0) {
                                llBalance.setVisibility(View.VISIBLE);
                                tvBalance.setText("可消费余额:￥" + tmp.get("balance_m"));
                            } else {
                                llBalance.setVisibility(View.GONE);
                            }
                        } else {
                            llBalance.setVisibility(View.GONE);
                        }

                    }

                    // Stored for the invite screen opened from onClick.
                    if (bmap.containsKey("share_qrcode_link")) {
                        userCode = bmap.get("share_qrcode_link").toString();
                    }

                    if (bmap.containsKey("marketerName")) {
                        tvMarketerName.setText(bmap.get("marketerName").toString());
                    }

                    // Kept as the amount passed to the cash-out screen, as well as shown.
                    if (bmap.containsKey("withDrawCash")) {
                        userMoney = bmap.get("withDrawCash").toString();
                        tvWithDrawCash.setText(bmap.get("withDrawCash").toString());
                    }

                    if (bmap.containsKey("todayCommission")) {
                        tvCommissionToday.setText(bmap.get("todayCommission").toString());
                    }

                    if (bmap.containsKey("thisMonthCommission")) {
                        tvCommissionMonth.setText(bmap.get("thisMonthCommission").toString());
                    }

                    if (bmap.containsKey("commissionAll")) {
                        tvCommissionAll.setText(bmap.get("commissionAll").toString());
                    }

                    // Each counter badge is hidden when the value is exactly the string "0". For
                    // example "0" hides it and "5" shows "5". A missing key leaves the badge as it
                    // was.
                    if (bmap.containsKey("todayOrder")) {
                        if (!bmap.get("todayOrder").toString().equals("0")) {
                            tvOrderToday.setVisibility(View.VISIBLE);
                            tvOrderToday.setText(bmap.get("todayOrder").toString());
                        } else {
                            tvOrderToday.setVisibility(View.GONE);
                        }
                    }

                    if (bmap.containsKey("thisMonthOrder")) {
                        if (!bmap.get("thisMonthOrder").toString().equals("0")) {
                            tvOrderMonth.setVisibility(View.VISIBLE);
                            tvOrderMonth.setText(bmap.get("thisMonthOrder").toString());
                        } else {
                            tvOrderMonth.setVisibility(View.GONE);
                        }

                    }

                    if (bmap.containsKey("allOrder")) {
                        if (!bmap.get("allOrder").toString().equals("0")) {
                            tvOrderAll.setVisibility(View.VISIBLE);
                            tvOrderAll.setText(bmap.get("allOrder").toString());

                        } else {
                            tvOrderAll.setVisibility(View.GONE);
                        }
                    }

                    if (bmap.containsKey("allMember")) {
                        if (!bmap.get("allMember").toString().equals("0")) {
                            tvMemberAll.setVisibility(View.VISIBLE);
                            tvMemberAll.setText(bmap.get("allMember").toString());

                        } else {
                            tvMemberAll.setVisibility(View.GONE);
                        }
                    }

                    if (bmap.containsKey("directMember")) {
                        if (!bmap.get("directMember").toString().equals("0")) {
                            tvMemberDirect.setVisibility(View.VISIBLE);
                            tvMemberDirect.setText(bmap.get("directMember").toString());

                        } else {
                            tvMemberDirect.setVisibility(View.GONE);
                        }
                    }

                    if (bmap.containsKey("indirectMember")) {
                        if (!bmap.get("indirectMember").toString().equals("0")) {
                            tvMemberIndirect.setVisibility(View.VISIBLE);
                            tvMemberIndirect.setText(bmap.get("indirectMember").toString());

                        } else {
                            tvMemberIndirect.setVisibility(View.GONE);
                        }
                    }

                    // Builds one image card per package. Every card with an id opens the same
                    // share dialog with pkgShareLink; the id only decides whether the card gets a
                    // listener.
                    if (bmap.containsKey("pkgList")) {
                        List<Map<String, Object>> list = JsonUtil.GetMapList(bmap.get("pkgList").toString());
                        for (int i = 0; i < list.size(); i++) {
                            Map<String, Object> map = list.get(i);

                            View goodsView = View.inflate(getContext(), R.layout.layout_pkg_share_item, null);
                            ImageView imgGoods = goodsView.findViewById(R.id.pkgShareItem_imgGoods);

                            if (map.containsKey("img")) {
                                Picasso.get()
                                        .load(ImageUtil.initUrl(map.get("img").toString()))
                                        .fit()
                                        .centerCrop()
                                        .config(Bitmap.Config.RGB_565)
                                        .into(imgGoods);
                            }

                            if (map.containsKey("id")) {
                                imgGoods.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showShareLinkDialog();
                                    }
                                });
                            }

                            llGoodsList.addView(goodsView);
                        }
                    }

                    // Unread notice badge; brRead lowers this number as notices are read, without
                    // a reload.
                    if (bmap.containsKey("annoucementUnread")) {
                        if (!bmap.get("annoucementUnread").toString().equals("0")) {
                            tvNotice.setVisibility(View.VISIBLE);
                            tvNotice.setText(bmap.get("annoucementUnread").toString());
                        } else {
                            tvNotice.setVisibility(View.GONE);
                        }
                    }

                    if (bmap.containsKey("pkgShareLink")) {
                        pkgShareLink = bmap.get("pkgShareLink").toString();
                    }

                    // Same row building as the non-marketer tips, into the marketer list; the
                    // section hides when the key is absent.
                    if (bmap.containsKey("poineerPrivilege")) {
                        List<Map<String, Object>> list = JsonUtil.GetMapList(bmap.get("poineerPrivilege").toString());
                        for (int j = 0; j < list.size(); j++) {
                            Map<String, Object> map = list.get(j);

                            View view = View.inflate(getContext(), R.layout.layout_sk_privilege_item, null);

                            ImageView imgIcon = view.findViewById(R.id.skTips_imgIcon);
                            TextView tvTitle = view.findViewById(R.id.skTips_tvTipsTiTle);
                            TextView tvDesc = view.findViewById(R.id.skTips_tvTipsDesc);

                            if (map.containsKey("iconimg")) {
                                Picasso.get()
                                        .load(ImageUtil.initUrl(map.get("iconimg").toString()))
                                        .config(Bitmap.Config.RGB_565)
                                        .fit()
                                        .centerInside()
                                        .placeholder(R.drawable.default_150_c)
                                        .into(imgIcon);
                            }

                            if (map.containsKey("title")) {
                                tvTitle.setText(map.get("title").toString());
                            }

                            if (map.containsKey("desc")) {
                                tvDesc.setText(map.get("desc").toString());
                            }

                            llTipsaf.addView(view);
                        }
                        llTipParent.setVisibility(View.VISIBLE);
                    } else {
                        llTipParent.setVisibility(View.GONE);
                    }

                    break;

                // Code 40200 resets the stored flag to "0" and reloads, which moves the user back
                // to the non-marketer layout. Codes 40000 and 40001 behave as in bfhandler.
                case 2:
                    if (msg.obj.toString().equals("40000")) {
                        Toast.makeText(getContext(), "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                        DataUtil.clearData(getContext());
                    } else if (msg.obj.toString().equals("40001")) {
                        Toast.makeText(getContext(), "参数错误", Toast.LENGTH_SHORT).show();
                    } else if (msg.obj.toString().equals("40200")) {
                        Toast.makeText(getContext(), "你不是导购员，请重新登录", Toast.LENGTH_SHORT).show();
                        DataUtil.upIsMarketer(getContext(), "0");
                        loadData();
                    } else {
                        Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * Shared by the four reload actions registered in onCreateView.
     */
    BroadcastReceiver br = new RegisterReceiver();

    /**
     * Both receivers are removed here. Any exception from unregistering, for example when no
     * activity is attached, is swallowed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getActivity().unregisterReceiver(br);
            getActivity().unregisterReceiver(brRead);
        } catch (Exception e) {

        }
    }

    /**
     * Reloads on every action it is registered for, whatever the intent holds.
     */
    class RegisterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            loadData();
        }
    }

    /**
     * Lowers the unread badge by one for each read broadcast, leaving the rest of the screen
     * untouched.
     */
    BroadcastReceiver brRead = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A hidden badge means no unread count to lower, so nothing changes.
            if (tvNotice.getVisibility() == View.VISIBLE) {
                int num = 0;

                try {
                    // If the text is not a number the error goes to the crash reporter and num
                    // stays 0. The decrement then gives -1 and the badge is hidden.
                    num = Integer.parseInt(tvNotice.getText().toString());
                } catch (NumberFormatException e) {
                    CrashReport.postCatchedException(e);
                }
                // Worked example: text "3" becomes "2"; text "1" gives 0, so the badge is hidden
                // rather than showing "0".
                if (--num > 0) {
                    tvNotice.setText(num + "");
                } else {
                    tvNotice.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * One Intent is built and its target chosen by the clicked id. An id with no case starts
     * nothing.
     */
    @Override
    public void onClick(View view) {
        Intent intent = new Intent();

        switch (view.getId()) {
            // Tapping the header opens login only when there is no token; logged-in taps do
            // nothing.
            case R.id.skBefore_llUserbf:
                if (Global.token.equals("")) {
                    intent.setClass(getContext(), LoginActivity.class);
                    startActivity(intent);
                }
                break;

            // Passes the last withDrawCash text, or "" if no marketer reply has arrived yet.
            case R.id.skAfter_tvToCash:
                intent.setClass(getContext(), CashActivity.class).putExtra("money", userMoney);
                startActivity(intent);
                break;

            // Today's list is filtered by the stamp from TimeUtil.getDayFirstTimeStamp().
            case R.id.skAfter_llOrderToday:
                intent.setClass(getContext(),
                        OrderListSKActivity.class).putExtra("stamp", TimeUtil.getDayFirstTimeStamp());
                startActivity(intent);
                break;

            // No stamp extra is sent here, unlike the today and all entries.
            case R.id.skAfter_llOrderMonth:
                intent.setClass(getContext(), OrderListSKActivity.class);
                startActivity(intent);
                break;

            // Both the all-orders row and the more link open the list with the same fixed stamp
            // value.
            case R.id.skAfter_llOrderAll:
            case R.id.skAfter_llOrderMore:
                intent.setClass(getContext(),
                        OrderListSKActivity.class).putExtra("stamp", "1000000000");
                startActivity(intent);
                break;

            // The team screen gets status "0", "1" or "2" for the all, direct and indirect rows.
            case R.id.skAfter_llMemberAll:
                intent.setClass(getContext(), MyTeamActivity.class).putExtra("status", "0");
                startActivity(intent);
                break;

            case R.id.skAfter_llMemberDirect:
                intent.setClass(getContext(), MyTeamActivity.class).putExtra("status", "1");
                startActivity(intent);
                break;

            case R.id.skAfter_llMemberIndirect:
                intent.setClass(getContext(), MyTeamActivity.class).putExtra("status", "2");
                startActivity(intent);
                break;

            // Carries the share link, name and picture from the last replies; each is "" until
            // set.
            case R.id.skAfter_tvInvite:
                intent.setClass(getContext(),
                        MyShareCodeActivity.class).putExtra("userCode", userCode)
                        .putExtra("userName", userName)
                        .putExtra("userPic", userPic);
                startActivity(intent);
                break;

            // The three notice entries differ only in the type extra: "0" here, "2" for questions,
            // "1" for notices.
            case R.id.skAfter_llLoading:
                intent.setClass(getContext(), NoticeListActivity.class).putExtra("type", "0");
                startActivity(intent);
                break;

            case R.id.skAfter_llQuestion:
                intent.setClass(getContext(), NoticeListActivity.class).putExtra("type", "2");
                startActivity(intent);
                break;

            case R.id.skAfter_llIdea:
                intent.setClass(getContext(), IdeaReturnActivity.class);
                startActivity(intent);
                break;

            case R.id.skAfter_rlMyIncome:
                intent.setClass(getContext(), MyIncomeActivity.class);
                startActivity(intent);
                break;

            case R.id.skAfter_llNotice:
                intent.setClass(getContext(), NoticeListActivity.class).putExtra("type", "1");
                startActivity(intent);
                break;
        }
    }

    /**
     * Opens the share sheet at the bottom of the screen, full display width, for the link kept in
     * pkgShareLink.
     */
    private void showShareLinkDialog() {
        // Fallback share image built from the app's host plus a fixed path.
        String default_pic = Global.urlHost + "mobile/themes/default/images/default_150_red.jpg";

        Dialog dialog = new ShareLinkDialog(getContext(),
                "示例商城邀请您开店，立马实现自买省钱，分享赚钱新模式",
                "只要花上398元起，立即开店并可选购喜欢的套餐商品，成为店主后，可以邀请朋友购买商品和服务，享受新零售赚钱",
                pkgShareLink,
                default_pic);
        dialog.getWindow().setGravity(Gravity.BOTTOM); //此处可以设置dialog显示的位置
        // The window attributes are read, changed and set back, because changing the width field
        // alone does not resize the window.
        WindowManager.LayoutParams params = (dialog).getWindow().getAttributes();

        //此处可以设置dialog宽度
        params.width = (dialog).getWindow().getWindowManager().getDefaultDisplay().getWidth();
        dialog.getWindow().setAttributes(params);
        // Shown after the gravity and width are applied, so it opens already in place.
        dialog.show();
    }
}
