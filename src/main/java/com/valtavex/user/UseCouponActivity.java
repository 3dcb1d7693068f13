/*
 * Lists ten coupon rows and returns the tapped one to the caller: each row's radio button carries
 * its index as a tag, and a tap sets result code 3 with that index as the couponId extra, then
 * finishes the activity.
 */
package com.valtavex.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

public class UseCouponActivity extends BaseActivity {
    private LinearLayout couponContainer;
    private RadioButton selectedRadio;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_use_coupon);
        super.onCreate(savedInstanceState);
        initContainer();
        loadCoupons();
    }
    private void initContainer(){
        couponContainer=(LinearLayout)findViewById(R.id.useCoupon_llContent);
        couponContainer.removeAllViews();
    }
    private void loadCoupons(){
       for(int i=0;i<10;i++){
           // Inflating with the container as parent but attachToRoot false gives the row the
           // container's layout params; addView then attaches it.
           View view=LayoutInflater.from(UseCouponActivity.this).inflate(R.layout.layout_use_coupon_item, couponContainer, false);
           selectedRadio=(RadioButton)view.findViewById(R.id.useCoupon_radioBtnSel);
           // Tags run from "0" to "9" as strings.
           selectedRadio.setTag("" + i);
           selectedRadio.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   Intent intent=new Intent();
                   intent.putExtra("couponId",v.getTag().toString());
                   setResult(3,intent);
                   finish();
               }
           });
           couponContainer.addView(view);
       }
    }
}
