/*
 * Shows one crowdfunding project's details for the "goods_id" passed in the launching intent, and
 * lets the user go on to an order for it. onCreate reads the id, binds the views, and wires the
 * buy button and the two tabs. It then sends a "proordergoodsdetail" post, and the reply arrives
 * in detailHandler. That handler fills each view only for keys present in the reply and points the
 * web view at the "details" page. The buy listener reuses goodsId, parsed to an int, for the order
 * screen, and sends users with an empty token to the login screen instead.
 */
package com.valtavex.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import java.util.Map;

public class CrowdFundingDetailActivity extends BaseActivity {


    /**
     * Set once from the intent extra; used as text in the detail request and, parsed as an int, in
     * the buy intent.
     */
    private String goodsId;

    private TextView stateText;
    private TextView goodNameText;
    private TextView priceText;
    private TextView currentMoneyText;
    private TextView goodDescText;
    private TextView progressText; // 进度
    private TextView targetAmountText;
    private TextView leftDaysText;
    private TextView payedNumText; // 支持人数

    private TextView detailTab;
    private TextView propertyTab;

    private LinearLayout propertyLayout;

    private ImageView bgImage;

    private WebView detailWebView;

    private Button buyNowButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_crowd_detail);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // When the extra is absent, the method returns before any view is bound or listener set,
        // so no request is sent and only the inflated layout shows.
        if (!intent.hasExtra("goods_id")) {
            Toast.makeText(this,"参数异常!", Toast.LENGTH_SHORT).show();
            return;
        }
        goodsId  = intent.getStringExtra("goods_id");

        stateText  = (TextView)findViewById(R.id.crowdDetail_tvState);
        goodNameText  = (TextView)findViewById(R.id.crowdDetail_tvGoodName);
        priceText  = (TextView)findViewById(R.id.crowdDetail_tvPrice);
        currentMoneyText  = (TextView)findViewById(R.id.crowdDetail_tvCurrentMoney);
        goodDescText  = (TextView)findViewById(R.id.crowdDetail_tvGoodDesc);
        progressText  = (TextView)findViewById(R.id.crowdDetail_tvProcess);
        targetAmountText  = (TextView)findViewById(R.id.crowdDetail_tvTargetAmount);
        leftDaysText  = (TextView)findViewById(R.id.crowdDetail_tvLeftDays);
        payedNumText  = (TextView)findViewById(R.id.crowdDetail_tvPayedNums);
        detailTab  = (TextView)findViewById(R.id.crowdDetail_txtDetail);
        propertyTab  = (TextView)findViewById(R.id.crowdDetail_tvProperty);
        propertyLayout  = (LinearLayout)findViewById(R.id.crowdDetail_llProperty);
        bgImage  = (ImageView)findViewById(R.id.crowDetail_imgBg);
        detailWebView  = (WebView)findViewById(R.id.crowdDetail_webview);

        buyNowButton = (Button)findViewById(R.id.crowdDetail_btnBuyNow);
        // A single listener instance per screen; it reads goodsId when clicked, so it sees the
        // value set above.
        buyNowButton.setOnClickListener(new BuyClickListener());

        // Each tab listener carries a fixed id: "1" selects the web view and "2" selects the
        // property layout.
        detailTab.setOnClickListener(new TabClickListener("1"));
        propertyTab.setOnClickListener(new TabClickListener("2"));

        // The request goes out only after every view is bound, because the handler writes to these
        // fields when the reply arrives.
        loadDetail();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void loadDetail() {
        // goodsId is appended exactly as it came from the intent.
        String post = "type=proordergoodsdetail&id=" + goodsId;
        super.post(post, detailHandler);
    }

    /**
     * Created as a field initialiser during activity construction, so it is bound to the main
     * thread's looper and may touch views. A what of 1 carries the reply JSON in obj, and 2
     * carries text to show as a toast; other codes only hide the progress.
     */
    Handler detailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Progress is hidden before the switch, so it goes away for success, error and
            // unhandled codes alike.
            CrowdFundingDetailActivity.super.hideProgress();

            switch (msg.what) {
                case 1:
                    // Each field below is guarded by containsKey, so a missing key leaves the
                    // layout's default text. Values are shown through toString, so numbers appear
                    // in the form the map holds them.
                    Map<String, Object> detail = JsonUtil.Json2Map(msg.obj.toString());
                    if (detail.containsKey("project_img")) {
                        // The stored path goes through ImageUtil.initUrl before loading;
                        // default_150 shows until Picasso delivers the image.
                        Picasso.get()
                                .load(ImageUtil.initUrl(detail.get("project_img").toString()))
                                .placeholder(R.drawable.default_150)
                                .into(bgImage);
                    }
                    if (detail.containsKey("title")) {
                        goodNameText.setText(detail.get("title").toString());
                    }
                    if (detail.containsKey("join_money")) {
                        currentMoneyText.setText("￥" + detail.get("join_money").toString());
                    }
                    if (detail.containsKey("pro_describe")) {
                        goodDescText.setText(detail.get("pro_describe").toString());
                    }
                    if (detail.containsKey("money")) {
                        targetAmountText.setText("￥" + detail.get("money").toString());
                    }
                    if (detail.containsKey("price")) {
                        // One value feeds two views: a price of 99 gives "￥99" on the label and
                        // "去支付 ￥99" on the buy button.
                        priceText.setText("￥" + detail.get("price").toString());
                        buyNowButton.setText("去支付 ￥" + detail.get("price").toString());
                    }
                    if (detail.containsKey("join_num")) {
                        // A join_num of 12 is shown as "12人".
                        payedNumText.setText(detail.get("join_num").toString() + "人");
                    }
                    if (detail.containsKey("id")) {

                    }
                    if (detail.containsKey("details")) {
                        // Absolute http/https addresses load as they are. Anything else is joined
                        // to Global.urlHost with no separator added, so "a/b.html" becomes
                        // urlHost + "a/b.html".
                        if (detail.get("details").toString().startsWith("http://") || detail.get("details").toString().startsWith("https://"))
                            detailWebView.loadUrl(detail.get("details").toString());
                        else
                            detailWebView.loadUrl(Global.urlHost + detail.get("details").toString());
                        // Setting any WebViewClient makes later link taps load inside this web
                        // view rather than being handed to another app. The override returns the
                        // base class's decision.
                        detailWebView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                return super.shouldOverrideUrlLoading(view, request);
                            }
                        });
                    }
                    if (detail.containsKey("proordergoodsstatus")) {
                        stateText.setText(detail.get("proordergoodsstatus").toString());
                    }
                    if (detail.containsKey("percentage")) {
                        // A percentage of 45 is shown as "45%".
                        progressText.setText(detail.get("percentage").toString() + "%");
                    }
                    if (detail.containsKey("day")) {
                        leftDaysText.setText(detail.get("day").toString());
                    }
                    break;
                case 2:
                    Toast.makeText(CrowdFundingDetailActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };



    /**
     * An empty Global.token is treated as not logged in. A non-empty token opens the order screen
     * with this project's id and a fixed quantity of 1.
     */
    private class BuyClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (!Global.token.equals("")) {
                Intent intent = new Intent();
                // Integer.parseInt throws NumberFormatException unless goodsId is a plain integer;
                // the order screen rejects an id of 0.
                intent.putExtra("id", Integer.parseInt(goodsId));
                intent.putExtra("number", 1);
                intent.setClass(CrowdFundingDetailActivity.this, CrowdFundingOrderAddActivity.class);
                startActivity(intent);
            }
            else {
                Toast.makeText(CrowdFundingDetailActivity.this, "您还未登录,请先登录!", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                intent.setClass(CrowdFundingDetailActivity.this, LoginByMobileActivity.class);
                startActivity(intent);
                // Finishing here removes the detail screen, so leaving the login screen returns to
                // whatever was below it.
                finish();
            }
        }
    }


    /**
     * Tab switching resets both tab labels to c575757, then colours the chosen one ff2e2e. A tabId
     * other than "1" or "2" leaves both labels grey and the content visibility unchanged.
     */
    private class TabClickListener implements View.OnClickListener {
        private String tabId;

        public TabClickListener (String id) {
            this.tabId = id;
        }

        @Override
        public void onClick(View view) {
            detailTab.setTextColor(getResources().getColor(R.color.c575757));
            propertyTab.setTextColor(getResources().getColor(R.color.c575757));
            if (tabId.equals("1")) {
                detailWebView.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the hidden view's space in the layout, unlike GONE, so the two
                // panels do not shift each other.
                propertyLayout.setVisibility(View.INVISIBLE);
                detailTab.setTextColor(getResources().getColor(R.color.ff2e2e));
            } else if (tabId.equals("2")) {
                propertyLayout.setVisibility(View.VISIBLE);
                detailWebView.setVisibility(View.INVISIBLE);
                propertyTab.setTextColor(getResources().getColor(R.color.ff2e2e));
            }
        }
    }

}
