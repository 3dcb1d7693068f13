/*
 * Shows one bargain goods item and starts or continues a bargain for it. onCreate posts a
 * bargGoodsDetail request, and `handler` fills in the name, success count, price, banner images
 * and comment rows. If the user already has a bargain with an end_time, it swaps the free-get
 * button for the continue button and runs a countdown. Tapping free-get goes straight to the
 * address list, or first opens the attribute dialog when attr data exists. After that,
 * addressHandler shows the address dialog, newAddressHandler stores the address id and calls
 * newBargain, and newBargainHandler opens BargainShareActivity with the new bargain id and closes
 * this page. Every handler calls hideProgress first; what 1 carries the response and what 2
 * carries text to toast.
 */
package com.valtavex.user;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.valtavex.user.dialog.BargainAddressDialog;
import com.valtavex.user.dialog.BargainBuyAttrDialog;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.TimeUtil;
import com.google.android.flexbox.FlexboxLayout;
import com.squareup.picasso.Picasso;
import com.tencent.bugly.crashreport.CrashReport;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.holder.BannerImageHolder;
import com.youth.banner.indicator.CircleIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BargainGoodsDetailActivity extends BaseActivity implements View.OnClickListener {

    private TextView tvFreeGet,tvMoreFree;//免费领、更多好物
    private LinearLayout llShare,llContinue;//分享、继续砍价
    private TextView tvGoodsName,tvGotNum,tvPrice;//商品名称、领取人数
    private Banner banner;//商品轮播图
    private TextView tvEndTime;//结束时间
    /**
     * attrjson stays null until a detail response has "attr". bargain_id stays "" until
     * isExistBargain carries one, and the continue button passes it on.
     */
    private String goods_id="",bargain_id="",attrjson;
    /**
     * Created during field initialisation on the main thread, so the Runnables that the countdown
     * thread posts here run on the UI thread.
     */
    private Handler timeHandler=new Handler();
    /**
     * Holds the first raw goods_urls entry, without initUrl applied, and is handed to the
     * attribute dialog.
     */
    private String imgurl="";
    /**
     * Public fields that newBargain reads when it builds the launch request; both stay "" until
     * something assigns them.
     */
    public String goodsarrtid="",addressid="";
    /**
     * Collects every comment image from every comment on the page. Each image view's tag is its
     * index here, so the preview gets the whole list plus a starting position.
     */
    private List<Map<String,Object>> imgsinfo=new ArrayList<>();

    /**
     * llShare gets no listener; it only holds the comment rows.
     */
    private void initListener() {
        tvFreeGet.setOnClickListener(this);
        tvMoreFree.setOnClickListener(this);
        llContinue.setOnClickListener(this);
    }

    private void initView() {
        llShare=findViewById(R.id.bargainGoods_llShare);
        llContinue=findViewById(R.id.bargainGoods_llContinue);
        tvFreeGet=findViewById(R.id.bargainGoods_tvFreeGet);
        tvMoreFree=findViewById(R.id.bargainGoods_tvMoreFree);
        tvGoodsName=findViewById(R.id.bgDetail_tvGoodsName);
        tvGotNum=findViewById(R.id.bgDetail_tvGotNum);
        tvPrice=findViewById(R.id.bgDetail_tvPrice);
        banner=findViewById(R.id.bgDetaill_banner);
        tvEndTime=findViewById(R.id.bargainGoods_tvEndTime);
        // Clears llShare before the detail response adds comment rows to it.
        llShare.removeAllViews();
        //绑定Banner生命周期
        banner.addBannerLifecycleObserver(this);
    }

    @Override
    public void onClick(View view) {
        // One Intent is shared by the two navigation cases; the free-get case does not use it.
        Intent intent=new Intent();
        switch (view.getId()){
            case R.id.bargainGoods_tvFreeGet:{
                // A missing attr, or one shorter than 10 characters such as "[]" (length 2),
                // counts as nothing to choose, so the address list is requested directly.
                if (attrjson==null||attrjson.length()<10){
                    chooseAddress();
                }else {
                    Dialog dialog=new BargainBuyAttrDialog(BargainGoodsDetailActivity.this,attrjson,imgurl);
                    dialog.getWindow().setGravity(Gravity.BOTTOM);
                    Window window = dialog.getWindow();
                    //得到当前窗口的布局参数
                    WindowManager.LayoutParams lp = window.getAttributes();
                    // Sets the dialog width to the display width in pixels, so the bottom-anchored
                    // dialog spans the screen.
                    lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
                    dialog.getWindow().setAttributes(lp);
                    dialog.show();
                }
                break;
            }
            case R.id.bargainGoods_tvMoreFree:{
                intent.setClass(BargainGoodsDetailActivity.this,BargainListActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.bargainGoods_llContinue:{
                // bargain_id is set whenever isExistBargain has one. The button only appears when
                // end_time is also present.
                intent.setClass(BargainGoodsDetailActivity.this,BargainShareActivity.class).putExtra("bargain_id",bargain_id);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * 重写基类操作部分
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The area picked for a new address reaches BargainNewAddressDialog as the same
        // "bargain_address_result" broadcast that BargainListActivity sends.
        if (requestCode==1&&data!=null&&data.hasExtra("data")){
            Intent intent=new Intent("bargain_address_result");
            // Forwards the result as its toString form, not as the Serializable object.
            intent.putExtra("data",data.getSerializableExtra("data").toString());
            sendBroadcast(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base class's onCreate runs with this
        // content view in place.
        setContentView(R.layout.activity_bargain_goods_detail);
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        // Without goods_id the method returns before initView. The views stay unbound and banner
        // stays null, which is why the lifecycle methods below null-check it.
        if (!intent.hasExtra("goods_id")){
            Toast.makeText(this,"参数不全",Toast.LENGTH_SHORT).show();
            return;
        }
        goods_id=intent.getStringExtra("goods_id");
        initView();
        initListener();
        loadData();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止Banner轮播
        if (banner!=null){
            banner.stop();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // banner轮播开始
        if (banner!=null){
            banner.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // banner轮播终止
        if (banner!=null){
            banner.stop();
        }
    }

    /**
     * 网络部分
     */
    private void loadData(){
        // Requests the goods detail with an empty userID. The reply goes to `handler`.
        String params="type=bargGoodsDetail&userID=&goodsID="+goods_id+"&clientType=NH5&token="+ Global.token;
        post(params,handler);
    }
    //选择地址
    public void chooseAddress(){
        // The reply goes to addressHandler, which opens the address dialog.
        String params="type=useraddresslist&token="+Global.token;
        post(params,addressHandler);
    }
    //添加新地址
    public void newAddress(String params){
        post(params,newAddressHandler);
    }
    //获取地址后开始砍价
    public void newBargain(){
        // Uses whatever addressid and goodsarrtid hold at call time; goodsarrtid is still ""
        // unless it was assigned before this call.
        String params="type=bargainLaunch&clientType=NH5&token="+Global.token+"&goodsID="+goods_id+"&shippingAddr="+addressid+"&goodsAttr="+goodsarrtid;
        post(params,newBargainHandler);
    }
    /**
     * 消息队列部分
     */
    Handler addressHandler=new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what){
                case 1:{
                    // The raw response string goes to the dialog unparsed.
                    BargainAddressDialog dialog=new BargainAddressDialog(BargainGoodsDetailActivity.this,msg.obj.toString());
                    dialog.getWindow().setGravity(Gravity.BOTTOM);
                    Window window = dialog.getWindow();
                    //得到当前窗口的布局参数
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.width = window.getWindowManager().getDefaultDisplay().getWidth();
                    dialog.getWindow().setAttributes(lp);
                    dialog.show();
                    break;
                }
                case 2:{
                    Toast.makeText(BargainGoodsDetailActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    };
    Handler newAddressHandler=new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what){
                case 1:{
                    // The new address id comes back as msg and launches the bargain at once.
                    addressid=msg.obj.toString();
                    newBargain();
                    break;
                }
                case 2:{
                    Toast.makeText(BargainGoodsDetailActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    };
    Handler newBargainHandler=new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what){
                case 1:{
                    // Success needs a bargainID key; any other reply text is shown as a toast.
                    // finish() removes this page, so Back from the share page does not return
                    // here.
                    Map<String,Object> map= JsonUtil.Json2Map(msg.obj.toString());
                    if (map.containsKey("bargainID")){
                        Intent intent=new Intent();
                        intent.putExtra("bargain_id",map.get("bargainID").toString());
                        intent.setClass(BargainGoodsDetailActivity.this,BargainShareActivity.class);
                        startActivity(intent);
                        finish();
                    }else {
                        Toast.makeText(BargainGoodsDetailActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 2:{
                    Toast.makeText(BargainGoodsDetailActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    };
    Handler handler=new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what){
                case 1:{
                    Map<String,Object> map=JsonUtil.Json2Map(msg.obj.toString());
                    // attrjson is only replaced when the key is present, so a reply without attr
                    // leaves it null.
                    if (map.containsKey("attr")){
                        attrjson=map.get("attr").toString();
                    }
                    if (map.containsKey("goods_name")){
                        tvGoodsName.setText(map.get("goods_name").toString());
                    }
                    if (map.containsKey("bargain_success_times")){
                        // Shows the count with a 人 suffix, e.g. 12 gives "12人".
                        tvGotNum.setText(map.get("bargain_success_times").toString()+"人");
                    }
                    if (map.containsKey("bargain_price")){
                        // Prefixes a ¥ sign, e.g. 0.01 gives "¥0.01".
                        tvPrice.setText("¥"+map.get("bargain_price").toString());
                    }
                    if (map.containsKey("goods_urls")){
                        // String.split always returns at least one element ("" gives [""]), so
                        // imgurl is always set from the first entry.
                        String[] imgs=map.get("goods_urls").toString().split(",");
                        List<String> imgList=new ArrayList<>();
                        if (imgs.length>0){
                            imgurl=imgs[0];
                        }
                        for (int i=0;i<imgs.length;i++){
                            imgList.add(ImageUtil.initUrl(imgs[i]));
                        }
                        banner.setAdapter(new BannerImageAdapter<String>(imgList) {
                            @Override
                            public void onBindView(BannerImageHolder holder, String data, int position, int size) {
                                // Each banner page loads its URL through Picasso and shows the
                                // default_150 drawable until the image arrives.
                                Picasso.get().load(ImageUtil.initUrl(data)).placeholder(R.drawable.default_150).into(holder.imageView);
                            }
                        }).setIndicator(new CircleIndicator(BargainGoodsDetailActivity.this));


                    }
                    //评论列表
                    if (map.containsKey("goodsComments")){
                        // Each comment inflates one row that is appended to llShare. Rows are
                        // never removed, so a second response would add duplicates; loadData is
                        // only called from onCreate.
                        List<Map<String,Object>> mapList=JsonUtil.GetMapList(map.get("goodsComments").toString());
                        for (int i=0;i<mapList.size();i++){
                            //解析评论
                            View view=android.view.View.inflate(BargainGoodsDetailActivity.this,R.layout.layout_bargain_comment_item,null);
                            ImageView imgUser=view.findViewById(R.id.bargainComment_imgUser);
                            TextView tvUser=view.findViewById(R.id.bargainComment_tvUser),tvTime=view.findViewById(R.id.bargainComment_tvTime),tvContent=view.findViewById(R.id.bargainComment_tvContent);
                            FlexboxLayout imgBox=view.findViewById(R.id.bargainComment_flImgBox);
                            // Clears the image box before this comment's pictures are added.
                            imgBox.removeAllViews();
                            if (mapList.get(i).containsKey("alias")){
                                tvUser.setText(mapList.get(i).get("alias").toString());
                            }
                            if (mapList.get(i).containsKey("user_picture")){
                                // A random query value makes each URL unique, so Picasso's
                                // URL-keyed memory cache is never hit for avatars. The circle
                                // transform rounds the image.
                                Picasso.get().load(ImageUtil.initUrl(mapList.get(i).get("user_picture").toString())+"?"+ Math.random()).fit().centerCrop().transform(new ImageCircleTransformUtil()).placeholder(R.drawable.default_150_c).into(imgUser);
                            }
                            if (mapList.get(i).containsKey("add_time")){
                                // add_time is passed to TimeUtil.stampToDate as its string form.
                                tvTime.setText(TimeUtil.stampToDate(mapList.get(i).get("add_time").toString()));
                            }
                            if (mapList.get(i).containsKey("content")){
                                tvContent.setText(mapList.get(i).get("content").toString());
                            }
                            //判断是否有图片
                            if (mapList.get(i).containsKey("comment_imgs")&&mapList.get(i).containsKey("content")&&!mapList.get(i).get("comment_imgs").toString().equals("")&&!mapList.get(i).get("comment_imgs").toString().equals(null)){
                                String[] imgs=mapList.get(i).get("comment_imgs").toString().split(",");
                                for (int i1=0;i1<imgs.length;i1++){
                                    //解析其中一张图片
                                    View vItem=android.view.View.inflate(BargainGoodsDetailActivity.this,R.layout.layout_goods_comment_img,null);
                                    ImageView imgComment=vItem.findViewById(R.id.bargainGoods_imgComment);
                                    // RGB_565 decodes each thumbnail without alpha, using less
                                    // memory per bitmap.
                                    Picasso.get().load(ImageUtil.initUrl(imgs[i1])).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150_c).into(imgComment);
                                    imgBox.addView(vItem);
                                    Map<String, Object> map1=new HashMap<>();
                                    // The tag is the list size before the add, so it equals this
                                    // image's index. Example: two images on the first comment get
                                    // 0 and 1, and the next comment's first image gets 2.
                                    imgComment.setTag(imgsinfo.size());
                                    map1.put("url",ImageUtil.initUrl(imgs[i1]));
                                    // A comment without alias or content falls back to fixed
                                    // placeholder text for the preview.
                                    map1.put("alias",mapList.get(i).containsKey("alias")?mapList.get(i).get("alias").toString():"买家");
                                    map1.put("content",mapList.get(i).containsKey("content")?mapList.get(i).get("content").toString():"评价内容");
                                    imgsinfo.add(map1);
                                    //打开图片预览
                                    imgComment.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent=new Intent();
                                            // imgsinfo is serialised at click time, so the preview
                                            // includes images from all comments, not just this
                                            // one. The index is sent as a string.
                                            intent.setClass(BargainGoodsDetailActivity.this,PreviewActivity.class).putExtra("infostr",JsonUtil.obj2JsonString(imgsinfo)).putExtra("index",imgComment.getTag().toString());
                                            startActivity(intent);
                                        }
                                    });
                                }
                            }
                            //加入动态
                            llShare.addView(view);
                        }
                    }
                    //是否砍过
                    if (map.containsKey("isExistBargain")){
                        // isExistBargain holds nested JSON that is parsed a second time.
                        Map<String,Object> map1=JsonUtil.Json2Map(map.get("isExistBargain").toString());
                        if (map1.containsKey("bargain_id")){
                            bargain_id=map1.get("bargain_id").toString();
                        }
                        // end_time alone switches to continue mode. If it has already passed, the
                        // loop body never runs and the free-get button comes back at once.
                        if (map1.containsKey("end_time")){
                            tvFreeGet.setVisibility(View.GONE);
                            llContinue.setVisibility(View.VISIBLE);
                            //倒计时
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // end_time is in seconds, since the loop compares it with
                                    // currentTimeMillis/1000.
                                    String s1=map1.get("end_time").toString();
                                    // Repeats roughly every 100 ms until the current second
                                    // reaches end_time or the page is closed.
                                    while (Long.parseLong(s1)-System.currentTimeMillis()/1000>0 && !isFinishing()){
                                        //主线程工作
                                        timeHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // last is the remaining time in tenths of a second.
                                                // Example: 3723.4 s left gives last=37234, so HH=1,
                                                // MM=1234/600=2, ss=34/10=3 and SS=4, shown as
                                                // "01:02:03.4".
                                                Long last=Long.parseLong(s1)*10-System.currentTimeMillis()/100;
                                                String HH=String.valueOf((int)(last/36000));
                                                String MM=String.valueOf((int)(last%36000/600));
                                                String ss=String.valueOf((int)(last%600/10));
                                                String SS=String.valueOf((int)(last%10));
                                                // Hours, minutes and seconds are padded to two
                                                // digits; the tenths digit is always one digit.
                                                if ((int)(last/36000)<10){
                                                    HH="0"+HH;
                                                }
                                                if ((int)(last%36000/600)<10){
                                                    MM="0"+MM;
                                                }
                                                if ((int)(last%600/10)<10){
                                                    ss="0"+ss;
                                                }
                                                tvEndTime.setText("剩余时间:"+HH+":"+MM+":"+ss+"."+SS);
                                            }
                                        });
                                        //子线程工作
                                        try {
                                            // Sleeps 100 ms per pass, so about ten display updates
                                            // are posted each second.
                                            Thread.currentThread().sleep(100);
                                        } catch (InterruptedException e) {
                                            CrashReport.postCatchedException(e);
                                        }
                                    }
                                    //主线程工作
                                    timeHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            llContinue.setVisibility(View.GONE);
                                            tvFreeGet.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                            }).start();

                        }
                    }
                    break;

                }
                case 2:{
                    // Shows the failure text from the detail request.
                    Toast.makeText(BargainGoodsDetailActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    };
}
