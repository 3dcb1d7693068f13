/*
 * Shows a service shop's home page: it takes the shop id from the launching intent, posts one
 * request for the page data, and the `handler` field parses the JSON reply into the shop header,
 * star rows, up to three service items, up to two comments, nearby recommendations and the image
 * slider. Fields filled there (name, phone, code, coordinates, balance, collect flag, share data)
 * are read later by `onClick`, which starts calls, chat, sharing, the code page, face pay,
 * collecting and navigation. Collect and uncollect requests report back through their own
 * handlers, and only those handlers change `isCollect`. Phone calls and in-app navigation go
 * through EasyPermissions, and the granted callback resumes the pending action; navigation opens
 * the AMap route page with this activity as its callback. Scrolling fades the title bar in over
 * the first 960 pixels.
 */
package com.valtavex.user;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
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

import pub.devrel.easypermissions.EasyPermissions;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviType;
import com.amap.api.navi.INaviInfoCallback;
import com.amap.api.navi.model.AMapNaviLocation;
import com.valtavex.user.ab.view.AbOnChangeListener;
import com.valtavex.user.ab.view.AbSlidingPlayView;
import com.valtavex.user.callbacks.MapItemClickCallBack;
import com.valtavex.user.dialog.MapSelDialog;
import com.valtavex.user.dialog.ShareLinkDialog;
import com.valtavex.user.dialog.ShowPicDialog;
import com.valtavex.user.goods.TuanGoodDetailActivity;
import com.valtavex.user.helper.ThirdPartyMapsGuide;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.StatusBarUtil;
import com.valtavex.user.util.UnitUtil;
import com.valtavex.user.view.ObservableScrollView;
import com.valtavex.user.view.RecyclerImageView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 服务商铺主页
 */
public class ServiceIndexActivity extends BaseActivity implements View.OnClickListener, INaviInfoCallback, EasyPermissions.PermissionCallbacks {

    /**
     * Mirrors whether the current user has collected this shop. It is set from the page data's
     * Collection flag and flipped only after an add or cancel request succeeds; `onClick` reads it
     * to choose which of the two requests to send.
     */
    private Boolean isCollect = false;
    /**
     * All of these start as empty strings, so the `equals("")` checks in `onClick`, `callMobile`
     * and `showShareLinkDialog` treat data that has not arrived yet as absent. `shopId` comes from
     * the launching intent; the rest are filled by the page-data handler.
     */
    private String shareTitle = "", shareDesc = "", shareLinkUrl = "", shareImgUrl = "", storeCode = "", storeLogo = "",shopTel = "",shopId = "";
    private String shopname = "";
    //导航目的地
    private LatLng latLng;
    /**
     * `vTop` is the bar backdrop faded in by the scroll listener. `vLoad` is the loading overlay
     * that covers the page until the first successful response hides it.
     */
    private View vTop, vLoad;
    //标题栏
    private RelativeLayout rlTitle;
    private AbSlidingPlayView slidder;//轮播图ViewPager
    private ArrayList<View> allListView;//轮播图数据
    private ShowPicDialog showPicDialog;//查看大图对话框
    private RelativeLayout rlSliderBox;//轮播图容器
    private ImageView imgBack, imgFav, imgCall, imgKefu;//返回按钮、收藏按钮、电话按钮、客服按钮
    private LinearLayout llShare, llStar, llAllComment, llComment, llPointBox, llCommentStar,
            llMoreItems, llCode, llItems, llNearby, llLoad;//分享按钮、商家评星、全部评价按钮、商家评论、轮播图圆点、评论星、更多产品按钮、商家二维码、商家服务列表、附近热门商家、加载失败区域
    private TextView tvFacePay, tvMoreItems, tvAddress, tvCommentScore, tvUserCommentQty, tvOneCost, tvShopName, tvServiceItemQty,
            tvMoreInfo,tvTips;//当面付款、更多产品、商家地址、商家评分、评论条数、人均消费、商家名称、服务项数量、更多信息描述、加载失败描述
    private ObservableScrollView svmain;//区域滚动层

    /**
     * Request codes passed to EasyPermissions; `onPermissionsGranted` and `onPermissionsDenied`
     * compare against them to tell a phone-call request from a navigation request.
     */
    private int REQUEST_CODE_CALL_PHONE = 1000, REQUEST_CODE_LOCATION = 1001;
    //账户余额
    private double balance = 0;

    ///MARK:-加载完成后，初始化轮播图数据
    private void initViewPager(String slider1) {
        // Play settings are applied before any views are added; the null checks guard only the
        // settings and the view removal.
        if (slidder != null) {
            slidder.setPlayType(0);
            slidder.setSleepTime(3000);
        }
        // The previous page list is dropped and replaced, so a rebuild starts from an empty list
        // instead of adding to the old images.
        if (allListView != null) {
            allListView.clear();
            allListView = null;
        }
        allListView = new ArrayList<>();
        // Each entry of the slider JSON array is a map whose img value holds the picture path.
        List images = JsonUtil.GetMapList(slider1);
        if (slidder != null) {
            slidder.removeAllViews();
        }
        //清除盛载点的父容器
        llPointBox.removeAllViews();
        // One page is built per image, and one dot per image only when there are at least two
        // images; a single image gets no dots.
        for (int i = 0; i < images.size(); i++) {
            //多于一张图片时展示滚动点
            if (images.size() > 1) {
                View pointV = new View(ServiceIndexActivity.this);
                // Dots are 20 by 20 pixels with a 20-pixel left gap. The enabled state drives the
                // selector drawable, so only the first dot starts lit.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(20, 20);
                layoutParams.leftMargin = 20;
                pointV.setBackgroundResource(R.drawable.selector_point_background);
                pointV.setLayoutParams(layoutParams);
                pointV.setEnabled(false);
                llPointBox.addView(pointV);
                llPointBox.getChildAt(0).setEnabled(true);
            }
            // Each page is inflated from `pic_item` and only its `ImageView` is used; the whole
            // inflated view becomes the slider page.
            View view1 = LayoutInflater.from(this).inflate(R.layout.pic_item, null);
            ImageView img1 = (ImageView) view1.findViewById(R.id.pic_item);
            // Paths starting with ../ lose those three characters before loading, e.g.
            // ../img/a.jpg becomes img/a.jpg; other paths are passed as they are. The image index
            // is passed along so each load is delayed by its position.
            if (((Map) images.get(i)).get("img").toString().startsWith("../")) {
                loadRemotePic(((Map) images.get(i)).get("img").toString().substring(3, ((Map) images.get(i)).get("img").toString().length()), img1, i);
            } else {
                loadRemotePic(((Map) images.get(i)).get("img").toString(), img1, i);
            }
            allListView.add(view1);
        }
        // All pages are handed to the slider in one call, after the loop has filled the list.
        slidder.addViews(allListView);
        //开始轮播
        slidder.startPlay();
        //页面切换时更新圆点
        slidder.setOnPageChangeListener(new AbOnChangeListener() {
            // Every dot is disabled first, then only the dot at the new page index is enabled, so
            // a single dot stays lit as the pages turn.
            @Override
            public void onChange(int position) {
                //获取所有导航灰色小点，并置为灰色
                for (int i = 0; i < llPointBox.getChildCount(); i++) {
                    llPointBox.getChildAt(i).setEnabled(false);
                }
                //选择的变亮
                llPointBox.getChildAt(position).setEnabled(true);
            }
        });
    }

    /**
     * Shows the default picture at once and delays the real download by the image index times one
     * second. For example, the third image (index 2) starts loading after 2000 ms, so slider
     * images load one after another instead of all at once.
     */
    private void loadRemotePic(String url, ImageView imgView, int i) {
        imgView.setImageResource(R.drawable.default_150);
        Handler handler = new Handler();
        int time = i * 1000;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The request neither reads from nor writes to Picasso's memory cache. It fits and
                // center-crops to the view and decodes as RGB_565, which uses half the bytes per
                // pixel of ARGB_8888.
                Picasso.get()
                        .load(ImageUtil.initUrl(url))
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .fit()
                        .centerCrop()
                        .config(Bitmap.Config.RGB_565)
                        .placeholder(R.drawable.default_150)
                        .into(imgView);
            }
        }, time);
    }


    ///MARK:-顶部收藏按钮UI改变
    private void showFavUi() {
        // Picks the faved icon when `isCollect` is true, otherwise the plain one; it is called
        // after every change to `isCollect`.
        imgFav.setImageResource(isCollect ? R.drawable.common_icon_faved2 : R.drawable.service_index_icon_fav);
    }

    //页面数据加载回调
    Handler handler = new Handler() {
        // Receives the page-data response. `what` 1 carries the JSON text in `obj`, and `what` 2
        // carries an error text in `obj`. The progress indicator is hidden before either case
        // runs.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1://表示请求页面成功
                    // Hiding the overlay here is what later lets a failed refresh keep the page
                    // shown rather than switching to the error area.
                    vLoad.setVisibility(View.GONE);//加载页面
                    // The reply is a JSON object whose sections (shopdetail, serviceItems,
                    // shopcomment, moremsg, nearrecommend, shoplut, balance) are each optional; a
                    // section is handled only when its key is present.
                    Map map = JsonUtil.Json2Map(msg.obj.toString());
                    if (map.containsKey("shopdetail")) {
                        Map detail = JsonUtil.Json2Map(map.get("shopdetail").toString());
                        // The shop name fills the share title, the name later passed to the code
                        // page, face pay and navigation, and the visible title.
                        if (detail.containsKey("shopname")) {
                            shareTitle = detail.get("shopname").toString();
                            shopname = detail.get("shopname").toString();
                            tvShopName.setText(detail.get("shopname").toString());
                        }
                        if (detail.containsKey("street_desc")) {
                            shareDesc = detail.get("street_desc").toString();
                        }
                        if (detail.containsKey("logo_thumb")) {
                            storeLogo = detail.get("logo_thumb").toString();
                            // `storeLogo` keeps the raw path for the code page, while
                            // `shareImgUrl` holds the full URL from `ImageUtil.initUrl`, used for
                            // sharing and face pay.
                            shareImgUrl = ImageUtil.initUrl(detail.get("logo_thumb").toString());
                        }
                        if (detail.containsKey("shopcode")) {
                            storeCode = detail.get("shopcode").toString();
                        }
                        // Coordinates are set only when both keys exist. Otherwise `latLng` stays
                        // null, and the address click shows a toast instead of the map chooser.
                        if (detail.containsKey("lat") && detail.containsKey("lng")) {
                            // Both values are parsed as doubles, and latitude is passed to
                            // `LatLng` first.
                            latLng = new LatLng(Double.parseDouble(detail.get("lat").toString()), Double.parseDouble(detail.get("lng").toString()));
                        }
                        //增加星级判断
                        if (detail.containsKey("score")) {
                            // Old stars are removed first, so a reload rebuilds the row instead of
                            // adding five more.
                            llStar.removeAllViews();
                            //星号总数为：5
                            for (int i = 0; i < 5; i++) {
                                double evaluate_width = Double.parseDouble(detail.get("score").toString());
                                View view = View.inflate(ServiceIndexActivity.this, R.layout.activity_star_item, null);
                                ImageView imgStar = (ImageView) view.findViewById(R.id.starItem_imgStar);
                                // A star lights when the score is greater than its index plus 0.5.
                                // A score of 3.6 lights stars 0 to 3 (3.5 < 3.6) and leaves the
                                // fifth dark, while exactly 3.5 lights only three.
                                if (i + 0.5 < evaluate_width) {
                                    imgStar.setImageResource(R.drawable.comment_icon_star1);
                                } else {
                                    imgStar.setImageResource(R.drawable.comment_icon_star0);
                                }
                                llStar.addView(view);
                            }
                        }
                        if (detail.containsKey("Collection")) {
                            // Only the exact text true counts as collected; any other value means
                            // not collected.
                            isCollect = detail.get("Collection").toString().equals("true");
                            showFavUi();
                        }
                        if (detail.containsKey("percapita")) {
                            // The per-capita cost is shown with a ¥ prefix exactly as the server
                            // sent it, with no number formatting.
                            tvOneCost.setText("人均¥" + detail.get("percapita").toString());
                        }
                        if (detail.containsKey("address")) {
                            tvAddress.setText(detail.get("address").toString());
                        }
                        if (detail.containsKey("mobile")) {
                            shopTel = detail.get("mobile").toString();
                        }
                    }//商铺基本信息
                    if (map.containsKey("serviceItems")) {
                        Map serviceItems = JsonUtil.Json2Map(map.get("serviceItems").toString());
                        if (serviceItems.containsKey("servicenum")) {
                            tvServiceItemQty.setText("服务项目（" + serviceItems.get("servicenum").toString() + "）");
                            //当项目列表展示超过三个时，启用更多项目
                            int count = Integer.parseInt(serviceItems.get("servicenum").toString());
                            // Example: a servicenum of 7 shows the more-items row with 查看其它4个产品,
                            // because three items are listed on this page; a value of 3 or fewer
                            // hides the row.
                            if (count > 3) {
                                llMoreItems.setVisibility(View.VISIBLE);
                                count -= 3;
                                tvMoreItems.setText("查看其它" + count + "个产品 ");
                            } else {
                                llMoreItems.setVisibility(View.GONE);
                            }
                        }
                        //商家服务项目列表部分
                        if (serviceItems.containsKey("servicexm")) {
                            //解析商家服务项目列表
                            List list = JsonUtil.GetMapList(serviceItems.get("servicexm").toString());
                            // At most three items are inflated, which matches the three subtracted
                            // in the more-items count above.
                            int count = 0;
                            if (list.size() > 3) {
                                count = 3;//只显示三个商品列表
                            } else {
                                count = list.size();
                            }
                            for (int i = 0; i < count; i++) {
                                // `item` is final so the click listener below can read its tag.
                                final View item = View.inflate(ServiceIndexActivity.this, R.layout.layout_service_index_item, null);
                                RecyclerImageView imgGood = (RecyclerImageView) item.findViewById(R.id.serviceItem_imgGood);
                                TextView tvGoodName = (TextView) item.findViewById(R.id.serviceItem_tvGoodName);
                                TextView tvPrice = (TextView) item.findViewById(R.id.serviceItem_tvPrice);
                                TextView tvSaledQty = (TextView) item.findViewById(R.id.serviceItem_tvSaledQty);
                                TextView tvServiceDesc = (TextView) item.findViewById(R.id.serviceItem_tvServiceDesc);

                                //分销佣金
                                LinearLayout llEarn = (LinearLayout) item.findViewById(R.id.llEarn);
                                TextView tvEarn = (TextView) item.findViewById(R.id.tvEarn);

                                // The commission row is shown only when `Global.isMarketer` is
                                // exactly 1; otherwise it is hidden.
                                if (Global.isMarketer.equals("1")){
                                    llEarn.setVisibility(View.VISIBLE);
                                }else{
                                    llEarn.setVisibility(View.GONE);
                                }
                                if (((Map) list.get(i)).containsKey("commission")) {
                                    tvEarn.setText("¥" + ((Map) list.get(i)).get("commission").toString());
                                }

                                // Service images skip the memory cache like the slider images.
                                // Without serviceimg, the view keeps the image set in its layout.
                                if (((Map) list.get(i)).containsKey("serviceimg")) {
                                    Picasso.get()
                                            .load(ImageUtil.initUrl(((Map) list.get(i)).get("serviceimg").toString()))
                                            .fit()
                                            .centerCrop()
                                            .config(Bitmap.Config.RGB_565)
                                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                            .placeholder(R.drawable.default_150)
                                            .into(imgGood);
                                }
                                //商品简介
                                if (((Map) list.get(i)).containsKey("goods_brief")) {
                                    tvServiceDesc.setText(((Map) list.get(i)).get("goods_brief").toString());
                                }
                                //用于保存本商品的id
                                if (((Map) list.get(i)).containsKey("service_id")) {
                                    item.setTag(((Map) list.get(i)).get("service_id").toString());
                                }
                                //根据团购状态显示团购价或普通销售价
                                if (((Map) list.get(i)).containsKey("group_status")) {
                                    // A group_status of 1 shows group_buying, and any other status
                                    // shows shop_price. If group_status is missing, the price text
                                    // keeps its layout value.
                                    if (((Map) list.get(i)).get("group_status").toString().equals("1")) {
                                        if (((Map) list.get(i)).containsKey("group_buying")) {
                                            tvPrice.setText("¥" + ((Map) list.get(i)).get("group_buying").toString());
                                        }
                                    } else {
                                        if (((Map) list.get(i)).containsKey("shop_price")) {
                                            tvPrice.setText("¥" + ((Map) list.get(i)).get("shop_price").toString());
                                        }
                                    }
                                }
                                if (((Map) list.get(i)).containsKey("ypsl")) {
                                    tvSaledQty.setText("已售:" + ((Map) list.get(i)).get("ypsl").toString());
                                }
                                if (((Map) list.get(i)).containsKey("service_name")) {
                                    tvGoodName.setText(((Map) list.get(i)).get("service_name").toString());
                                }
                                //服务项目单击跳转服务项详情
                                item.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent();
                                        // The tag holds the service_id. Without it the click shows
                                        // an error toast instead of opening the detail page with
                                        // no id.
                                        if (item.getTag() == null) {
                                            Toast.makeText(ServiceIndexActivity.this, "数据异常", Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        intent.setClass(ServiceIndexActivity.this, ServiceDetailActivity.class).
                                                putExtra("goods_id", item.getTag().toString());
                                        startActivity(intent);
                                    }
                                });
                                llItems.addView(item);
                            }
                        }
                    }
                    //商家评论部分
                    if (map.containsKey("shopcomment")) {
                        // This section holds usercomment, a list of comments, and commentnum, an
                        // object with the comment count and average score.
                        Map comment = JsonUtil.Json2Map(map.get("shopcomment").toString());
                        if (comment.containsKey("usercomment")) {
                            List list = JsonUtil.GetMapList(comment.get("usercomment").toString());
                            int count = list.size();
                            //如果评论条数大于二，显示全部评论按钮
                            if (count > 2) {
                                llAllComment.setVisibility(View.VISIBLE);
                                // Example: five comments show the all-comments button and render
                                // only the first two.
                                count = 2;
                            }
                            for (int i = 0; i < count; i++) {
                                View item = View.inflate(ServiceIndexActivity.this, R.layout.activity_comment_item_no_reply, null);
                                LinearLayout llStar = (LinearLayout) item.findViewById(R.id.commentItem_llStar);
                                ImageView ivFace = (ImageView) item.findViewById(R.id.commentItem_imgUserFace);
                                TextView tvUserName = (TextView) item.findViewById(R.id.commentItem_tvUserName);
                                TextView tvSaledTime = (TextView) item.findViewById(R.id.commentItem_tvCommentTime);
                                TextView tvContent = (TextView) item.findViewById(R.id.commentItem_tvContent);
                                ImageView ivPic = (ImageView) item.findViewById(R.id.commentItem_imgCommentPic);
                                if (((Map) list.get(i)).containsKey("alias")) {
                                    tvUserName.setText(((Map) list.get(i)).get("alias").toString());
                                }

                                //评价星级
                                if (((Map) list.get(i)).containsKey("commentscore")) {
                                    llStar.removeAllViews();
                                    int rank = 0;
                                    try {
                                        // A non-numeric score leaves `rank` at 0, so that comment
                                        // shows no stars. Otherwise the number of stars drawn
                                        // equals the integer score.
                                        rank = Integer.parseInt(((Map) list.get(i)).get("commentscore").toString());
                                    } catch (NumberFormatException e) {

                                    }

                                    // 动态创建与选中数量相同的五角星
                                    final float scale = getResources().getDisplayMetrics().density;
                                    // 15 dp converted to pixels with rounding: at density 3.0 this
                                    // is 15*3+0.5 = 45.5, truncated to 45 px per star side.
                                    final int width_height = (int) (15 * scale + 0.5f);
                                    for (int j = 0; j < rank; j++) {
                                        ImageView imageView = new ImageView(ServiceIndexActivity.this);
                                        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width_height, width_height);
                                        imageView.setLayoutParams(params);
                                        imageView.setImageResource(R.drawable.service_star);
                                        llStar.addView(imageView);
                                    }
                                }
                                //设置评价内容
                                if (((Map) list.get(i)).containsKey("commentcontent")) {
                                    tvContent.setText(((Map) list.get(i)).get("commentcontent").toString());
                                }
                                //设置评价时间
                                if (((Map) list.get(i)).containsKey("commenttime")) {
                                    tvSaledTime.setText(((Map) list.get(i)).get("commenttime").toString());
                                }
                                //设置用户头像，地址后加随机数
                                if (((Map) list.get(i)).containsKey("user_picture")) {
                                    // The random query string gives each load a different URL.
                                    // Together with the no-cache policy, the avatar is fetched
                                    // fresh every time the page renders.
                                    Picasso.get()
                                            .load(ImageUtil.initUrl(((Map) list.get(i)).get("user_picture").toString()) + "?" + Math.random())
                                            .fit()
                                            .centerCrop()
                                            .transform(new ImageCircleTransformUtil())
                                            .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                            .placeholder(R.drawable.default_150_c)
                                            .into(ivFace);
                                }
                                //评价有图片时
                                if (((Map) list.get(i)).containsKey("commentimg")) {
                                    // The picture view is made visible only for comments that
                                    // carry an image.
                                    ivPic.setVisibility(View.VISIBLE);
                                    Picasso.get()
                                            .load(ImageUtil.initUrl(((Map) list.get(i)).get("commentimg").toString()))
                                            .fit()
                                            .centerCrop()
                                            .config(Bitmap.Config.RGB_565)
                                            .placeholder(R.drawable.default_150)
                                            .into(ivPic);
                                    // The tag keeps the raw commentimg path, not the `initUrl`
                                    // result, and that raw path is what `showCommentPic` receives
                                    // on tap.
                                    ivPic.setTag(((Map) list.get(i)).get("commentimg").toString());
                                    ivPic.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            //查看大图事件
                                            showCommentPic(view.getTag().toString());
                                        }
                                    });

                                }
                                llComment.addView(item);
                            }
                        }
                        //评论数量信息
                        if (comment.containsKey("commentnum")) {
                            Map numInfo = JsonUtil.Json2Map(comment.get("commentnum").toString());
                            if (numInfo.containsKey("commentmun")) {
                                tvUserCommentQty.setText("用户评价（" + numInfo.get("commentmun").toString() + "）");
                                // The all-comments button is shown whenever this count key is
                                // present, regardless of the two-comment limit above.
                                llAllComment.setVisibility(View.VISIBLE);
                            }
                            if (numInfo.containsKey("cphscore")) {
                                llCommentStar.removeAllViews();
                                // The label shows the score to one decimal, e.g. 4.26 becomes
                                // 4.3分. The same value lights stars by the rule used for the shop
                                // score, so 4.26 lights four stars.
                                tvCommentScore.setText(String.format("%.1f", Float.parseFloat(numInfo.get("cphscore").toString())) + "分");
                                double evaluate_width = Double.parseDouble(numInfo.get("cphscore").toString());
                                //总共5个星级
                                for (int i = 0; i < 5; i++) {
                                    View item = View.inflate(ServiceIndexActivity.this, R.layout.activity_star_item, null);
                                    ImageView imgStar = (ImageView) item.findViewById(R.id.starItem_imgStar);
                                    if (i + 0.5 < evaluate_width) {
                                        imgStar.setImageResource(R.drawable.comment_icon_star1);
                                    } else {
                                        imgStar.setImageResource(R.drawable.comment_icon_star0);
                                    }
                                    llCommentStar.addView(item);
                                }
                            }
                        }
                    }
                    //更多信息部分
                    if (map.containsKey("moremsg")) {
                        Map moremsg = JsonUtil.Json2Map(map.get("moremsg").toString());
                        // The extra-info text appears only when the inner moremsg value is
                        // non-empty; otherwise it stays hidden, as set in `initView`.
                        if (moremsg.containsKey("moremsg") && !moremsg.get("moremsg").toString().equals("")) {
                            tvMoreInfo.setVisibility(View.VISIBLE);
                            tvMoreInfo.setText(moremsg.get("moremsg").toString());
                        }
                    }
                    //附近热门商家
                    if (map.containsKey("nearrecommend")) {
                        List list = JsonUtil.GetMapList(map.get("nearrecommend").toString());
                        for (int i = 0; i < list.size(); i++) {
                            // Each nearby entry becomes one inflated row appended to `llNearby`.
                            final Map item = (Map) list.get(i);
                            View item_nb = View.inflate(ServiceIndexActivity.this, R.layout.nearby_seller_item, null);
                            RecyclerImageView imgShopLogo = (RecyclerImageView) item_nb.findViewById(R.id.nearbySellerItem_imgShopLogo);
                            TextView tvShopName = (TextView) item_nb.findViewById(R.id.nearbySellerItem_tvShopName);
                            TextView tvDesc = (TextView) item_nb.findViewById(R.id.nearbySellerItem_tvDesc);
                            TextView tvGroupPrice = (TextView) item_nb.findViewById(R.id.nearbySellerItem_tvGroupPrice);
                            TextView tvSellNum = (TextView) item_nb.findViewById(R.id.nearbySellerItem_tvSellNum);

                            //分销佣金
                            LinearLayout llEarn = (LinearLayout) item_nb.findViewById(R.id.llEarn);
                            TextView tvEarn = (TextView) item_nb.findViewById(R.id.tvEarn);
                            if (item.containsKey("serviceimg")) {
                                Picasso.get()
                                        .load(ImageUtil.initUrl(item.get("serviceimg").toString()))
                                        .fit()
                                        .centerCrop()
                                        .config(Bitmap.Config.RGB_565)
                                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                                        .placeholder(R.drawable.default_150)
                                        .into(imgShopLogo);
                            }
                            if (item.containsKey("servicename")) {
                                tvShopName.setText(item.get("servicename").toString());
                            }

                            // Same marketer rule as the service items: the commission row is
                            // visible only when `isMarketer` is 1.
                            if (Global.isMarketer.equals("1")){
                                llEarn.setVisibility(View.VISIBLE);
                            }else{
                                llEarn.setVisibility(View.GONE);
                            }

                            if (item.containsKey("commission")) {
                                tvEarn.setText("¥" + item.get("commission").toString());
                            }

                            if (item.containsKey("service_bref")) {
                                tvDesc.setText(item.get("service_bref").toString());
                            }
                            if (item.containsKey("group_buying")) {
                                tvGroupPrice.setText("¥" + item.get("group_buying").toString());
                            }
                            if (item.containsKey("ypsl")) {
                                tvSellNum.setText("已售" + item.get("ypsl").toString());
                            }
                            if (item.containsKey("type") && item.containsKey("serviceid")) {
                                // The tag packs type and serviceid as type,serviceid, e.g. 1,88;
                                // the click listener splits it back apart.
                                item_nb.setTag(item.get("type").toString() + "," + item.get("serviceid").toString());
                            }
                            item_nb.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent intent = new Intent();
                                    // Example: tag 1,88 opens the group-buy detail with goods_id
                                    // 88, and tag 4,88 opens the service detail. Any other type
                                    // shows 未知类型, and a tag without a comma or without exactly two
                                    // parts shows 数据异常.
                                    if (view.getTag() != null && view.getTag().toString().contains(",")) {
                                        String tags[] = view.getTag().toString().split(",");
                                        if (tags.length == 2) {
                                            intent.putExtra("goods_id", tags[1]);
                                            switch (tags[0]) {
                                                case "1"://团购商品
                                                    intent.setClass(ServiceIndexActivity.this, TuanGoodDetailActivity.class);
                                                    startActivity(intent);
                                                    break;
                                                case "4"://直接跳转到服务项目详情
                                                    intent.setClass(ServiceIndexActivity.this, ServiceDetailActivity.class);
                                                    startActivity(intent);
                                                    break;
                                                default:
                                                    Toast.makeText(ServiceIndexActivity.this, "未知类型:" + tags[0], Toast.LENGTH_SHORT).show();
                                                    break;
                                            }
                                        } else {
                                            Toast.makeText(ServiceIndexActivity.this, "数据异常", Toast.LENGTH_SHORT).show();
                                        }
                                    } else {
                                        Toast.makeText(ServiceIndexActivity.this, "数据异常", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                            llNearby.addView(item_nb);
                        }
                    }
                    //轮播图
                    if (map.containsKey("shoplut")) {
                        // The slider is built last, from the shoplut JSON array text.
                        initViewPager(map.get("shoplut").toString());
                    }
                    //账户余额
                    if (map.containsKey("balance")) {
                        // The balance is kept only so `onClick` can pass it to `FacePayActivity`.
                        balance = Double.parseDouble(map.get("balance").toString());
                    }
                    break;
                case 2://表示请求失败
                    // The error area appears only while the loading overlay is still visible, that
                    // is, before any successful load. After that, a failure only shows the toast.
                    if (vLoad.getVisibility() == View.VISIBLE) {
                        llLoad.setVisibility(View.VISIBLE);
                    }
                    // The tip depends on the exact failure text: the timeout and no-network texts
                    // each get a specific tip, and every other text gets a generic one.
                    if (msg.obj.toString().equals("请求超时")) {
                        tvTips.setText("加载超时，试试刷新页面~");
                    } else if (msg.obj.toString().equals("没有网络")) {
                        tvTips.setText("加载失败，请检查网络~");
                    } else {
                        tvTips.setText("加载失败，试试刷新页面~");
                    }
                    Toast.makeText(ServiceIndexActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private ObservableScrollView.OnScollChangedListener onScollChangedListener = new ObservableScrollView.OnScollChangedListener() {
        @Override
        public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
                                    int oldx, int oldy) {
            // The bar fades in over the first 960 pixels of scroll. At y = 480 the backdrop and
            // title are at alpha 0.5 and the back icon also at 0.5; at y = 0 the bar is
            // transparent and the back icon fully opaque.
            int height = 960;
            //全透明变不透明效果
            vTop.setAlpha(1.0f * y / height);
            rlTitle.setAlpha(1.0f * y / height);
            imgBack.setAlpha(1 - (1.0f * y / height));
        }
    };

    //取消收藏
    Handler cancelHandler = new Handler() {
        // Handles the cancel-collect reply: success clears `isCollect` and updates the icon, and
        // failure only toasts the returned text.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1://表示请求页面成功
                    isCollect = false;
                    showFavUi();
                    break;
                case 2://表示请求失败
                    Toast.makeText(ServiceIndexActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    ///MARK:-增加收藏回调
    Handler favhandler = new Handler() {
        // Handles the add-collect reply: success sets `isCollect` and updates the icon, and
        // failure only toasts the returned text.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1://表示请求页面成功
                    isCollect = true;
                    showFavUi();
                    break;
                case 2://表示请求失败
                    Toast.makeText(ServiceIndexActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * 显示查看评论大图对话框
     */
    private void showCommentPic(String url) {
        // An empty path shows an error toast instead of opening the dialog.
        if (url.equals("")) {
            Toast.makeText(this, "图片信息错误", Toast.LENGTH_SHORT).show();
        } else {
            // A new dialog is created on every tap and stored in `showPicDialog`.
            showPicDialog = new ShowPicDialog(ServiceIndexActivity.this,url);
            showPicDialog.getWindow().setGravity(Gravity.CENTER);
            //必须最后调用
            WindowManager.LayoutParams params = showPicDialog.getWindow()
                    .getAttributes();
            int screenWidth = showPicDialog.getWindow().getWindowManager()
                    .getDefaultDisplay().getWidth();
            // The dialog width is the screen width minus 30 dp. For example, on a 1080-pixel
            // screen at density 3.0 it is 1080 - 90 = 990 pixels.
            int dialogWidth = screenWidth - UnitUtil.dp2px(ServiceIndexActivity.this, 30);
            params.width = dialogWidth;
            // The attributes are written back after the width is set and before `show`, so the
            // dialog opens at the computed width.
            showPicDialog.getWindow().setAttributes(params);
            showPicDialog.show();
        }
    }

    private void showShareLinkDialog() {
        // The link is rebuilt from `shopId` on every open. The title, description and image come
        // from the page data and stay empty if it has not loaded.
        shareLinkUrl = "http://www.service-shop.example/mobile/index.php?r=store/index/serviceshop_info&id=" + shopId;
        // An empty description is replaced by the title. This overwrites the field itself, so
        // later shares also use the title as the description.
        if(shareDesc.equals("")){
            shareDesc = shareTitle;
        }
        Dialog dialog = new ShareLinkDialog(this, shareTitle, shareDesc, shareLinkUrl, shareImgUrl);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        // The share sheet sits at the bottom and spans the full screen width.
        wmlp.width = dialog.getWindow().getWindowManager().
                getDefaultDisplay().getWidth();
        dialog.getWindow().setAttributes(wmlp);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /* 实现透明状态栏 */
        try {
            // On API 23 and up, the layout extends under the status bar and `StatusBarUtil` sets
            // light status-bar mode; the status bar color is then set to transparent. Exceptions
            // thrown in this block are caught and ignored, so `setContentView` still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                View decorView = getWindow().getDecorView();
                int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                decorView.setSystemUiVisibility(option);
                StatusBarUtil.MIUISetStatusBarLightMode(this.getWindow(), true);
            }
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } catch (Exception e) {

        }
        setContentView(R.layout.activity_service_index);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without a shopId extra, the page data cannot be requested, so the screen toasts and
        // finishes. The return keeps `initView`, `initListener` and `loadData` from running.
        if (intent.hasExtra("shopId")) {
            shopId = intent.getStringExtra("shopId");
        } else {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Order matters: `initView` looks up every view, `initListener` attaches listeners to
        // those views, and `loadData` starts the request whose handler writes into them.
        initView();
        initListener();
        loadData();
    }

    private void initListener() {
        // Each of these views routes to `onClick`, which switches on the view id.
        llAllComment.setOnClickListener(this);
        imgFav.setOnClickListener(this);
        imgKefu.setOnClickListener(this);
        llShare.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        tvAddress.setOnClickListener(this);
        imgCall.setOnClickListener(this);
        llMoreItems.setOnClickListener(this);
        tvFacePay.setOnClickListener(this);
        llCode.setOnClickListener(this);
        //全透明变不透明效果
        svmain.setOnScollChangedListener(onScollChangedListener);
    }

    /**
     * Sets up the loading overlay: it starts visible with the error area hidden, and both stay
     * that way until the first response arrives.
     */
    private void initLoadding() {
        llLoad = (LinearLayout) findViewById(R.id.error_llLoad);
        vLoad = findViewById(R.id.layout_vLoad);
        tvTips = (TextView) findViewById(R.id.error_tvTips);
        vLoad.setVisibility(View.VISIBLE);
        llLoad.setVisibility(View.GONE);
        //返回按钮
        TextView tvBack = (TextView) vLoad.findViewById(R.id.error_tvBack);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });
        //刷新按钮
        TextView tvRefresh = (TextView) vLoad.findViewById(R.id.error_tvRefresh);
        tvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh sends the same page request again. While the overlay is still visible,
                // another failure shows the error area again.
                loadData();
            }
        });
    }

    private void initView() {
        llCode = (LinearLayout) findViewById(R.id.serviceIndex_llCode);
        slidder = (AbSlidingPlayView) findViewById(R.id.serviceIndex_slidder);
        rlSliderBox = (RelativeLayout) findViewById(R.id.serviceIndex_rlSliderBox);
        imgBack = (ImageView) findViewById(R.id.serviceIndex_imgBack);
        imgFav = (ImageView) findViewById(R.id.serviceIndex_imgFav);
        llShare = (LinearLayout) findViewById(R.id.serviceIndex_llShare);
        tvShopName = (TextView) findViewById(R.id.serviceindex_tvShopName);
        llStar = (LinearLayout) findViewById(R.id.serviceIndex_llStar);
        tvOneCost = (TextView) findViewById(R.id.serviceIndex_tvOneCost);
        tvUserCommentQty = (TextView) findViewById(R.id.serviceIndex_tvUserCommentQty);
        tvAddress = (TextView) findViewById(R.id.serviceIndex_tvAddress);
        imgCall = (ImageView) findViewById(R.id.serviceIndex_imgCall);
        tvServiceItemQty = (TextView) findViewById(R.id.serviceIndex_tvServiceItemQty);
        llItems = (LinearLayout) findViewById(R.id.serviceIndex_llItems);
        tvMoreItems = (TextView) findViewById(R.id.serviceIndex_tvMoreItems);
        llMoreItems = (LinearLayout) findViewById(R.id.serviceIndex_llMoreItems);
        tvCommentScore = (TextView) findViewById(R.id.serviceindex_tvCommentScore);
        llCommentStar = (LinearLayout) findViewById(R.id.serviceindex_llCommentStar);
        llComment = (LinearLayout) findViewById(R.id.serviceindex_llComment);
        //全部评价按钮
        llAllComment = (LinearLayout) findViewById(R.id.serviceIndex_llAllComment);
        //返回按钮
        imgBack = (ImageView) findViewById(R.id.serviceIndex_imgBack);
        llNearby = (LinearLayout) findViewById(R.id.serviceindex_llNearby);
        //轮播图圆点容器
        llPointBox = (LinearLayout) findViewById(R.id.serviceIndex_llPointBox);
        imgKefu = (ImageView) findViewById(R.id.serviceIndex_imgKefu);
        tvMoreInfo = (TextView) findViewById(R.id.serviceIndex_tvMoreInfo);
        tvFacePay = (TextView) findViewById(R.id.serviceIndex_tvFacePay);
        //主scrollView
        svmain = (ObservableScrollView) findViewById(R.id.serviceIndex_svmain);
        rlTitle = (RelativeLayout) findViewById(R.id.serviceIndex_rlTitle);
        vTop = (View) findViewById(R.id.serviceIndex_vTop);
        initLoadding();
        // The address text starts empty; `showMapSel` later passes this text to the map apps as
        // the destination name.
        tvAddress.setText("");
        //隐藏标签内容区
        tvMoreInfo.setVisibility(View.GONE);

        //获取屏幕宽度
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // 获取宽度
        int width = outMetrics.widthPixels;
        // 设置滑动广告条高度为屏幕宽度的一半
        ViewGroup.LayoutParams linearParams = (ViewGroup.LayoutParams) rlSliderBox.getLayoutParams();
        // The slider box height is half the screen width, e.g. 540 px on a 1080-px-wide screen,
        // giving a 2:1 banner.
        int ivheight = (int) (width * 0.5);
        linearParams.height = ivheight;
        rlSliderBox.setLayoutParams(linearParams);

    }


    @Override
    public void onClick(View view) {
        // One intent is created up front and reused by each case that launches an activity.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.serviceIndex_imgBack:
                finish();
                break;
            case R.id.serviceIndex_imgCall:
                //以拨打电话的形式咨询商家
                if (EasyPermissions.hasPermissions(this, Manifest.permission.CALL_PHONE)) {
                    callMobile();
                } else {
                    EasyPermissions.requestPermissions(this, "需要拨打电话的权限以在App中拨打此商家电话", REQUEST_CODE_CALL_PHONE, Manifest.permission.CALL_PHONE);
                }
                break;
            case R.id.serviceIndex_imgFav:
                //收藏事件
                if (Global.token.equals("")) {
                    Intent intent1 = new Intent();
                    intent1.setClass(this, LoginActivity.class);
                    startActivity(intent1);
                } else {
                    if (isCollect) {
                        cancelFav();
                    } else {
                        addFav();
                    }
                }
                break;
            case R.id.serviceIndex_imgKefu:
                // Opens the chat page with chattype 1 and the shop id as sender.
                intent.setClass(this, ChatListHtmlActivity.class).
                        putExtra("chattype", "1").
                putExtra("sender", shopId );
                startActivity(intent);
                break;
            case R.id.serviceIndex_llAllComment:
                intent.setClass(this, ServiceIndexAllCommentActivity.class)
                        .putExtra("shopId", shopId);
                startActivity(intent);
                break;
            case R.id.serviceIndex_llCode:
                // The code page needs the shopcode from the page data; before that arrives, the
                // click only toasts.
                if (storeCode.equals("")) {
                    Toast.makeText(ServiceIndexActivity.this, "没有加载到二维码", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The code page receives the raw logo path, not the full URL held in
                // `shareImgUrl`.
                intent.setClass(this, StoreCodeActivity.class).
                        putExtra("storeCode", storeCode).
                        putExtra("storeName", shopname).
                        putExtra("storeLogo", storeLogo);
                startActivity(intent);
                break;
            case R.id.serviceIndex_llMoreItems:
                intent.setClass(this, ServiceIndexAllGoodsActivity.class)
                        .putExtra("shopId", shopId);
                startActivity(intent);
                break;
            case R.id.serviceIndex_llShare:
                //分享链接
                showShareLinkDialog();
                break;
            case R.id.serviceIndex_tvAddress:
                //弹出地图切换
                if (latLng == null) {
                    Toast.makeText(ServiceIndexActivity.this, "未获取商铺经纬度", Toast.LENGTH_SHORT).show();
                } else {
                    showMapSel(latLng);
                }
                break;
            case R.id.serviceIndex_tvFacePay:
                // Both branches reach the same `startActivity`. Without a token, the login screen
                // opens; otherwise face pay opens with the shop name, image URL, shop id and the
                // loaded balance.
                if (Global.token.equals("")) {
                    intent.setClass(this, LoginActivity.class);
                } else {
                    intent.setClass(this, FacePayActivity.class).
                            putExtra("shopname", shopname).
                            putExtra("shopimg", shareImgUrl).
                            putExtra("shop_id", shopId).
                            putExtra("balance", balance);
                }
                startActivity(intent);
                break;
        }
    }

    //弹出选换地图导航窗口
    private void showMapSel(final LatLng latLng) {
        // The chooser offers four routes. Each map-app callback passes the address text and the
        // shop coordinates, longitude before latitude, while the in-app option first checks
        // location permission.
        Dialog dialog = new MapSelDialog(ServiceIndexActivity.this, new MapItemClickCallBack() {
            @Override
            public void aMapCallback() {
                //高德地图导航;
                ThirdPartyMapsGuide.goToGaoDeMap(ServiceIndexActivity.this, tvAddress.getText().toString(), "" + latLng.longitude, "" + latLng.latitude);
            }

            @Override
            public void baiduCallback() {
                //百度地图导航
                ThirdPartyMapsGuide.goToBaiduActivity(ServiceIndexActivity.this, tvAddress.getText().toString(), latLng.longitude, latLng.latitude);
            }

            @Override
            public void innerAppCallback() {
                //App内导航
                checkNavPermission();
            }

            @Override
            public void tencentCallback() {
                //腾讯地图导航
                ThirdPartyMapsGuide.goToTencentMap(ServiceIndexActivity.this, tvAddress.getText().toString(), latLng.longitude, latLng.latitude);
            }
        });
        // Like the share sheet, the chooser is bottom-aligned and full-width.
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.width = dialog.getWindow().getWindowManager().
                getDefaultDisplay().getWidth();
        dialog.getWindow().setAttributes(wmlp);
        dialog.show();

    }

    private void callMobile() {
        // An empty `shopTel` means no number was loaded, so no call is attempted.
        if (shopTel.equals("")){
            Toast.makeText(this, "此商家未提供电话号码！", Toast.LENGTH_SHORT).show();
            return;
        }
        // `ACTION_CALL` dials directly and needs the `CALL_PHONE` permission. Each path into this
        // method comes after a permission check: `onClick` checks it first, and
        // `onPermissionsGranted` runs after it is granted.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + shopTel));
        startActivity(intent);
    }

    //====《《《《《《《《《《《《《《《《《《《 start 开始与权限相关
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are passed to EasyPermissions with this activity as the callback, which leads
        // to onPermissionsGranted or onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // A granted request resumes the action that asked for it: the phone call or the in-app
        // navigation.
        if (requestCode == REQUEST_CODE_CALL_PHONE) {
            callMobile();
        } else if (requestCode == REQUEST_CODE_LOCATION) {
            goNaviPage();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == REQUEST_CODE_CALL_PHONE) {
            // A denial toasts only when the permission is permanently denied, pointing the user to
            // settings. An ordinary denial does nothing, so tapping again asks again.
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                Toast.makeText(this, "请在设置中打开“电话”权限", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_CODE_LOCATION) {
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                Toast.makeText(this, "请在设置中打开“位置信息”权限", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Both coarse and fine location are required. If either is missing, both are requested, and
     * `onPermissionsGranted` resumes navigation under `REQUEST_CODE_LOCATION`.
     */
    private void checkNavPermission() {
        // 检查是否拥有了需要的权限
        if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
            //拥有定位权限，直接启动导航
            goNaviPage();
        } else {
            //没有拥有该权限，运行时权限的申请
            EasyPermissions.requestPermissions(this, "需要位置信息权限以在App中导航", REQUEST_CODE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    //====》》》》》》》》》》》》》》》》》》》》》》》》》》 end 结束与权限相关

    @Override
    public View getCustomNaviView() {
        // Returning null gives the navigation page no custom view. The navigation callbacks below
        // are left empty, so events from that page do not change this screen.
        return null;
    }

    @Override
    public View getCustomNaviBottomView() {
        return null;
    }

    @Override
    public void onInitNaviFailure() {
    }

    @Override
    public void onGetNavigationText(String s) {

    }


    @Override
    public void onLocationChange(AMapNaviLocation aMapNaviLocation) {

    }

    @Override
    public void onArriveDestination(boolean b) {

    }

    @Override
    public void onStartNavi(int i) {
    }

    @Override
    public void onCalculateRouteSuccess(int[] ints) {

    }

    @Override
    public void onCalculateRouteFailure(int errorCode) {
    }

    @Override
    public void onReCalculateRoute(int i) {

    }

    @Override
    public void onExitPage(int i) {

    }

    @Override
    public void onStrategyChanged(int i) {

    }

    @Override
    public View getCustomMiddleView() {
        return null;
    }

    @Override
    public void onArrivedWayPoint(int wayID) {

    }

    @Override
    public void onMapTypeChanged(int i) {

    }

    @Override
    public void onNaviDirectionChanged(int i) {

    }

    @Override
    public void onDayAndNightModeChanged(int i) {

    }

    @Override
    public void onBroadcastModeChanged(int i) {

    }

    @Override
    public void onScaleAutoChanged(boolean b) {

    }

    @Override
    public void onStopSpeaking() {

    }

    /**
     * 启动导航页面
     */
    private void goNaviPage() {
        //检查Gps是否打开，如果没打开进行提示
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the user is sent to the location settings and navigation does not start;
        // after enabling GPS, they must choose in-app navigation again.
        boolean gps = locationManager.isProviderEnabled (LocationManager.GPS_PROVIDER );
        if(!gps){
            Toast.makeText(this, "系统检测到未开启GPS定位服务", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
            return;
        }

        // Only the destination is given, built from the shop name and `latLng`. `latLng` is
        // non-null here because the chooser opens only after `onClick` has checked it. The mode is
        // driving, and this activity receives the navigation callbacks.
        AmapNaviParams params = new AmapNaviParams(
                null,
                null,
                new Poi(shopname, latLng, ""),
                AmapNaviType.DRIVER);
        AmapNaviPage.getInstance().showRouteActivity(this, params, this);
    }

    ///MARK:-添加收藏
    private void addFav() {
        // The form body carries the action type, the shop id as ru_id and the login token; `post`
        // sends it, and `favhandler` receives the reply.
        String params = "type=addstorecollect" +
                "&ru_id=" + shopId +
                "&token=" + Global.token;
        post(params, favhandler);
    }

    ///MARK:-取消收藏
    private void cancelFav() {
        // Same body shape as `addFav` with the delete action type; `cancelHandler` receives the
        // reply.
        String params = "type=delstorecollect" +
                "&ru_id=" + shopId +
                "&token=" + Global.token;
        post(params, cancelHandler);

    }

    private void loadData() {
        // Requests the page data with the page value, the shop id, the global longitude and
        // latitude, and the token. The reply reaches `handler`, which fills the whole page.
        String params = "type=shareshopindex&page=" + page + "&shopid=" + shopId
                + "&longitude=" + Global.longitude + "&latitude=" + Global.latitude +
                "&token=" + Global.token;
        post(params, handler);
    }
}
