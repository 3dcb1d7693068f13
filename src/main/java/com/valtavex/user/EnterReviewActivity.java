/*
 * Shows the review status of a merchant entry application, picked by the "state" string extra: "0"
 * in review, "1" approved, "2" rejected with a reason, and "3" waiting for payment. onCreate
 * checks the extras each state needs and copies them into fields. initView reveals the matching
 * panel and labels the seller-app button. onClick then launches or downloads the seller app, opens
 * payment, restarts the application form, or closes.
 */
package com.valtavex.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.version.DownloadAppUtils;
import com.valtavex.user.version.UpdateAppUtil;

public class EnterReviewActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Default to empty strings so a state that does not supply an extra still leaves a non-null
     * field for initView and onClick.
     */
    private  String contactPhone="" ,returnReason="",orderjson="",deposit="";
    private String state;
    private Button btBack,btDownloadSeller;
    private ImageView imgBack;
    private LinearLayout llhasPay,lling,lloverrule,llWaitPay;
    private TextView tvReason,tvRevise,tvToPay,tvUserName,tvPayState;
    private void initListener() {
        btBack.setOnClickListener(EnterReviewActivity.this);
        btDownloadSeller.setOnClickListener(EnterReviewActivity.this);
        imgBack.setOnClickListener(EnterReviewActivity.this);
        tvRevise.setOnClickListener(EnterReviewActivity.this);
        tvToPay.setOnClickListener(EnterReviewActivity.this);
    }
    private void initView() {
        tvToPay=(TextView)findViewById(R.id.enterReview_tvToPay);
        llWaitPay=(LinearLayout)findViewById(R.id.enterReview_llWaitPay);
        imgBack=(ImageView)findViewById(R.id.enterReview_imgBack);
        lling=(LinearLayout)findViewById(R.id.enterReview_lling);
        llhasPay=(LinearLayout)findViewById(R.id.enterReview_llhasPay);
        lloverrule=(LinearLayout)findViewById(R.id.enterReview_lloverrule);
        tvReason=(TextView)findViewById(R.id.enterReview_tvReason);
        tvRevise=(TextView)findViewById(R.id.enterReview_tvRevise);
        btBack=(Button)findViewById(R.id.enterReview_btBack);
        btDownloadSeller=(Button)findViewById(R.id.enterReview_btDownloadSeller);
        tvUserName=(TextView)findViewById(R.id.enterReview_tvUserName);
        tvPayState=(TextView)findViewById(R.id.enterReview_tvPayState);
        // Unknown state values show a toast and close. The return also skips the seller-app check
        // below.
        switch (state){
            case "0":
                lling.setVisibility(View.VISIBLE);
                break;
            case "1":
                tvUserName.setText("账号："+contactPhone);
                llhasPay.setVisibility(View.VISIBLE);
                // Only deposit "2" changes the label. Any other value keeps the text from the
                // layout.
                if(deposit.equals("2")){
                    tvPayState.setText("免押金");
                }
                break;
            case "2":
                tvReason.setText("原因："+returnReason);
                lloverrule.setVisibility(View.VISIBLE);
                break;
            case "3":
                llWaitPay.setVisibility(View.VISIBLE);
                break;
            default:
                Toast.makeText(EnterReviewActivity.this,"状态参数异常",Toast.LENGTH_SHORT).show();
                finish();
                return;
        }
        // The button text doubles as a flag: onClick reads it back to choose between launching the
        // installed seller app and downloading it.
        if(UpdateAppUtil.isAvilible(this,"com.valtavex.seller")){
            btDownloadSeller.setText("前往商家端");
        }
    }
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        Intent intent=new Intent();
        switch (v.getId()){
            case R.id.enterReview_btDownloadSeller:
                // Must match the text set in initView exactly, or an installed seller app would be
                // downloaded again.
                if(btDownloadSeller.getText().toString().equals("前往商家端")){
                    startActivity(getPackageManager().getLaunchIntentForPackage("com.valtavex.seller"));
                }else{
                    //下载并安装商家端
                    DownloadAppUtils.downloadForAutoInstall(this, "https://www.app-download.example/data/apk/business.apk","com_valtavex_seller.apk","示例商家端");
                }
                break;
            case R.id.enterReview_btBack:
                finish();
                break;
            case R.id.enterReview_tvToPay:
                // orderjson is only filled when state is "3", and contactPhone only in states "1"
                // and "3". In other states both are passed as empty strings.
                intent.setClass(this, PayBusinessActivity.class).putExtra("orderjson",orderjson).putExtra("contactPhone",contactPhone);
                startActivity(intent);
                // Closing after the new screen starts keeps Back from returning to this status
                // page.
                finish();
                break;
            case R.id.enterReview_imgBack:
                finish();
                break;
            case R.id.enterReview_tvRevise:
                // Revising a rejected application sends the user back to the cooperation form to
                // submit it again.
                intent.setClass(this, CooperationActivity.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_enter);
        Intent intent = this.getIntent();
        // state is required for every status. The other extras are checked per state below.
        if(!intent.hasExtra("state")){
            Toast.makeText(this,"参数不全",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        state=intent.getStringExtra("state");
        // For example, state "1" without "deposit" closes the screen. State "0" needs no extra
        // beyond state.
        if(state.equals("1")){
            if(!intent.hasExtra("contactPhone")||!intent.hasExtra("deposit")){
                Toast.makeText(this,"参数不全",Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            contactPhone=intent.getStringExtra("contactPhone");
            deposit=intent.getStringExtra("deposit");
        }
        if(state.equals("2")){
            if(!intent.hasExtra("returnReason")){
                Toast.makeText(this,"参数不全",Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            returnReason=intent.getStringExtra("returnReason");
        }
        if(state.equals("3")){
            if(!intent.hasExtra("orderjson")||!intent.hasExtra("contactPhone")){
                Toast.makeText(this,"参数不全",Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            orderjson=intent.getStringExtra("orderjson");
            contactPhone=intent.getStringExtra("contactPhone");
        }
        // Runs only after the extras are copied into fields, because initView's switch and labels
        // read them.
        initView();
        initListener();
    }
}
