/*
 * Shows a goods item's comments page by page. onCreate requires goods_id, then loadData posts a
 * goodscommentlist request for the inherited page counter, and handler appends one inflated row
 * per comment to llContent. Pulling down resets to page 1 and clears the rows and imgsinfo, while
 * pulling up advances the page and appends more rows. imgsinfo gathers every comment picture shown
 * so far; each picture view's tag is its index in that list, and the preview screen receives that
 * index together with the whole list.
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

public class GoodsCommentMoreActivity extends BaseActivity {
    private PtrClassicFrameLayout pcfContent;
    private LinearLayout llContent;
    private String goods_id;
    /**
     * Shared by all loaded pages. A picture's tag is its position here, so the list must be
     * cleared together with the rows whenever the page goes back to 1.
     */
    private List<Map<String,Object>> imgsinfo = new ArrayList<>();
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    // An empty reply only shows a toast. The page counter is not moved back here,
                    // unlike the failure branch.
                    List<Map<String,Object>> list = JsonUtil.GetMapList(msg.obj.toString());
                    if (list.size() > 0){
                        for (Map<String,Object> itemMap:list){
                            // The row is inflated without being attached, so that it takes
                            // llContent's layout params; it is added once filled in.
                            View view = LayoutInflater.from(GoodsCommentMoreActivity.this).inflate(R.layout.layout_gooddetail_comment_item, llContent,false);
                            ImageView imgUserFace = view.findViewById(R.id.goodcommentItem_imgUserFace);
                            TextView tvUserName = view.findViewById(R.id.goodcommentItem_tvUserName);
                            TextView tvCommentTime = view.findViewById(R.id.goodcommentItem_tvCommentTime);
                            TextView tvContent = view.findViewById(R.id.goodcommentItem_tvContent);
                            TextView tvReplay = view.findViewById(R.id.goodcommentItem_tvReplay);
                            ImageView imgCommentPic = view.findViewById(R.id.goodcommentItem_imgCommentPic);
                            LinearLayout llStar = view.findViewById(R.id.goodcommentItem_llStar);
                            // The star container is emptied so that only the stars added from
                            // comment_rank remain.
                            llStar.removeAllViews();
                            if (itemMap.containsKey("alias")){
                                tvUserName.setText(itemMap.get("alias").toString());
                            }
                            // user_name is used only when the name view is still empty after the
                            // alias step, for example when alias is missing or empty.
                            if (tvUserName.getText().toString().equals("") && itemMap.containsKey("user_name")){
                                tvUserName.setText(itemMap.get("user_name").toString());
                            }
                            if (itemMap.containsKey("user_picture")){
                                // A random query string gives each load a different URL, so
                                // Picasso does not reuse a cached avatar.
                                Picasso.get().load(ImageUtil.initUrl(itemMap.get("user_picture").toString())+"?"+Math.random()).fit().centerCrop().placeholder(R.drawable.default_150_c).transform(new ImageCircleTransformUtil()).into(imgUserFace);
                            }
                            if (itemMap.containsKey("img_thumb")){
                                // A null or empty img_thumb hides the picture view, just as a
                                // missing key does.
                                if (itemMap.get("img_thumb") != null && !itemMap.get("img_thumb").equals("")){
                                    Picasso.get().load(ImageUtil.initUrl(itemMap.get("img_thumb").toString())).fit().centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150).into(imgCommentPic);
                                    Map<String,Object> imgInfo = new HashMap<>();
                                    // The tag is the index this entry will take; for example, the
                                    // third picture gets tag 2 after two earlier entries.
                                    imgCommentPic.setTag(imgsinfo.size());
                                    imgInfo.put("url",itemMap.get("img_thumb").toString());
                                    imgInfo.put("alias",itemMap.containsKey("alias")?itemMap.get("alias").toString():"买家");
                                    imgInfo.put("content",itemMap.containsKey("content")?itemMap.get("content").toString():"评价内容");
                                    imgsinfo.add(imgInfo);
                                    imgCommentPic.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent intent = new Intent();
                                            intent.setClass(GoodsCommentMoreActivity.this,PreviewActivity.class);
                                            // The list is serialized when the user clicks, so it
                                            // also includes pictures from pages loaded after this
                                            // row.
                                            intent.putExtra("infostr", JsonUtil.obj2JsonString(imgsinfo));
                                            intent.putExtra("index",imgCommentPic.getTag().toString());
                                            startActivity(intent);
                                        }
                                    });
                                }else {
                                    imgCommentPic.setVisibility(View.GONE);
                                }
                            }else {
                                imgCommentPic.setVisibility(View.GONE);
                            }
                            if (itemMap.containsKey("content")){
                                tvContent.setText(itemMap.get("content").toString());
                            }
                            if (itemMap.containsKey("comment_rank")){
                                // One star view is added per rank point; for example, a rank of
                                // "4" adds four stars. A value that is not an integer makes
                                // parseInt throw.
                                for (int i = 0;i<Integer.parseInt(itemMap.get("comment_rank").toString());i++){
                                    llStar.addView(LayoutInflater.from(GoodsCommentMoreActivity.this).inflate(R.layout.activity_star_item, llStar, false));
                                }
                            }
                            if (itemMap.containsKey("add_time")) {
                                tvCommentTime.setText(itemMap.get("add_time").toString());
                            }
                            if (itemMap.containsKey("sellercomment")){
                                tvReplay.setText(itemMap.get("sellercomment").toString());
                            }else {
                                ((LinearLayout)(tvReplay.getParent())).setVisibility(View.GONE);
                            }
                            llContent.addView(view);
                        }
                    }else {
                        Toast.makeText(GoodsCommentMoreActivity.this, "暂无相关信息!", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    // After a failed load-more, the page is moved back by one. For example, a
                    // failed page 3 returns the counter to 2, so the next pull-up asks for page 3
                    // again. Page 1 is never moved below 1.
                    if (page > 1) {
                        page--;
                    }
                    Toast.makeText(GoodsCommentMoreActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_good_comment_more);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without goods_id nothing is loaded and the screen closes.
        if (intent.hasExtra("goods_id")){
            goods_id = intent.getStringExtra("goods_id");
            initView();
            initRefresh();
            loadData();
        }else {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void initView() {
        pcfContent = findViewById(R.id.goodCommentMore_pcfContent);
        llContent = findViewById(R.id.goodCommentMore_llContent);
        llContent.removeAllViews();
    }

    private void initRefresh() {
        pcfContent.setPtrHandler(new PtrDefaultHandler2(pcfContent) {
            // load next page
            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {
                // After a one-second delay, the footer is completed and then the next page is
                // requested; its rows are appended below the existing ones.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the work if the activity is closing during the delay.
                        if (isFinishing()) return;
                        pcfContent.refreshComplete();

                        page++;
                        loadData();
                    }
                }, 1000);
            }

            // reload from first page
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) return;
                        // The page, the picture list and the rows are all reset before reloading,
                        // so tags start again from 0 and match the new imgsinfo.
                        page = 1;
                        imgsinfo.clear();
                        llContent.removeAllViews();
                        loadData();
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull-down only starts a refresh when the content is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }


    private void loadData() {
        // page is not declared in this class, so it is the field inherited from the superclass
        // chain; handler receives the reply.
        post("type=goodscommentlist&goods_id=" + goods_id + "&page="+page, handler);
    }
}
