/*
 * Lists group orders for a goods id, one row per entry of the JSON passed in, each with an avatar,
 * name, count of people still needed and a live countdown. Tapping a row opens InvitePinActivity
 * for that row's order_id. Each row with a time value starts its own thread, which posts a
 * countdown update every 100 ms until the deadline passes or onStop sets isStop. When the first
 * batch has at least five entries, pull-up paging is enabled. Paging raises page, post sends an
 * encrypted form request on a worker thread, and showMoreHandle appends the returned rows or rolls
 * the page back.
 */
package com.valtavex.user.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.InvitePinActivity;
import com.valtavex.user.R;
import com.valtavex.user.util.ApiUtil;
import com.valtavex.user.util.Des;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;
import com.tencent.bugly.crashreport.CrashReport;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;

/**
 * 团列表
 */
public class TuanPersonsDialog extends Dialog{

    private Context mContext;

    private ImageView imgClose;
    private LinearLayout llPinList;
    private PtrClassicFrameLayout pcfContent;

    private String goods_id;
    /**
     * The constructor's data is not counted by a request, and page is raised before each loadMore,
     * so the first pull-up requests page 2.
     */
    private int page=1;
    private List<Map<String, Object>> lst;
    /**
     * Shared with every countdown thread; onStop sets it to end their loops.
     */
    private boolean isStop = false;
    /**
     * Created with the Looper of the thread that constructs the dialog, so countdown updates
     * posted to it run there.
     */
    private Handler timeHandler = new Handler();

    Handler showMoreHandle = new Handler() {
        public void handleMessage(Message m) {
            super.handleMessage(m);
            switch (m.what) {
                // what 1 carries the server's msg text, parsed as a list of row maps and appended
                // below the rows already shown.
                case 1:
                    List<Map<String, Object>> more = JsonUtil.GetMapList(m.obj.toString());
                    initdata(more);
                    break;
                case 2:
                    // Undoes the increment made in onLoadMoreBegin, so the next pull-up asks for
                    // the same page again.
                    page=page-1;
                    Toast.makeText(mContext, m.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    public TuanPersonsDialog(Context context,String jsonData,String goodid) {
        super(context, R.style.PinDialog);
        this.mContext=context;
        this.goods_id=goodid;
        lst=JsonUtil.GetMapList(jsonData);
        View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_tuan_persons, null);
        initView(root);
        initListener();
        initdata(lst);
        // Paging is only wired when the first batch has at least five entries; with fewer,
        // pcfContent gets no handler.
        if(lst.size()>=5){reLoadData();}
        super.setContentView(root);
    }

    private void initView(View root){
        imgClose=(ImageView)root.findViewById(R.id.tuanPersons_imgClose);
        llPinList=(LinearLayout)root.findViewById(R.id.tuanPersons_llPinList);
        pcfContent=(PtrClassicFrameLayout)root.findViewById(R.id.goodProperty_pcfContent);
        // Clears whatever the layout placed in the list before initdata starts appending rows.
        llPinList.removeAllViews();
    }

    private void initdata(List<Map<String,Object>> datas){
        for(int i=0;i<datas.size();i++){
            final View view= LayoutInflater.from(getContext()).inflate(R.layout.layout_tuan_person_item, null);
            final Map<String,Object> person=datas.get(i);
            ImageView imgPic=(ImageView)view.findViewById(R.id.tuanPersonItem_imgPic);
            final TextView tvName=(TextView)view.findViewById(R.id.tuanPersonItem_tvName);
            final TextView tvLeftTime=(TextView)view.findViewById(R.id.tuanPersonItem_tvLeftTime);
            TextView tvLeftPerson=(TextView)view.findViewById(R.id.tuanPersonItem_tvLeftPerson);
            if(person.containsKey("user_picture")) {
                Picasso.get().load(ImageUtil.initUrl(person.get("user_picture").toString())).fit().centerCrop().transform(new ImageCircleTransformUtil()).placeholder(R.drawable.default_150).into(imgPic);
            }
            if(person.containsKey("order_id")){
                // Rows without order_id keep a null tag and ignore taps.
                view.setTag(person.get("order_id"));
            }
            if(person.containsKey("alias")){
                tvName.setText(person.get("alias").toString());
            }
            if(person.containsKey("num")){
                tvLeftPerson.setText("还差"+person.get("num").toString()+"人");
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(view.getTag()==null){return;}
                    Intent intent=new Intent();
                    intent.putExtra("order_id",view.getTag().toString());
                    intent.setClass(mContext,InvitePinActivity.class);
                    mContext.startActivity(intent);
                }
            });
            if(person.containsKey("time")){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // ts is the deadline in epoch seconds; the loop compares it with the
                        // current time in whole seconds.
                        final String ts = person.get("time").toString();
                        // 每100ms刷新一次倒计时，直到结束或对话框停止
                        while(Long.parseLong(ts) - System.currentTimeMillis() / 1000 > 0 && !isStop){
                            timeHandler.post(new Runnable() {
                                public void run() {
                                    // countdown is in tenths of a second. Example: 3725.3 s left
                                    // gives 37253; /36000 gives 1 hour, %36000/600 gives 2
                                    // minutes, %600/10 gives 5 seconds and %10 gives 3 tenths,
                                    // shown as 剩余01:02:05.3. The first field counts whole hours,
                                    // so it can exceed 23.
                                    Long countdown = Long.parseLong(ts) * 10 - System.currentTimeMillis() / 100;
                                    String dayLeft = String.valueOf((int) (countdown / 36000));
                                    String hourLeft = String.valueOf((int) (countdown % 36000 / 600));
                                    String minLeft = String.valueOf((int) (countdown % 600 / 10));
                                    String MiLeft = String.valueOf((int) (countdown % 10));
                                    // The first three fields are zero-padded to two digits when
                                    // below 10; the tenths digit is never padded.
                                    String tmpSpendtime = "剩余" + ((int) (countdown / 36000) < 10 ? "0" + dayLeft : dayLeft) + ":" + ((int) (countdown % 36000 / 600) < 10 ? "0" + hourLeft : hourLeft) + ":" + ((int) (countdown % 600 / 10) < 10 ? "0" + minLeft : minLeft) + "." + MiLeft;
                                    tvLeftTime.setText(Html.fromHtml(tmpSpendtime));
                                }
                            });
                            try {
                                Thread.sleep(100);
                            }catch(InterruptedException e){
                                // An interrupt only cuts this sleep short; the loop keeps running.
                                CrashReport.postCatchedException(e);
                            }
                        }
                        // Posted once the deadline passes or the dialog stops, leaving the text at
                        // zero.
                        timeHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                tvLeftTime.setText(Html.fromHtml("剩余0:0:0.0"));
                            }
                        });
                    }
                }).start();
            }
            llPinList.addView(view);
        }
    }

    @Override
    protected void onStop() {
        isStop = true;
        super.onStop();
    }

    /**
     * Encrypts content with Des.encrypt and sends it as the single form field params to ApiUtil's
     * URL. The reply goes back through handler: what 1 with msg when state is success, otherwise
     * what 2 with msg.
     */
    protected void post(final String content, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String parms = Des.encrypt(content);
                OkHttpClient okHttpClient = new OkHttpClient();
                FormBody.Builder formBuilder = new FormBody.Builder();
                formBuilder.add("params", parms);
                FormBody formBody = formBuilder.build();
                final Request request = new Request.Builder().url(ApiUtil.getApiUrl(mContext)).post(formBody).build();
                Message msg=handler.obtainMessage();
                try {
                    Map map = JsonUtil.Json2Map(okHttpClient.newCall(request).execute().body().string());
                    if (map.get("state").equals("success")){
                        msg.what = 1;
                        msg.obj = map.get("msg").toString();
                    }else{
                        msg.what=2;
                        msg.obj=map.get("msg").toString();
                    }
                } catch (Exception e) {
                    msg.what=2;
                    msg.obj="服务器异常";
                    CrashReport.postCatchedException(e);
                }finally{
                    // obj is filled if still unset, and the message is sent on every path.
                    if(msg.obj==null){msg.obj="数据异常";}
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    private void initListener(){
        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel also fires any cancel listener; closing the dialog leads to onStop, which
                // stops the countdown threads.
                cancel();
            }
        });
    }

    private void loadMore(){
        // This is the query string before encryption; goods_id and page are inserted as they are.
        String content="type=getGroupBuyOrderListByPage&goodsID="+goods_id+"&page="+page;
        post(content, showMoreHandle);
    }

    private void reLoadData() {
        pcfContent.setPtrHandler(new PtrDefaultHandler2(pcfContent) {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,content,header);
            }

            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                // After a one-second delay the footer is completed, and page is raised before
                // loadMore so that the request asks for the next page.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pcfContent.refreshComplete();
                        page=page+1;
                        loadMore();
                    }
                }, 1000);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Pull-down only ends the refresh after a second; nothing is reloaded.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }
        });
    }
}
