/*
 * Shows one group-buy order, named by the order_id extra, and lets the user join it or share it.
 * loadData posts a joingroup request, and the handler fills the view from the JSON reply: status
 * image, goods, members, organizer and suggested goods. It also stores the attribute JSON, the
 * stock JSON, joyid, cha and the end time that later clicks use. CountdownRunnable re-posts itself
 * every second and switches the invite controls on or off. Joining goes through showProperty to an
 * attribute dialog, and doSubmit sends the purchase, whose reply buyhandle routes to the next
 * screen. Two broadcast receivers close the page or show a share-result dialog.
 */
package com.valtavex.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.adapter.InviteGridViewAdapter;
import com.valtavex.user.dialog.AttrBuyDialog;
import com.valtavex.user.dialog.AttrBuyDialogOld;
import com.valtavex.user.dialog.PinShareResultDialog;
import com.valtavex.user.enums.OrderTypeEnum;
import com.valtavex.user.goods.TuanGoodDetailActivity;
import com.valtavex.user.itembean.InviteLikeItem;
import com.valtavex.user.model.ShareModel;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.RoundBackgroundColorSpan;
import com.valtavex.user.util.UnitUtil;
import com.valtavex.user.view.MyGridView;
import com.squareup.picasso.Picasso;
import com.tencent.bugly.crashreport.CrashReport;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class InvitePinActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * llpinyou gets one avatar per joined member, and llbox gets one placeholder per open slot.
     * loadData empties both before each request, so a refresh does not add duplicates.
     */
    private LinearLayout llbox, llpinyou, llinvitebt;
    private ImageView imgState;//拼团状态

    private MyGridView gvYouLike;
    private InviteGridViewAdapter igvAdapter;

    private ImageView imggoods, imgpz, imgShare;//拼主
    private TextView tvgoodsname, tvsellinfo, tvgroupprice, tvoffprice, tvinvitetips, tvinvitebt, tvTimeTips;

    /**
     * attrJson and stockJson come from v2_attrs when stockUseTag is 1 and from goodsAttrInfo when
     * it is 0. showProperty passes them to the matching dialog.
     */
    private String attrJson = "";
    private String stockJson = "";//属性库存
    private String order_id = "";
    private String pzuser_id = "";//用户id
    private String goods_price = "";//商品单价
    private String goods_img = "";
    /**
     * These are public strings that start at "0". The handler overwrites them from goods_number
     * and single_limit when the goods object carries those keys.
     */
    public String goodsStock = "0";//商品库存
    public String goodslimit = "0";//商品限购
    private List<InviteLikeItem> listInviteLikeItem = new ArrayList<InviteLikeItem>(); //你可能喜欢

    /**
     * Holds the end time as epoch seconds after a successful parse. If parsing fails, it holds the
     * raw data_pay_time string, which CountdownRunnable then tries to read as a Long.
     */
    private String endtime = "";//拼单结束时间
    /**
     * Copied from the top-level groups_num of the reply, not from the goods object. The value "0"
     * makes the countdown show success and hide every invite control. Any other value is shown as
     * the count of open slots in the tips and the share title.
     */
    private String cha = "0";//差

    /**
     * Parsed from goods.people and kept at its last value if the text is not an integer. It sets
     * the placeholder count together with the length of the pinyou list.
     */
    private int pinnum = 0;//人数
    /**
     * Sent as pin_u in doSubmit and placed in the share link. showShare does nothing while it is
     * empty.
     */
    private String joyid = "";//拼id
    private String groupyou;
    private String groupz;

    private Handler timeHandler = new Handler();
    private CountdownRunnable timeRunnable = new CountdownRunnable();//倒计时

    private ShareModel shareModel = new ShareModel();
    /**
     * The handler sets this to true on every reply, and the countdown sets it to false after one
     * automatic share popup. Each load can therefore open the share popup once more on its own.
     */
    private Boolean isShowable = true;//为true时允许自动弹出分享

    private LinearLayout llServiceContent;
    private RelativeLayout rlMainGoods;

    private String type = "";
    private String goods_id = "";
    private String shareprice;
    /**
     * Lets the first countdown tick with time left make the share icon and invite bar visible, and
     * skips that on later ticks.
     */
    private Boolean isInviteShowable = false;

    /**
     * Set first in onDestroy. The reply handler and the countdown check it so they stop touching
     * views or re-posting after destruction.
     */
    private Boolean isDestroy = false;
    /**
     * A public flag read by ivReceiver. The result dialog shows only while it is true, and the
     * receiver clears it after showing one.
     */
    public Boolean isShareing = false;

    private PinShareResultDialog dlShareResult;
    private PtrClassicFrameLayout pcfContent;
    /**
     * Set from goods.g_version on each reply. It picks both the dialog class in showProperty and
     * the source of the attribute and stock JSON.
     */
    private int stockUseTag = 0;         //0默认老版,1新版

    /**
     * Needs initView to run first, because every view used here is looked up there.
     */
    private void initListener() {
        imgBack.setOnClickListener(this);
        tvinvitetips.setOnClickListener(this);
        tvinvitebt.setOnClickListener(this);
        gvYouLike.setOnItemClickListener(this);
        imgShare.setOnClickListener(this);
        rlMainGoods.setOnClickListener(this);
    }

    private void initView() {
        llbox = (LinearLayout) findViewById(R.id.invite_llbox);
        llpinyou = (LinearLayout) findViewById(R.id.invite_llpinyou);
        llinvitebt = (LinearLayout) findViewById(R.id.invite_llinvitebt);

        imgState = (ImageView) findViewById(R.id.invite_pin_imgState);
        gvYouLike = (MyGridView) findViewById(R.id.invite_gvYouLike);

        imggoods = (ImageView) findViewById(R.id.invite_imggoods);
        imgBack = (ImageView) findViewById(R.id.tuanAdd_imgBack);
        tvgoodsname = (TextView) findViewById(R.id.invite_tvgoodsname);
        tvsellinfo = (TextView) findViewById(R.id.invite_tvsellinfo);
        tvgroupprice = (TextView) findViewById(R.id.invite_tvgroupprice);
        tvoffprice = (TextView) findViewById(R.id.invite_tvoffprice);

        imgpz = (ImageView) findViewById(R.id.invite_imgpz);
        tvinvitetips = (TextView) findViewById(R.id.invite_tvinvitetips);
        tvinvitebt = (TextView) findViewById(R.id.invite_tvinvitebt);
        tvTimeTips = (TextView) findViewById(R.id.invite_tvTimeTips);

        imgShare = (ImageView) findViewById(R.id.tuanAdd_imgShare);

        rlMainGoods = (RelativeLayout) findViewById(R.id.invite_rlMainGoods);
        llServiceContent = (LinearLayout) findViewById(R.id.servicedetail_llServiceContent);
        pcfContent = (PtrClassicFrameLayout) findViewById(R.id.invite_pcfContent);

    }

    /**
     * Clears the member rows before sending, so the reply can rebuild them from scratch. The
     * request string holds the global token and order_id, and the reply goes to handler.
     */
    private void loadData() {
        llpinyou.removeAllViews();
        llbox.removeAllViews();
        String reqUrl = "token=" + Global.token + "&type=joingroup&order_id=" + order_id;
        post(reqUrl, handler);
    }

    /**
     * Both branches build the same kind of bottom dialog stretched to the display width, with the
     * price, image, attribute and stock JSON. They differ only in the dialog class. If stockUseTag
     * holds any value other than 0 or 1, nothing opens.
     */
    private void showProperty() {
        if (stockUseTag == 1) {
            AttrBuyDialog dl = new AttrBuyDialog(this, goods_price, goods_img, attrJson, stockJson, OrderTypeEnum.GroupBuy);
            dl.getWindow().setGravity(Gravity.BOTTOM);
            Window dialogWindow = dl.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
            lp.width = dialogWindow.getWindowManager().getDefaultDisplay().getWidth(); // 宽度
            dl.getWindow().setAttributes(lp);
            dl.show();
        } else if (stockUseTag == 0) {
            AttrBuyDialogOld dl = new AttrBuyDialogOld(this, goods_price, goods_img, attrJson, stockJson, OrderTypeEnum.GroupBuy);
            dl.getWindow().setGravity(Gravity.BOTTOM);
            Window dialogWindow = dl.getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
            lp.width = dialogWindow.getWindowManager().getDefaultDisplay().getWidth(); // 宽度
            dl.getWindow().setAttributes(lp);
            dl.show();
        }

    }

    /**
     * Adds goods_id, goods_type=3 and pin_u to the given request fragment and sends it to
     * buyhandle. pzuser_id is filled only from a reply that has pzuser. Until then this shows a
     * toast and sends nothing.
     */
    public void doSubmit(String json) {
        String url = json + "&goods_id=" + goods_id + "&goods_type=3&pin_u=" + joyid;

        if (!order_id.equals("") && !pzuser_id.equals("")) {
            post(url, buyhandle);
        } else {
            Toast.makeText(InvitePinActivity.this, "拼主资料不全", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tuanAdd_imgBack:
                finish();
                break;

            case R.id.invite_tvinvitetips:
            case R.id.tuanAdd_imgShare:
                showShare();
                break;

            case R.id.invite_tvinvitebt:
                // The action follows the button's current text. The handler sets the text to the
                // invite label when groupyou or groupz is "1". Only the exact join label opens the
                // attribute dialog, and any other text does nothing.
                if (tvinvitebt.getText().toString().equals("参与拼团")) {
                    showProperty();
                } else if (tvinvitebt.getText().toString().equals("邀请好友拼单")) {
                    showShare();
                }
                break;

            case R.id.invite_rlMainGoods:
                Intent intent = new Intent();
                // goods_id and type both come from the goods object, so tapping before the first
                // reply only shows this toast.
                if (goods_id.equals("") || type.equals("")) {
                    Toast.makeText(this, "参数不全,无法进入商品", Toast.LENGTH_SHORT).show();
                    break;
                }
                intent.putExtra("goods_id", goods_id);
                // Type "1" opens the group goods detail and type "4" opens the service detail. Any
                // other type shows its value in a toast.
                if (type.equals("1")) {
                    intent.setClass(this, TuanGoodDetailActivity.class);
                    startActivity(intent);
                } else if (type.equals("4")) {
                    intent.setClass(this, ServiceDetailActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, "未知类型" + type, Toast.LENGTH_SHORT).show();
                }
                break;
            default:

                break;
        }
    }

    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply that arrives after onDestroy is dropped, so it never touches views of a
            // destroyed activity.
            if (isDestroy) {
                return;
            }
            hideProgress();

            isShowable = true;

            // what 1 carries a JSON object to parse, and what 2 carries a message to show as a
            // toast. Other values only hide the progress indicator.
            switch (msg.what) {
                case 1:
                    Map<String, Object> datamap = JsonUtil.Json2Map(msg.obj.toString());

                    if (datamap.containsKey("group_status")) {
                        String status = datamap.get("group_status").toString();
                        //0 拼团失败 1 拼团中 2拼团成功
                        switch (status) {
                            case "2":
                                imgState.setImageResource(R.drawable.tuan_success);
                                break;
                            case "1":
                                imgState.setImageResource(R.drawable.tuan_ing);
                                break;
                            default:
                                imgState.setImageResource(R.drawable.tuan_fail);
                                break;
                        }
                    }



                    if (datamap.containsKey("goods")) {
                        Map<String, Object> goodsmap = JsonUtil.Json2Map(datamap.get("goods").toString());

                        // This compares the raw map value with "1", so only a string "1" selects
                        // the new attribute format. A missing key or any other value sets
                        // stockUseTag to 0.
                        if (goodsmap.containsKey("g_version") && goodsmap.get("g_version").equals("1")) {
                            stockUseTag = 1;
                            Map<String, Object> v2AttrsMap = JsonUtil.Json2Map(goodsmap.get("v2_attrs").toString());

                            if (v2AttrsMap.containsKey("attr_info")) {
                                attrJson = v2AttrsMap.get("attr_info") .toString();
                            }

                            if (v2AttrsMap.containsKey("attr_stock")) {
                                stockJson = v2AttrsMap.get("attr_stock").toString();
                            }

                        } else {
                            stockUseTag = 0;
                        }



                        if (goodsmap.containsKey("goods_name")) {
                            shareModel.setDesc(goodsmap.get("goods_name").toString());
                            if (goodsmap.containsKey("is_official_platform") && goodsmap.get("is_official_platform").toString().equals("1")) {
                                // The prefix has two spaces, the label and three spaces, seven
                                // characters in all. The span covers 0 to 6, so the background
                                // spans the label and two spaces, and the third space separates it
                                // from the name.
                                Spannable spanText = new SpannableString("  自营   " + goodsmap.get("goods_name").toString());//将自营 设置背景色
                                RoundBackgroundColorSpan textSpan = new RoundBackgroundColorSpan(
                                        Color.parseColor("#ff0000"), Color.parseColor("#FFFFFF"), UnitUtil.sp2px(InvitePinActivity.this,10));
                                spanText.setSpan(textSpan, 0, 6, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                                tvgoodsname.setText(spanText);

                            } else {
                                tvgoodsname.setText(goodsmap.get("goods_name").toString());
                            }

                        }
                        if (goodsmap.containsKey("goods_img")) {
                            goods_img = goodsmap.get("goods_img").toString();
                            // An empty image path makes the share card use the host's default
                            // image. Picasso still loads the same empty path, so the placeholder
                            // drawable stays on screen.
                            if (goods_img.equals("")) {
                                shareModel.setImgUrl(Global.urlHost + "mobile/themes/default/images/default_150.jpg");
                            } else {
                                shareModel.setImgUrl(ImageUtil.initUrl(goodsmap.get("goods_img").toString()));
                            }

                            Picasso.get().
                                    load(ImageUtil.initUrl(goodsmap.get("goods_img").toString())).
                                    fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150).
                                    into(imggoods);
                        }

                        if (goodsmap.containsKey("new_price")) {
                            tvoffprice.setText("拼单省" + goodsmap.get("new_price").toString() + "元");
                        }
                        if (goodsmap.containsKey("goods_price")) {
                            // The same goods_price value is stored twice: shareprice goes into the
                            // share title, and goods_price goes to the attribute dialog.
                            shareprice = goodsmap.get("goods_price").toString();
                            goods_price = goodsmap.get("goods_price").toString();

                        }

                        if (goodsmap.containsKey("goods_amount")) {
                            tvgroupprice.setText("¥" + goodsmap.get("goods_amount").toString());

                        }
                        // The goods-level groups_num here is the group size shown in the sales
                        // line. It is a different value from the top-level groups_num that becomes
                        // cha.
                        if (goodsmap.containsKey("groups_num") && datamap.containsKey("goodsnum")) {
                            tvsellinfo.setText(goodsmap.get("groups_num") + "人拼单，已售" + datamap.get("goodsnum") + "件");
                        }
                        if (goodsmap.containsKey("goods_id")) {
                            goods_id = goodsmap.get("goods_id").toString();
                        }
                        if (goodsmap.containsKey("single_limit")) {
                            goodslimit = goodsmap.get("single_limit").toString();
                        }
                        if (goodsmap.containsKey("type")) {
                            type = goodsmap.get("type").toString();
                        }
                        if (goodsmap.containsKey("people")) {
                            try {
                                pinnum = Integer.parseInt(goodsmap.get("people").toString());
                            } catch (NumberFormatException e) {
                                CrashReport.postCatchedException(e);
                            }
                        }
                        if (goodsmap.containsKey("goods_number")) {
                            goodsStock = goodsmap.get("goods_number").toString();
                        }
                    }
                    // This block runs after the goods block, so stockUseTag is already set for
                    // this reply. Old-format attributes are read only when the new format was not
                    // selected.
                    if (datamap.containsKey("goodsAttrInfo") && stockUseTag == 0) {
                        Map<String, Object> attrInfoMap = JsonUtil.Json2Map(datamap.get("goodsAttrInfo").toString());

                        if (attrInfoMap.containsKey("attr")) {
                            attrJson = attrInfoMap.get("attr").toString();
                        }
                        if (attrInfoMap.containsKey("attr_stock")) {
                            stockJson = attrInfoMap.get("attr_stock").toString();
                        }
                    }

                    //你可能喜欢的
                    if (datamap.containsKey("cnxh")) {
                        InviteLikeItem item;
                        listInviteLikeItem.clear();
                        List<Map<String, Object>> cnxhmap = JsonUtil.GetMapList(datamap.get("cnxh").toString());
                        Map<String, Object> map;
                        for (int i = 0; i < cnxhmap.size(); i++) {
                            map = cnxhmap.get(i);
                            // An entry is kept only if all six keys are present, and others are
                            // skipped without notice. is_official_platform is optional and
                            // defaults to "0".
                            if (map.containsKey("goods_img") && map.containsKey("goods_name") && map.containsKey("group_buying") && map.containsKey("num") && map.containsKey("goods_id") && map.containsKey("type")) {
                                item = new InviteLikeItem(map.get("goods_img").toString(), map.get("goods_name").toString(), map.get("group_buying").toString(), map.get("num").toString(), map.get("goods_id").toString(), map.get("type").toString(),
                                        map.containsKey("is_official_platform")?map.get("is_official_platform").toString():"0"
                                );
                                listInviteLikeItem.add(item);
                            }
                        }
                        // A new adapter is built on the refilled list each time, so the grid
                        // always shows the latest suggestions.
                        igvAdapter = new InviteGridViewAdapter(InvitePinActivity.this, listInviteLikeItem);
                        igvAdapter.notifyDataSetChanged();
                        gvYouLike.setAdapter(igvAdapter);
                    }

                    //判断拼单人数
                    if (datamap.containsKey("groups_num")) {
                        cha = datamap.get("groups_num").toString();
                    }

                    if (datamap.containsKey("joyid")) {
                        joyid = datamap.get("joyid").toString();
                    }
                    if (datamap.containsKey("groupyou")) {
                        groupyou = datamap.get("groupyou").toString();
                        // groupyou and groupz are saved either way. Either one equal to "1"
                        // switches the button to inviting, and the countdown also uses them to
                        // decide on the automatic share popup.
                        if (datamap.get("groupyou").toString().equals("1")) {
                            tvinvitebt.setText("邀请好友拼单");

                        }
                    }

                    if (datamap.containsKey("groupz")) {
                        groupz = datamap.get("groupz").toString();
                        if (datamap.get("groupz").toString().equals("1")) {
                            tvinvitebt.setText("邀请好友拼单");

                        }
                    }

                    //拼单结束时间
                    if (datamap.containsKey("data_pay_time")) {
                        try {
                            // Parses the time in the device's default time zone and keeps whole
                            // seconds. For example, 1,700,000,123,456 ms becomes "1700000123".
                            SimpleDateFormat sdr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date = sdr.parse(datamap.get("data_pay_time").toString());
                            //将时间转成时间戳
                            endtime = date.getTime() / 1000 + ""; //  时间戳
                        } catch (ParseException e) {
                            endtime = datamap.get("data_pay_time").toString();
                            CrashReport.postCatchedException(e);
                        }

                        // Starts the countdown at once on the main thread, and from then on the
                        // runnable re-posts itself every second.
                        timeHandler.postDelayed(timeRunnable, 0);// 使用 Handler 的 postDelayed(Runnable, long) 方法

                    }

                    //拼下面显示用户列表
                    if (datamap.containsKey("pinyou")) {
                        View view;
                        List<Map<String, Object>> pinyoumap = JsonUtil.GetMapList(datamap.get("pinyou").toString());

                        int len = pinyoumap.size();
                        // Each member row inflates an avatar view. A member without user_picture
                        // still gets the view with its layout's default image.
                        for (int i = 0; i < len; i++) {
                            view = View.inflate(InvitePinActivity.this, R.layout.layout_pin_userimg, null);
                            ImageView imgUser = (ImageView) view.findViewById(R.id.pin_imgUser);
                            if (pinyoumap.get(i).containsKey("user_picture")) {
                                Picasso.get().
                                        load(ImageUtil.initUrl(pinyoumap.get(i).get("user_picture").
                                                toString())).
                                        fit().
                                        centerCrop().transform(new ImageCircleTransformUtil()).
                                        placeholder(R.drawable.default_150_c).
                                        into(imgUser);
                            }

                            llpinyou.addView(view);
                        }

                        // Adds pinnum - len - 1 placeholder views. With pinnum 5 and 2 members
                        // that is 5 - 2 - 1 = 2 placeholders. When the result is zero or negative,
                        // the loop adds none.
                        for (int i = 0; i < pinnum - len - 1; i++) {
                            view = View.inflate(InvitePinActivity.this, R.layout.layout_order_question, null);
                            llbox.addView(view);
                        }
                    }
                    //拼主信息
                    if (datamap.containsKey("pzuser")) {
                        Map<String, Object> pzusermap = JsonUtil.Json2Map(datamap.get("pzuser").toString());
                        if (pzusermap.containsKey("user_picture")) {
                            // A random query string gives each load a new URL, so Picasso's cache
                            // keyed by that URL does not serve an older organizer picture.
                            Picasso.get().
                                    load(ImageUtil.initUrl(pzusermap.get("user_picture").toString()) + "?" + Math.random()).
                                    fit().
                                    centerCrop().transform(new ImageCircleTransformUtil()).
                                    placeholder(R.drawable.default_150).
                                    into(imgpz);
                        }

                        if (pzusermap.containsKey("user_id")) {
                            pzuser_id = pzusermap.get("user_id").toString();
                        }

                    }
                    break;
                case 2:
                    Toast.makeText(InvitePinActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_pin);
        Intent intent = getIntent();

        // A missing order_id only shows a toast, and the page still builds and sends the request.
        if (!intent.hasExtra("order_id")) {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
        }
        order_id = intent.getStringExtra("order_id");

        initView();
        initListener();
        // The first load runs before the receivers are registered, and the pull-to-refresh hook is
        // set up right after it.
        loadData();
        reLoadData();
        registerReceiver(broadcastReceiver, new IntentFilter("invite_pin_refresh"));
        registerReceiver(ivReceiver, new IntentFilter("hide_share_dialog"));
    }

    /**
     * Routes the purchase reply. On what 1, type "1" goods go to address setup or goods order
     * entry, and type "4" goods go to service order entry.
     */
    Handler buyhandle = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    Intent intent = new Intent();
                    if (type.equals("1")) {
                        Map<String, Object> datamap = JsonUtil.Json2Map(msg.obj.toString());
                        // If consignee is "false", the user goes to the address list in
                        // addrManager mode. Otherwise the raw reply goes on to order entry with
                        // order and organizer ids. Without the key, nothing opens.
                        if (datamap.containsKey("consignee")) {
                            if (datamap.get("consignee").toString().equals("false")) {
                                Toast.makeText(InvitePinActivity.this, "需要先填写收货人信息", Toast.LENGTH_SHORT).show();
                                intent.putExtra("type", "addrManager");
                                intent.setClass(InvitePinActivity.this, AddressListActivity.class);
                            } else {
                                intent.putExtra("data", msg.obj.toString());
                                intent.putExtra("goods_type", "3");
                                intent.putExtra("order_id", order_id);
                                intent.putExtra("pzuser_id", pzuser_id);
                                intent.setClass(InvitePinActivity.this, GoodsOrderAddActivity.class);
                            }
                            startActivity(intent);
                        }
                    } else if (type.equals("4")) {
                        intent.putExtra("data", msg.obj.toString());
                        intent.putExtra("goods_type2", "3");
                        intent.putExtra("order_id", order_id);
                        intent.putExtra("pzuser_id", pzuser_id);
                        intent.setClass(InvitePinActivity.this, ServiceOrderAddActivity.class);
                        startActivity(intent);
                    }

                    break;
                case 2:
                    // The "unBindMobile" message opens the bind-mobile page and is also shown as a
                    // toast.
                    if (msg.obj.toString().equals("unBindMobile")) {
                        intent = new Intent();
                        intent.setClass(InvitePinActivity.this, BindMobileActivity.class);
                        startActivity(intent);
                    }
                    Toast.makeText(InvitePinActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                // what 5 opens the address edit page with no extras.
                case 5:
                    intent = new Intent();
                    intent.setClass(InvitePinActivity.this, AddressEditActivity.class);
                    startActivity(intent);
                    break;
            }

        }
    };

    @Override
    protected void onDestroy() {
        // Set before super.onDestroy, so callbacks still queued see it and stop.
        isDestroy = true;
        super.onDestroy();
        // Both receivers are unregistered in one try block, and any exception from it is ignored.
        try {
            unregisterReceiver(broadcastReceiver);
            unregisterReceiver(ivReceiver);
        } catch (Exception e) {
            // 接收器未注册时忽略
        }
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                // The page closes only for a refresh broadcast with the same order_id. A broadcast
                // without that extra throws, and the exception goes to the crash reporter.
                if (intent.getStringExtra("order_id").equals(order_id)) {
                    finish();
                }
            } catch (Exception e) {
                CrashReport.postCatchedException(e);
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads the goods type and id from the tapped cell's ViewHolder tag. Type "1" and "4" open
        // detail pages, and any other type shows a toast and returns.
        InviteGridViewAdapter.ViewHolder holder = (InviteGridViewAdapter.ViewHolder) view.getTag();

        Intent intent = new Intent();

        if (holder.goodstype.equals("1")) {
            intent.setClass(this, TuanGoodDetailActivity.class);
        } else if (holder.goodstype.equals("4")) {
            intent.setClass(this, ServiceDetailActivity.class);
        } else {
            Toast.makeText(this, "未知类型", Toast.LENGTH_SHORT).show();
            return;
        }

        intent.putExtra("goods_id", holder.goodsid);
        this.startActivity(intent);
    }

    class CountdownRunnable implements Runnable {
        @Override
        public void run() {
            // cha "0" means no slots are left. The run shows success, hides every invite control
            // and does not re-post, which ends the countdown.
            if (cha.equals("0")) {
                tvTimeTips.setText(Html.fromHtml("<font color='#FF0000'>拼团成功!</font>"));
                tvinvitebt.setVisibility(View.GONE);
                imgShare.setVisibility(View.GONE);
                llinvitebt.setVisibility(View.GONE);
                return;
            }
            long nowDate = System.currentTimeMillis() / 1000;
            Long te; //截止时间的时间戳
            try {
                // If endtime is not a number, for example a data_pay_time that failed to parse,
                // the error is reported and the countdown stops without re-posting.
                te = new Long(endtime);
            } catch (NumberFormatException e) {
                CrashReport.postCatchedException(e);
                return;
            }
            Long wei = te - nowDate;  //剩余秒数
            // Remaining seconds are split into hours, minutes and seconds, each padded to two
            // digits. For example, 3725 gives 1, 2 and 5, shown as "01:02:05". Hours are not
            // capped at 24.
            if (Integer.parseInt(String.valueOf(wei)) > 0) {
                int hours = Integer.parseInt(String.valueOf(wei)) / 3600;//一个小时3600秒
                String hours_str = String.valueOf(hours);
                int mint = (Integer.parseInt(String.valueOf(wei)) % 3600) / 60;
                String mint_str = String.valueOf(mint);
                int sec = (Integer.parseInt(String.valueOf(wei))) % 60;
                String sec_str = String.valueOf(sec);
                if (hours < 10) {
                    hours_str = "0" + hours_str;
                }
                if (mint < 10) {
                    mint_str = "0" + mint_str;
                }
                if (sec < 10) {
                    sec_str = "0" + sec_str;
                }
                String info = "仅剩<font color='#FF0000'>" + cha + "</font>个名额，<font color='#FF0000'>" + hours_str + ":" + mint_str + ":" + sec_str + "</font>后结束";
                tvTimeTips.setText(Html.fromHtml(info));
                // Re-posts only while the activity lives, so the tick loop stops after onDestroy.
                if (!isDestroy) {
                    timeHandler.postDelayed(timeRunnable, 1000);
                }

                if (!isInviteShowable) {
                    imgShare.setVisibility(View.VISIBLE);
                    llinvitebt.setVisibility(View.VISIBLE);
                    isInviteShowable = true;
                }
                // The share popup opens automatically only on a tick with time left, when
                // isShowable is true and the user is organizer or member (groupz or groupyou "1").
                // It then waits for the next reply to reset isShowable.
                if (isShowable) {
                    if ("1".equals(groupz) || "1".equals(groupyou)) {
                        showShare();
                        isShowable = false;
                    }
                }
            } else {
                tvTimeTips.setText(Html.fromHtml("<font color='#FF0000'>该拼单已结束</font>"));
                imgShare.setVisibility(View.GONE);
                llinvitebt.setVisibility(View.GONE);
            }
        }
    }

    private void showShare() {

        // With cha "2", shareprice "39.9" and a goods name N, the title becomes "【仅剩2个名额】39.9元N".
        // The link carries joyid, and the popup is anchored at the bottom of llServiceContent.
        if (!joyid.equals("")) {
            shareModel.setTitle("【仅剩" + cha + "个名额】" + shareprice + "元" + shareModel.getDesc());
            shareModel.setLinkUrl(Global.urlHost + "mobile/index.php?r=user/group/joy&joyid=" + joyid);

            ShareInvitePopWin shareInvitePopWin = new ShareInvitePopWin(InvitePinActivity.this, shareModel.getTitle(), shareModel.getDesc(), shareModel.getLinkUrl(), shareModel.getImgUrl(), cha);
            shareInvitePopWin.showAtLocation(llServiceContent, Gravity.BOTTOM, 0, 0);
        }
    }

    private void reLoadData() {
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Waits one second and then reloads. refreshComplete is called right after the
                // request is sent, not when the reply comes. The isFinishing check skips the
                // reload if the page is already closing.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;

                        loadData();
                        pcfContent.refreshComplete();
                    }
                }, 1000);

            }
        });

    }


    /**
     * Runs on "hide_share_dialog". If isShareing is set, it shows the share-result dialog at
     * display width minus 82dp and clears the flag, so one broadcast gives at most one dialog.
     */
    BroadcastReceiver ivReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (isShareing) {
                dlShareResult = new PinShareResultDialog(InvitePinActivity.this);
                Window dialogWindow = dlShareResult.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
                lp.width = dialogWindow.getWindowManager().getDefaultDisplay().getWidth() - UnitUtil.dp2px(InvitePinActivity.this, 82); // 宽度
                dlShareResult.getWindow().setAttributes(lp);
                dlShareResult.show();
                isShareing = false;
            }
        }
    };

}
