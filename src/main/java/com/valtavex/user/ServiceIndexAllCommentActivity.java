/*
 * Shows every review of one shop as a scrollable list that grows page by page. onCreate reads the
 * shop id from the launching Intent, wires the pull-to-refresh container and asks for page 1.
 * loadData posts the request with the handler, whose message what 1 turns the reply's commentlist
 * into inflated rows appended to llContent, and what 2 shows an error and steps page back. Refresh
 * clears the rows and imgsinfo and restarts at page 1, while load-more bumps page and appends, so
 * rows and image entries build up across pages in request order.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceIndexAllCommentActivity extends BaseActivity {

    /**
     * Filled from the shopId extra and sent as the id parameter of every request.
     */
    private String store_id = "";
    private PtrClassicFrameLayout pcfContent;
    private LinearLayout llContent;
    /**
     * Preview entries (url, alias, content) for every comment picture loaded so far, across all
     * pages; each picture view's tag is its index here.
     */
    private List<Map<String,Object>> imgsinfo = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_serviceindex_allcomment);
        super.onCreate(savedInstanceState);
        Intent localIntent = getIntent();
        // Without the extra there is nothing to query, so the activity closes and returns before
        // initView and loadData run.
        if(localIntent.hasExtra("shopId")){
            this.store_id = localIntent.getStringExtra("shopId");
        }else{
            Toast.makeText(this,"参数不全",Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }
        initView();
        loadData();
    }

    private void initView() {
        pcfContent = (PtrClassicFrameLayout)findViewById(R.id.serviceallcomment_pcfContent);
        llContent = (LinearLayout)findViewById(R.id.serviceallcomment_llContent);
        llContent.removeAllViews();
        // Both callbacks wait one second and then skip their work if the activity is already
        // finishing, so a closed screen does not fire a request.
        pcfContent.setPtrHandler(new PtrDefaultHandler2(pcfContent) {
            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        pcfContent.refreshComplete();
                        // Rows from the new page are appended to the ones already in llContent;
                        // nothing is cleared here.
                        page += 1;
                        loadData();
                    }
                }, 1000);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        if(llContent != null){
                            llContent.removeAllViews();
                        }
                        // Cleared together with the rows so that picture tags restart at 0 and
                        // still match positions in the list.
                        imgsinfo.clear();
                        page = 1;
                        pcfContent.refreshComplete();
                        loadData();
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-down starts a refresh only when the content cannot scroll further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    /**
     * Every reply dismisses the progress indicator first, whatever its what code.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch(msg.what){
                case 1:
                    Map<String, Object> publiResult = JsonUtil.Json2Map(msg.obj.toString());
                    if(publiResult.containsKey("commentlist")){
                        List<Map<String,Object>> commentlist = JsonUtil.GetMapList(publiResult.get("commentlist").toString());
                        if(commentlist.size()>0){
                            for(int i=0;i<commentlist.size();i++){
                                Map<String,Object> commentInfo = commentlist.get(i);
                                View comment_item = LayoutInflater.from(ServiceIndexAllCommentActivity.this).inflate(R.layout.layout_gooddetail_comment_item,llContent,false);
                                ImageView imgUserFace = (ImageView)comment_item.findViewById(R.id.goodcommentItem_imgUserFace);
                                TextView tvUserName = (TextView)comment_item.findViewById(R.id.goodcommentItem_tvUserName);
                                TextView tvCommentTime = (TextView)comment_item.findViewById(R.id.goodcommentItem_tvCommentTime);
                                TextView tvContent =(TextView)comment_item.findViewById(R.id.goodcommentItem_tvContent);
                                TextView tvReplay =(TextView)comment_item.findViewById(R.id.goodcommentItem_tvReplay);
                                final ImageView imgCommentPic = (ImageView)comment_item.findViewById(R.id.goodcommentItem_imgCommentPic);
                                LinearLayout llRatingStar = (LinearLayout)comment_item.findViewById(R.id.goodcommentItem_llStar);
                                llRatingStar.removeAllViews();

                                // A non-empty alias is shown as the name and an empty alias falls
                                // back to user_name; when alias is absent the name is left as the
                                // layout sets it.
                                if(commentInfo.containsKey("alias")){
                                    if(commentInfo.get("alias").equals("")){
                                        if(commentInfo.containsKey("user_name")){
                                            tvUserName.setText(commentInfo.get("user_name").toString());
                                        }
                                    }else{
                                        tvUserName.setText(commentInfo.get("alias").toString());
                                    }
                                }
                                if(commentInfo.containsKey("user_picture")){
                                    // The random query string makes the avatar URL differ on every
                                    // load, so Picasso cannot serve it from a cache keyed by URL.
                                    Picasso.get()
                                            .load(ImageUtil.initUrl(commentInfo.get("user_picture").toString()) + "?" + Math.random())
                                            .fit().centerCrop().placeholder(R.drawable.default_150_c).transform(new ImageCircleTransformUtil()).into(imgUserFace);
                                }
                                // Only an absent comment_img key hides the picture view; a null or
                                // empty value just skips loading and registering it.
                                if(commentInfo.containsKey("comment_img")){
                                    if(commentInfo.get("comment_img") != null && ! commentInfo.get("comment_img").equals("")){
                                        Picasso.get().load(ImageUtil.initUrl(commentInfo.get("comment_img").toString()))
                                                .fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150).into(imgCommentPic);
                                        final Map<String,Object> imgInfo = new HashMap<>();
                                        // The tag is the index the entry is about to get; with two
                                        // pictures already in imgsinfo, the next one is tagged 2
                                        // and stored at position 2.
                                        imgCommentPic.setTag(imgsinfo.size());
                                        imgInfo.put("url",commentInfo.get("comment_img").toString());
                                        // Missing alias or content keys get fixed placeholder text
                                        // so the preview always receives both fields.
                                        imgInfo.put("alias",commentInfo.containsKey("alias")?commentInfo.get("alias").toString():"买家");
                                        imgInfo.put("content",commentInfo.containsKey("content")?commentInfo.get("content").toString():"评价内容");
                                        imgsinfo.add(imgInfo);
                                        imgCommentPic.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Intent localIntent = new Intent();
                                                // The whole list goes to the preview as JSON plus
                                                // this picture's tag as the start index, so the
                                                // preview can page through every picture loaded so
                                                // far.
                                                localIntent.setClass(ServiceIndexAllCommentActivity.this, PreviewActivity.class).putExtra("infostr", JsonUtil.obj2JsonString(imgsinfo)).putExtra("index", imgCommentPic.getTag().toString());
                                                ServiceIndexAllCommentActivity.this.startActivity(localIntent);
                                            }
                                        });
                                    }
                                }else{
                                    imgCommentPic.setVisibility(View.GONE);
                                }
                                if(commentInfo.containsKey("content")){
                                    tvContent.setText(commentInfo.get("content").toString());
                                }
                                if(commentInfo.containsKey("comment_rank")){
                                    // One star view is inflated per unit of comment_rank, so "4"
                                    // gives four stars and 0 or less gives none; a value that is
                                    // not an integer throws NumberFormatException here.
                                    for(int j=0;j<Integer.parseInt(commentInfo.get("comment_rank").toString());j++){
                                        View child=LayoutInflater.from(ServiceIndexAllCommentActivity.this).inflate(R.layout.activity_star_item, llRatingStar, false);
                                        llRatingStar.addView(child);
                                    }
                                }
                                if(commentInfo.containsKey("add_time")){
                                    tvCommentTime.setText(commentInfo.get("add_time").toString());
                                }
                                // Without a seller reply the reply text's parent layout is hidden,
                                // removing the whole reply row.
                                if(commentInfo.containsKey("sellercomment")){
                                    tvReplay.setText(commentInfo.get("sellercomment").toString());
                                }else{
                                    ((LinearLayout)tvReplay.getParent()).setVisibility(View.GONE);
                                }
                                llContent.addView(comment_item);
                            }
                        }else{
                            // An empty page only shows a toast; page keeps its increased value and
                            // the rows already shown stay.
                            Toast.makeText(ServiceIndexAllCommentActivity.this, "暂无相关信息!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case 2:
                    // A failed request rolls page back one step, never below 1, so the next
                    // load-more asks for the same page again.
                    if (page > 1) {
                        page--;
                    }
                    Toast.makeText(ServiceIndexAllCommentActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void loadData(){
        // The query string carries the request type, the current page and the shop id; page is
        // read at call time, so callers set it first.
        post("type=sellercomment&page="+page+"&id="+store_id,handler);
    }

}
