/*
 * Shows one gift package's goods: its name, price, an image banner and an HTML description, with a
 * buy button. onCreate needs a "pkgID" extra, builds the views and sends one detail request whose
 * reply goes to the handler. The handler fills the views and stores price, imgurl, attrjson and
 * webimages, which the buy click and the image preview read later. Buying opens the login screen,
 * an attribute dialog or PkgOrderAddActivity. Broadcasts named "pay_success" and, in one case,
 * "login_success" close the screen.
 */
package com.valtavex.user;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.valtavex.user.dialog.BargainBuyAttrDialog;
import com.valtavex.user.dialog.PreViewDialog;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.holder.BannerImageHolder;
import com.youth.banner.indicator.CircleIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PkgGoodsDetailActivity extends BaseActivity implements View.OnClickListener{
    private ImageView imgBack;
    private TextView tvGoodsName,tvPrice,tvBuy;
    /**
     * Filled only when the reply carries goods_urls, so it stays empty if that key is absent.
     */
    private Banner banner;//商品图片轮播
    /**
     * Image URLs taken from the description HTML, handed to the preview dialog as the full set to
     * browse.
     */
    private List<String> webimages = new ArrayList<>();
    private WebView webDesc;
    /**
     * price stays empty until the detail reply sets it, and the buy click uses that to tell
     * whether data has arrived.
     */
    private String pkgID="",price="",imgurl="";
    private String attrjson="";//这个是用来判断是否有选择参数的。
    /**
     * Sent with the order as the "attrStr" extra; nothing in this class assigns it beyond its
     * empty start value.
     */
    public String attrStr="";

    /**
     * Registered for "pay_success" and closes this screen whenever that broadcast arrives.
     */
    BroadcastReceiver br=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };


    /**
     * Exposed to the description page under the name "imagelistener"; the injected script calls
     * openImage with the src of the tapped img.
     */
    public class ShowImagesInterface {
        @JavascriptInterface
        public void openImage(String img){
            // With no images collected from the HTML, a tap opens nothing.
            if (webimages.size()>0){
                showPreViewDialog(img,webimages);
            }
        }
    }

    /**
     * Registered for "login_success"; closes the screen only when Global.isMarketer is "1" at that
     * moment and keeps it open otherwise.
     */
    BroadcastReceiver loginbr=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Global.isMarketer.equals("1")){
                finish();
            }
        }
    };

    private void initListener(){
        imgBack.setOnClickListener(this);
        tvBuy.setOnClickListener(this);
    }
    private void initView(){
        imgBack=(ImageView)findViewById(R.id.pkgGoods_imgBack);
        tvGoodsName=(TextView)findViewById(R.id.pkgGoods_tvGoodsName);
        tvPrice=(TextView)findViewById(R.id.pkgGoods_tvPrice);
        banner=(Banner)findViewById(R.id.bgDetaill_banner);
        banner.addBannerLifecycleObserver(this);//添加生命周期观察者
        webDesc=(WebView)findViewById(R.id.pkgGoods_webDesc);
        tvBuy=(TextView)findViewById(R.id.pkgGoods_tvBuy);
    }

    /**
     * Opens the order screen with the package id and the chosen attributes; an empty attrStr is
     * sent as is.
     */
    public void addOrder(){
        Intent i=new Intent();
        i.setClass(this,PkgOrderAddActivity.class).putExtra("pkgID",pkgID).putExtra("attrStr",attrStr);
        startActivity(i);
    }


    @Override
    public void onClick(View vid) {
        switch (vid.getId()){
            case R.id.pkgGoods_imgBack:
                finish();
                break;
            case R.id.pkgGoods_tvBuy:
                // An empty token sends the user to log in first, and no order or dialog is
                // started.
                if (Global.token.equals("")){
                    Intent i=new Intent();
                    i.setClass(this,LoginActivity.class);
                    startActivity(i);
                }else{
                    // Blocks buying before the reply has set the price, because the dialog and the
                    // order need it.
                    if (price.equals("")){
                        Toast.makeText(this,"请先加载数据",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A short attribute string means no choice to make. For example "[]" has
                    // length 2, so the order opens directly, while a longer list opens the
                    // attribute dialog with the first image and the price.
                    if (attrjson.length()>=10){
                        Dialog dia=new BargainBuyAttrDialog(this,attrjson,imgurl,price);
                        dia.getWindow().setGravity(Gravity.BOTTOM);
                        Window dialogWindow = dia.getWindow();
                        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                        // Stretches the bottom-aligned dialog to the full display width.
                        lp.width = dialogWindow.getWindowManager().getDefaultDisplay().getWidth();
                        dia.getWindow().setAttributes(lp);
                        dia.show();
                    }else{
                        addOrder();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_detail_pkg);
        Intent i=getIntent();
        // Without the package id nothing can load, so the screen closes before views or receivers
        // are set up.
        if (!i.hasExtra("pkgID")){
            Toast.makeText(this,"参数不全",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        pkgID=i.getStringExtra("pkgID");
        initView();
        initListener();
        loadData();
        // Receivers are registered only after a valid pkgID, so onDestroy must tolerate their
        // absence.
        registerReceiver(br,new IntentFilter("pay_success"));
        registerReceiver(loginbr,new IntentFilter("login_success"));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (banner!=null){
            banner.destroy();
        }
        try {
            // Without pkgID onCreate returned before registering, and unregisterReceiver throws
            // IllegalArgumentException.
            unregisterReceiver(br);
            unregisterReceiver(loginbr);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Banner autoplay follows the visible lifecycle, starting here and stopping in onStop.
        banner.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        banner.stop();
    }


    private void loadData(){
        // The package id is appended to the query unencoded.
        String url="type=giftPkgGoodsDetail&pkgID="+pkgID;
        postV2(url,"v2/Index/controller/PioneerGift",handler);
    }
    @SuppressLint("HandlerLeak")
    Handler handler=new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what){
                // Case 2 shows the message object as a toast. Case 1 parses it as JSON. Each key
                // is read only if present.
                case 2:
                    Toast.makeText(PkgGoodsDetailActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Map<String,Object> map=JsonUtil.Json2Map(msg.obj.toString());
                    if (map.containsKey("pkgBaseInfo")){
                        Map<String,Object> pkgBaseInfo=JsonUtil.Json2Map(map.get("pkgBaseInfo").toString());
                        if (pkgBaseInfo.containsKey("name")){
                            tvGoodsName.setText(pkgBaseInfo.get("name").toString());
                        }
                        if (pkgBaseInfo.containsKey("price")){
                            PkgGoodsDetailActivity.this.price=pkgBaseInfo.get("price").toString();
                            tvPrice.setText("¥"+pkgBaseInfo.get("price").toString());
                        }
                    }
                    if (map.containsKey("goodsBaseInfo")){
                        Map<String,Object> goodsBaseInfo=JsonUtil.Json2Map(map.get("goodsBaseInfo").toString());
                        if (goodsBaseInfo.containsKey("goods_urls")){
                            // Comma-separated URLs. For example "a.jpg,b.jpg" gives imgurl "a.jpg"
                            // raw and two banner entries passed through ImageUtil.initUrl. An
                            // empty string still splits into one empty entry, so imgurl becomes
                            // "".
                            String[] goodsImg=goodsBaseInfo.get("goods_urls").toString().split(",");
                            List<String> goodsIm=new ArrayList<String>();
                            if (goodsImg.length>0){
                                PkgGoodsDetailActivity.this.imgurl=goodsImg[0];
                            }
                            for (int index=0;index<goodsImg.length;index++){
                                goodsIm.add(ImageUtil.initUrl(goodsImg[index]));
                            }
                            banner.setAdapter(new BannerImageAdapter<String>(goodsIm) {
                                @Override
                                public void onBindView(BannerImageHolder holder, String url, int position, int size) {
                                    //图片加载自己实现
                                    Picasso.get().load(ImageUtil.initUrl(url)).placeholder(R.drawable.default_150).into(holder.imageView);
                                }
                            }).setIndicator(new CircleIndicator(PkgGoodsDetailActivity.this));
                        }
                        if (goodsBaseInfo.containsKey("attrList")){
                            // Kept as raw text; the buy click only checks its length and passes it
                            // to the attribute dialog.
                            PkgGoodsDetailActivity.this.attrjson=goodsBaseInfo.get("attrList").toString();
                        }
                        if (goodsBaseInfo.containsKey("goods_desc")){
                            String desc=goodsBaseInfo.get("goods_desc").toString();
                            desc=desc.replace("../images","/images").replaceAll("(?<![\\w.:/-])/images",Matcher.quoteReplacement(Global.urlHost+"images"));
                            // The images of the description, for the preview opened by tapping one.
                            Matcher imgs=Pattern.compile("<img[^>]*?src=[\"']([^\"']+)").matcher(desc);
                            while (imgs.find()){
                                webimages.add(imgs.group(1));
                            }
                            // The small style rule removes paragraph margins before the
                            // description.
                            webDesc.loadDataWithBaseURL(null, "<style>p{margin:0px;}</style>" + desc,"text/html","UTF-8",null);
                            // Script must be enabled for the code injected in onPageFinished to
                            // run.
                            webDesc.getSettings().setJavaScriptEnabled(true);
                            // The name here must match window.imagelistener in the injected
                            // script.
                            webDesc.addJavascriptInterface(new ShowImagesInterface(), "imagelistener");
                            //创建客户端
                            webDesc.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    super.onPageFinished(view, url);
                                    // html加载完成之后，让图片宽度铺满、高度自适应
                                    webDesc.loadUrl("javascript:(function(){"
                                            + "var objs = document.getElementsByTagName('img'); "
                                            + "for(var i=0;i<objs.length;i++)  "
                                            + "{"
                                            + "var img = objs[i];   "
                                            + "img.style.width = '100%'; img.style.height = 'auto'; "
                                            + "}"
                                            + "})()");
                                    //添加js代码，遍历img标签
                                    webDesc.loadUrl("javascript:(function(){"
                                            + "var objs = document.getElementsByTagName('img'); "
                                            + "for(var i=0;i<objs.length;i++)  "
                                            + "{"
                                            + " objs[i].onclick=function() {  "
                                            + " window.imagelistener.openImage(this.src);  "//通过js代码找到标签为img的代码块，设置点击事件
                                            + " }  "
                                            + "}"
                                            + "})()");
                                }

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    view.getContext().getResources();
                                    // Links tapped in the description load inside this same
                                    // WebView, and returning true marks the navigation as handled.
                                    view.loadUrl(url);
                                    return true;
                                }
                                @Override
                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                    super.onPageStarted(view, url, favicon);
                                }
                            });
                        }
                    }

                    break;
            }
        }
    };

    /**
     * JavaScript interface calls arrive off the main thread, so the dialog is built through
     * runOnUiThread. It is centred and sized to the whole display.
     */
    private void showPreViewDialog(String url, List<String> imgs){
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog dia=new PreViewDialog(PkgGoodsDetailActivity.this,url,imgs);
                dia.getWindow().setGravity(Gravity.CENTER);
                Window dialogWindow = dia.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.width = dialogWindow.getWindowManager().getDefaultDisplay().getWidth();
                lp.height=dialogWindow.getWindowManager().getDefaultDisplay().getHeight();
                dia.getWindow().setAttributes(lp);
                dia.show();
            }
        });

    }
}
