/*
 * Hosts two bargain fragments, the bargain list and the user's own bargains, switched by two
 * bottom tabs. The title opens BargainShareActivity without a bargain id. It repeats the
 * address-then-launch chain of the detail page. chooseAddress shows the address dialog, newAddress
 * leads to newBargain, and a successful launch is recorded in bargain_exist before the share page
 * opens. This activity stays open after the launch. A result for request code 1 is rebroadcast as
 * "bargain_address_result" with the picked data as a string.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Color;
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
import androidx.fragment.app.Fragment;

import com.valtavex.user.dialog.BargainAddressDialog;
import com.valtavex.user.fragment.BargainListFragment;
import com.valtavex.user.fragment.BargainMyFragment;
import com.valtavex.user.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public class BargainListActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout llNavRight,llNavLeft;//导航栏导航按钮
    private ImageView imgNavRight,imgNavLeft;//导航栏按钮图标
    private TextView tvNavLeft,tvNavRight;//导航栏文字
    /**
     * Public and read by newBargain when it builds the launch request; all three stay "" until
     * something assigns them.
     */
    public String goodsid="",goodsarrtid="",addressid="";//砍价商品ID
    /**
     * A JSON array kept as a string. It starts as "[]" and upBargaining appends one object per
     * launched bargain.
     */
    public String bargain_exist="[]";//砍价信息
    private BargainListFragment fgList;//砍价列表碎片
    private BargainMyFragment fgMine;//我的砍价碎片

    private void initListener() {
        //初始化监听器
        llNavLeft.setOnClickListener(this);
        llNavRight.setOnClickListener(this);
        // tvTitle comes from the base class; its id, title_tvTitle, is handled in onClick.
        tvTitle.setOnClickListener(this);
    }

    private void initView() {
        //初始化控件
        llNavRight=findViewById(R.id.bargainList_llNavRight);
        llNavLeft=findViewById(R.id.bargainList_llNavLeft);
        imgNavRight=findViewById(R.id.bargainList_imgNavRight);
        imgNavLeft=findViewById(R.id.bargainList_imgNavLeft);
        tvNavLeft=findViewById(R.id.bargainList_tvNavLeft);
        tvNavRight=findViewById(R.id.bargainList_tvNavRight);
        //填充碎片
        androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction(); //开启Fragment事务
        fgList = new BargainListFragment(); //新建一个Fragment对象
        // The list fragment is added once at startup; upNav later swaps fragments with replace.
        fragmentTransaction.add(R.id.bargainList_llFrame,fgList); //添加Fragment对象
        fragmentTransaction.commit(); //提交事务
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.bargainList_llNavLeft:{
                upNav(0);
                break;
            }
            case R.id.bargainList_llNavRight:{
                upNav(1);
                break;
            }
            case R.id.title_tvTitle:{
                Intent intent=new Intent();
                intent.setClass(BargainListActivity.this,BargainShareActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

    //启动Fragment
    private void startFragment(Fragment fragment) {
        androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction(); //开启Fragment事务
        // replace detaches the current fragment. Its instance stays in fgList or fgMine and is
        // reused when that tab is picked again.
        fragmentTransaction.replace(R.id.bargainList_llFrame,fragment); //替换Fragment对象
        fragmentTransaction.commit(); //提交事务
    }
    //记录已发起的砍价
    private void upBargaining(String bargain_id){
        // A length above 2 means the array already has an entry. The closing bracket is cut off
        // and a new object is appended. Example: "[]" becomes [{"bargain_id":"7","goods_id":"3"}],
        // and the next call adds ,{...} before the final ].
        if (bargain_exist.length()>2){
            bargain_exist=bargain_exist.substring(0,bargain_exist.length()-1)+",{\"bargain_id\":\""+bargain_id+"\",\"goods_id\":\""+goodsid+"\"}]";
        }else {
            bargain_exist="[{\"bargain_id\":\""+bargain_id+"\",\"goods_id\":\""+goodsid+"\"}]";
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case 1:{
                if (data!=null&&data.hasExtra("data")){
                    // The extra is cast to HashMap<String,String> and forwarded as its toString
                    // form.
                    HashMap<String, String> result = (HashMap<String, String>) data.getSerializableExtra("data");
                    Intent intent=new Intent("bargain_address_result");
                    intent.putExtra("data",result.toString());
                    sendBroadcast(intent);
                }
                break;
            }
        }
    }
    //初始化相关事务部分
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base class (which provides tvTitle) runs
        // with this view in place.
        setContentView(R.layout.activity_bargain_list);
        super.onCreate(savedInstanceState);
        initView();
        initListener();
    }
    //更新导航
    public void upNav(int pos){
        // Only 0 (list tab) and 1 (mine tab) do anything; other values leave the tab bar
        // unchanged.
        switch (pos){
            case 0:{
                imgNavLeft.setImageResource(R.drawable.icon_bargain_on);
                imgNavRight.setImageResource(R.drawable.icon_bargain_my);
                tvNavLeft.setTextColor(Color.parseColor("#F18200"));
                tvNavRight.setTextColor(Color.parseColor("#666666"));
                // Each fragment is created once on first use and then reused.
                if (fgList==null){
                    fgList=new BargainListFragment();
                }
                startFragment(fgList);
                break;
            }
            case 1:{
                imgNavLeft.setImageResource(R.drawable.icon_bargain);
                imgNavRight.setImageResource(R.drawable.icon_bargain_my_on);
                tvNavLeft.setTextColor(Color.parseColor("#666666"));
                tvNavRight.setTextColor(Color.parseColor("#F18200"));
                if (fgMine==null){
                    fgMine=new BargainMyFragment();
                }
                startFragment(fgMine);
                break;
            }
        }
    }
    //选择地址
    public void chooseAddress(){
        String params="type=useraddresslist&token="+Global.token;
        post(params,addressHandler);
    }
    //添加新地址
    public void newAddress(String params){
        post(params,newAddressHandler);
    }
    //获取地址后开始砍价
    public void newBargain(){
        String params="type=bargainLaunch&clientType=NH5&token="+Global.token+"&goodsID="+goodsid+"&shippingAddr="+addressid+"&goodsAttr="+goodsarrtid;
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
                    // The raw address list response goes to the dialog unparsed.
                    BargainAddressDialog dialog=new BargainAddressDialog(BargainListActivity.this,msg.obj.toString());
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
                    Toast.makeText(BargainListActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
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
                    // The id from the add-address reply is stored and the bargain is launched
                    // straight away with it.
                    addressid=msg.obj.toString();
                    newBargain();
                    break;
                }
                case 2:{
                    Toast.makeText(BargainListActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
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
                    Map<String,Object> map= JsonUtil.Json2Map(msg.obj.toString());
                    if (map.containsKey("bargainID")){
                        // The bargain is recorded before the share page opens, with the current
                        // goodsid. This activity stays on the back stack.
                        upBargaining(map.get("bargainID").toString());
                        Intent intent=new Intent();
                        intent.setClass(BargainListActivity.this,BargainShareActivity.class).putExtra("bargain_id",map.get("bargainID").toString());
                        startActivity(intent);
                    }else {
                        Toast.makeText(BargainListActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case 2:{
                    Toast.makeText(BargainListActivity.this,msg.obj.toString(),Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    };
}
