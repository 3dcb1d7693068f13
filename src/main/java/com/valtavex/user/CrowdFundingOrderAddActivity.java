/*
 * Confirms a crowdfunding order. The project id and quantity come from the intent, and an
 * "addtoproject" post returns the order info. infoHandler fills the shop, goods, price, consignee
 * and freight views from that reply and keeps it in orderInfo. On submit, an "addpjdone" post is
 * sent, and its reply is forwarded to PayActivity. The invoice and address screens are opened for
 * a result; onActivityResult copies the invoice fields that submitOrder sends and rewrites the
 * address views. The invoice row does nothing until orderInfo has arrived.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.payment.PayActivity;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import java.util.Map;

/**
 * 众筹确认订单
 */
public class CrowdFundingOrderAddActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Must be non-zero: 0 is both the getIntExtra default for a missing extra and a rejected
     * value.
     */
    private int projectId;
    private int quantity;
    /**
     * Taken from "pgid" in the nested "projectgc" object of the reply; it stays 0 until then and
     * is posted as id on submit.
     */
    private int productGoodsId;
    /**
     * The three invoice fields stay null until the invoice screen returns result code 1.
     * submitOrder derives need_inv from whether invoiceContent is null.
     */
    private String invoiceHead;
    private String invoiceContent;
    private String invoiceNo;

    private TextView shopNameText;
    private TextView goodNameText;
    private TextView goodPriceText;
    private TextView orderMoneyText;
    private TextView freightText;
    private TextView shouldPayText;
    private TextView consigneeText;
    private TextView mobileText;
    private TextView addressText;
    private TextView invoiceContentText;
    private TextView agreeLegalText;
    private TextView numberText;

    private WebView tipsWebView;

    private LinearLayout invoiceLayout;
    private LinearLayout addressLayout;

    private ImageView shopLogoImage;
    private ImageView goodImage;

    private Button submitButton;

    /**
     * Null until the first successful info reply; onClick checks it before using inv_content_list.
     */
    Map<String, Object> orderInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_crowdfunding_order_add);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Both extras are required. The checks below also treat an explicit 0 the same as a
        // missing extra.
        if (!intent.hasExtra("id") || !intent.hasExtra("number")) {
            Toast.makeText(this, "参数不全!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        projectId = intent.getIntExtra("id", 0);
        quantity = intent.getIntExtra("number", 0);
        // For example, id 12 with number 1 passes, while number 0 shows a toast and closes the
        // screen.
        if (projectId == 0 || quantity == 0) {
            Toast.makeText(this, "参数异常!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Views are bound first because the listeners and the reply handler both write to these
        // fields.
        bindViews();

        bindListeners();

        addToProject();

    }

    private void bindViews() {
        goodImage = (ImageView)findViewById(R.id.crowdfundingOrderAdd_imgGood);
        goodNameText = (TextView)findViewById(R.id.crowdfundingOrderAdd_tvGoodName);
        goodPriceText = (TextView)findViewById(R.id.crowdfundingOrderAdd_tvGoodPrice);
        orderMoneyText = (TextView)findViewById(R.id.crowdfundingOrderAdd_tvOrderMoney);
        freightText = (TextView)findViewById(R.id.crowdfundingOrderAdd_tvFreight);
        shouldPayText = (TextView)findViewById(R.id.crowdfundingOrderAdd_tvShouldPay);
        submitButton = (Button)findViewById(R.id.crowdfundingOrderAdd_btnSubmit);
        consigneeText = (TextView)findViewById(R.id.orderAddAddress_tvContract);
        mobileText = (TextView)findViewById(R.id.orderAddAddress_tvMobile);
        addressText = (TextView)findViewById(R.id.orderAddAddress_tvAddress);
        invoiceContentText = (TextView)findViewById(R.id.crowdfundingOrderAdd_tvInvoiceContent);
        agreeLegalText = (TextView)findViewById(R.id.crowdfundingOrderAdd_tvAgreeLegel);
        numberText = (TextView)findViewById(R.id.crowdfundingOrderAdd_tvNumber);
        tipsWebView = (WebView)findViewById(R.id.crowdfundingOrderAdd_webTips);
        shopLogoImage = (ImageView)findViewById(R.id.shopItem_imgShop);
        shopNameText = (TextView)findViewById(R.id.shopItem_tvShopName);
        invoiceLayout = (LinearLayout)findViewById(R.id.crowdfundingOrderAdd_llInvoice);
        addressLayout = (LinearLayout)findViewById(R.id.orderAddAddress_llSelAddress);
    }

    private void bindListeners() {
        submitButton.setOnClickListener(this);
        invoiceLayout.setOnClickListener(this);
        agreeLegalText.setOnClickListener(this);
        addressLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // One Intent is built up front and filled by whichever branch needs it.
        Intent intent = new Intent();
        switch (view.getId()) {
            case R.id.crowdfundingOrderAdd_btnSubmit:
                submitOrder();
                break;
            case R.id.crowdfundingOrderAdd_llInvoice:
                // Before the info reply there is no invoice list to pass, so the tap is ignored.
                if (orderInfo == null) {
                    break;
                }
                intent.putExtra("data", orderInfo.get("inv_content_list").toString());
                intent.setClass(this, OrderAddInvoiceActivity.class);
                // Request code 1; the returned invoice extras are read in onActivityResult.
                startActivityForResult(intent, 1);
                break;
            case R.id.orderAddAddress_llSelAddress:
                openAddressList();
                break;
            case R.id.crowdfundingOrderAdd_tvAgreeLegel:
                // Opens a fixed article page under Global.urlHost in the in-app web view screen.
                intent.putExtra("url", Global.urlHost + "mobile/index.php?r=article/index/sellerarticle&article_id=66");
                intent.setClass(this, WebviewActivity.class);
                startActivity(intent);
                break;
            case R.id.crowdfundingOrderAdd_llTips:
                intent.putExtra("url", Global.urlHost + "mobile/index.php?r=article/index/sellerarticle&article_id=65");
                intent.setClass(this, WebviewActivity.class);
                startActivity(intent);
                break;
        }
    }

    // 添加到众筹项目
    private void addToProject() {
        // The token, quantity and projectId are appended as they are. goods_type=2 is also sent by
        // submitOrder.
        String post = "token=" + Global.token + "&type=addtoproject&number=" + quantity + "&id=" + projectId + "&goods_type=2";
        super.post(post, infoHandler);
    }

    /**
     * A what of 1 fills the screen from the reply and 2 shows the text in obj. A what of 5 shows
     * the text and then opens the address list so the user can choose a consignee.
     */
    Handler infoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CrowdFundingOrderAddActivity.super.hideProgress();
            switch (msg.what) {
                case 1:
                    // Kept in a field because the invoice row reads inv_content_list from it
                    // later.
                    orderInfo = JsonUtil.Json2Map(msg.obj.toString());
                    if (orderInfo.containsKey("number")) {
                        numberText.setText(orderInfo.get("number").toString());
                    }

                    if (orderInfo.containsKey("consignee")) {
                        // The consignee value is itself an object, parsed again from its string
                        // form.
                        Map<String, Object> consigneeMap = JsonUtil.Json2Map(orderInfo.get("consignee").toString());
                        if (consigneeMap.containsKey("consignee"))
                            consigneeText.setText(consigneeMap.get("consignee").toString());
                        if (consigneeMap.containsKey("region"))
                            addressText.setText(consigneeMap.get("region").toString());
                        if (consigneeMap.containsKey("address"))
                            addressText.setText(addressText.getText() + consigneeMap.get("address").toString());
                        if (consigneeMap.containsKey("mobile"))
                            mobileText.setText(consigneeMap.get("mobile").toString());
                    }
                    if (orderInfo.containsKey("shop_name")) {
                        shopNameText.setText(orderInfo.get("shop_name").toString());
                    }
                    if (orderInfo.containsKey("shop_logo")) {
                        Picasso.get()
                                .load(ImageUtil.initUrl(orderInfo.get("shop_logo").toString()))
                                .fit()
                                .centerCrop()
                                .config(Bitmap.Config.RGB_565)
                                .placeholder(R.drawable.default_150)
                                .into(shopLogoImage);
                    }
                    if (orderInfo.containsKey("ru_id")) {
                        // Tapping the shop name opens SellerIndexActivity only when the reply
                        // includes ru_id.
                        shopNameText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent();
                                intent.setClass(CrowdFundingOrderAddActivity.this, SellerIndexActivity.class);
                                startActivity(intent);
                            }
                        });
                    }
                    if (orderInfo.containsKey("projectgc")) {
                        // "projectgc" holds the chosen goods as a nested object, parsed the same
                        // way as consignee.
                        Map<String, Object> goodMap = JsonUtil.Json2Map(orderInfo.get("projectgc").toString());
                        if (goodMap.containsKey("title"))
                            goodNameText.setText(goodMap.get("title").toString());
                        if (goodMap.containsKey("img")) {
                            Picasso.get()
                                    .load(ImageUtil.initUrl(goodMap.get("img").toString()))
                                    .fit()
                                    .centerCrop()
                                    .config(Bitmap.Config.RGB_565)
                                    .placeholder(R.drawable.default_150)
                                    .into(goodImage);
                        }
                        if (goodMap.containsKey("pgid")) {
                            // parseInt throws if pgid is not a plain integer; a missing pgid
                            // leaves productGoodsId at 0.
                            productGoodsId = Integer.parseInt(goodMap.get("pgid").toString());
                        }
                        if (goodMap.containsKey("price")) {
                            goodPriceText.setText("¥" + goodMap.get("price").toString());
                        }
                    }
                    if (orderInfo.containsKey("price")) {
                        // The goods unit price comes from projectgc, and the order amount comes
                        // from the top-level price.
                        orderMoneyText.setText("¥" + orderInfo.get("price").toString());
                    }
                    if (orderInfo.containsKey("allprice")) {
                        // Shown without a currency sign because submitOrder posts this view's text
                        // as the price; without allprice, the layout's default text is what gets
                        // sent.
                        shouldPayText.setText(orderInfo.get("allprice").toString());
                    }
                    if (orderInfo.containsKey("article")) {
                        Log.e("e154", orderInfo.get("article").toString());
                        byte[] bytes = Base64.decode("", Base64.DEFAULT);
                        try {
                            String s = new String(bytes);
                            Log.e("e155", s);
                            tipsWebView.loadDataWithBaseURL(null, s, "text/html", "UTF-8", null);
                        } catch (Exception e) {

                        }
                    }
                    if (orderInfo.containsKey("shipping_fee")) {
                        // Display only; submitOrder posts its own shipping_fee value.
                        freightText.setText("¥" + orderInfo.get("shipping_fee").toString());
                    }
                    break;
                case 2:
                    Toast.makeText(CrowdFundingOrderAddActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    Toast.makeText(CrowdFundingOrderAddActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    openAddressList();
                    break;
            }
        }
    };

    /**
     * Request code 2. onActivityResult picks its branch by resultCode, not by this code.
     */
    private void openAddressList() {
        Intent intent = new Intent();
        intent.setClass(this, AddressListActivity.class);
        startActivityForResult(intent, 2);
    }


    /**
     * On success, the raw reply text is handed to PayActivity as "data". This screen stays in the
     * back stack, and an error code shows the text as a toast.
     */
    Handler submitHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CrowdFundingOrderAddActivity.super.hideProgress();

            switch (msg.what) {
                case 1:
                    Intent intent = new Intent();
                    intent.putExtra("data", msg.obj.toString());
                    intent.setClass(CrowdFundingOrderAddActivity.this, PayActivity.class);
                    startActivity(intent);
                    break;
                case 2:
                    Toast.makeText(CrowdFundingOrderAddActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void submitOrder() {
        // Becomes 1 once the invoice screen has returned content, otherwise 0.
        int needInvoice = invoiceContent == null ? 0 : 1;
        // The price is read from the displayed total, so an allprice of "120.00" is posted as
        // price=120.00. Quantity and projectId are the intent values checked in onCreate.
        String post = "token=" + Global.token + "&type=addpjdone" + "&need_inv=" + needInvoice + "&inv_payee=" + invoiceHead + "&inv_content=" + invoiceContent + "&inv_number=" +
                invoiceNo + "&project_id=" + projectId + "&id=" + productGoodsId + "&price=" + shouldPayText.getText() + "&number=" + quantity + "&shipping_fee=0" +
                "&goods_type=2";
        super.post(post, submitHandler);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The branch is chosen by the child screen's resultCode: 1 carries invoice extras, 2
        // carries an address map under "data". requestCode is not checked.
        switch (resultCode) {
            case 1:
                // These assignments replace any earlier invoice choice, and submitOrder reads them
                // on the next submit.
                invoiceContent = data.getStringExtra("invoiceContent");
                invoiceHead = data.getStringExtra("invoiceHead");
                invoiceNo = data.getStringExtra("invoiceNo");
                invoiceContentText.setText(invoiceContent);
                break;
            case 2: // 收货地址改变
                // The address parts are joined with no separator, so province "A", city "B",
                // district "C" and address "D" give "ABCD". The view is replaced here, unlike the
                // append in infoHandler, while consignee and mobile keep their old text if their
                // keys are absent.
                Map<String, Object> address = (Map<String, Object>)data.getSerializableExtra("data");
                String addressString = "";
                if (address.containsKey("province"))
                    addressString += address.get("province").toString();
                if (address.containsKey("city"))
                    addressString += address.get("city").toString();
                if (address.containsKey("district"))
                    addressString += address.get("district").toString();
                if (address.containsKey("address"))
                    addressString += address.get("address").toString();
                addressText.setText(addressString);
                if (address.containsKey("consignee"))
                    consigneeText.setText(address.get("consignee").toString());
                if (address.containsKey("mobile"))
                    mobileText.setText(address.get("mobile").toString());
                break;
            default:
                Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
        }
    }


}
