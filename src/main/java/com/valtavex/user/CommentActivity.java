/*
 * Shows a paged list of reviews, each with the reviewer, time, star rating, text, an optional
 * seller reply and the reviewed shop. loadData posts a commentlist request for the current page
 * through the inherited post method, and handler turns each returned map into an inflated item
 * appended to llContent. Pull-down clears the list and reloads page 1, while pull-up advances the
 * page and appends the next batch. A failed load steps the page back so the same page is asked for
 * again. The page field is the state all these paths share.
 */
package com.valtavex.user;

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

import java.util.List;
import java.util.Map;

public class CommentActivity extends BaseActivity {
    private PtrClassicFrameLayout pcfContent;
    private LinearLayout llContent;
    /**
     * Page number sent in the next request: it starts at 1, is raised by load-more, is reset by
     * refresh and is lowered again when a load fails.
     */
    private int page = 1;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so the base class's setup runs with this
        // content view already in place. initView then finds the views, loadData requests page 1
        // and init attaches the pull handlers.
        setContentView(R.layout.activity_comment);
        super.onCreate(savedInstanceState);
        initView();
        loadData();
        init();
    }

    private void initView() {
        llContent = (LinearLayout) findViewById(R.id.comment_llContent);
        pcfContent = (PtrClassicFrameLayout) findViewById(R.id.comment_pcfContent);

        // Clears anything the layout holds, so only items built from server data appear.
        llContent.removeAllViews();
        if (tvTitle != null) {
            tvTitle.setText("评价");
        }

    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Builds a form-style body from the global token and the current page, e.g. page 3 gives
        // ...type=commentlist&page=3. The reply is delivered to handler.
        String parms = String.format("token=%s&type=commentlist&page=%s", Global.token,page);
        post(parms,handler);
    }

    private void init(){
        pcfContent.setPtrHandler(new PtrDefaultHandler2(pcfContent) {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {

                // The work runs one second after the pull. The isFinishing check stops the
                // runnable from touching views once the activity is closing.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }

                        if (llContent != null) {
                            llContent.removeAllViews();
                        }
                        // Old items are removed and the page is reset before loadData, so the
                        // reloaded first page replaces what was shown rather than following it.
                        page = 1;

                        // The header is released before the request goes out, so the spinner does
                        // not wait for the server reply.
                        pcfContent.refreshComplete();
                        loadData();

                    }
                }, 1000);
            }

            @Override
            public void onLoadMoreBegin(PtrFrameLayout frame) {

                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }

                        pcfContent.refreshComplete();
                        // Pull-up asks for the next page, e.g. 2 after the first load. New items
                        // are appended below the existing ones, and handler's FAIL branch undoes
                        // this increment.
                        page = page + 1;
                        loadData();
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-down is allowed only when the content is scrolled to its top, using the
                // library's default check.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

 /**
  * Receives the result of each loadData call. msg.what selects success or failure, and msg.obj
  * carries the JSON text or the error message that is shown.
  */
 Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case Constants.SUCCESS:
                    // The JSON becomes one map per review. init runs again here, so a fresh pull
                    // handler is set after each successful load.
                    List<Map<String, Object>> list = JsonUtil.GetMapList(msg.obj.toString());
                    init();
                    // An empty page, such as asking for page 5 when only 4 exist, shows a no-data
                    // toast and leaves the earlier items in place.
                    if(list.size()>0) {

                        for (Map<String, Object> map : list) {

                            View commentItemView = View.inflate(CommentActivity.this, R.layout.activity_comment_item, null);

                            ImageView imgUserFace = (ImageView) commentItemView.findViewById(R.id.commentItem_imgUserFace);
                            TextView tvUserName = (TextView) commentItemView.findViewById(R.id.commentItem_tvUserName);
                            TextView tvCommentTime = (TextView) commentItemView.findViewById(R.id.commentItem_tvCommentTime);
                            TextView tvContent = (TextView) commentItemView.findViewById(R.id.commentItem_tvContent);
                            TextView tvReplay = (TextView) commentItemView.findViewById(R.id.commentItem_tvReplay);

                            ImageView imgShopLogo = (ImageView) commentItemView.findViewById(R.id.seller_imgLogo);
                            TextView tvShopName = (TextView) commentItemView.findViewById(R.id.seller_tvName);
                            TextView tvShopRemark = (TextView) commentItemView.findViewById(R.id.seller_tvRemark);

                            LinearLayout llReplay = (LinearLayout) commentItemView.findViewById(R.id.commentItem_llReplay);

                            // Each field is set only if its key is present, so a missing key
                            // leaves the layout's default text or image.
                            if (map.containsKey("alias")) {
                                tvUserName.setText(map.get("alias").toString());
                            }

                            if (map.containsKey("user_picture")) {
                                // The avatar URL goes through ImageUtil.initUrl, is cropped to the
                                // view and drawn round by ImageCircleTransformUtil, with a
                                // placeholder while it loads.
                                Picasso.get().load(ImageUtil.initUrl( map.get("user_picture").toString())).fit().centerCrop()
                                        .transform(new ImageCircleTransformUtil()).placeholder(R.drawable.default_150_c).into(imgUserFace);

                            }

                            if (map.containsKey("usercomment")) {
                                tvContent.setText(map.get("usercomment").toString());
                            }

                            if (map.containsKey("comment_rank")) {
                                LinearLayout llStar = (LinearLayout) commentItemView.findViewById(R.id.commentItem_llStar);

                                llStar.removeAllViews();
                                // One star view is added per rank unit. A comment_rank of "4"
                                // yields four stars, 0 or a negative value yields none, and a
                                // non-numeric value throws from parseInt. The bound is parsed
                                // again on each pass.
                                for (int i = 0; i < Integer.parseInt(map.get("comment_rank").toString()); i++) {

                                    LayoutInflater inflater = LayoutInflater.from(CommentActivity.this);
                                    View view = inflater.inflate(R.layout.activity_star_item, llStar, false);

                                    llStar.addView(view);
                                }
                            }
                            if (map.containsKey("add_time")) {
                                tvCommentTime.setText(map.get("add_time").toString());
                            }
                            if (map.containsKey("sellercomment")) {
                                tvReplay.setText(map.get("sellercomment").toString());
                            }

                            if (map.containsKey("shop_name")) {
                                tvShopName.setText(map.get("shop_name").toString());
                            }

                            if (map.containsKey("shop_address")) {
                                tvShopRemark.setText(map.get("shop_address").toString());
                            }
                            if (map.containsKey("shop_keyword")) {
                                // The keyword follows the address after two spaces, e.g. address A
                                // and keyword K gives "A  K". With no address, the view's current
                                // text comes first.
                                tvShopRemark.setText(tvShopRemark.getText()+"  "+map.get("shop_keyword").toString());
                            }
                            if (map.containsKey("shop_logo")) {
                                // The shop logo is decoded as RGB_565, which uses half the memory
                                // per pixel of ARGB_8888 and has no alpha.
                                Picasso.get().load(ImageUtil.initUrl( map.get("shop_logo").toString())).fit().centerCrop()
                                        .config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150).into(imgShopLogo);
                            }

                            // The reply block is shown only when sellercomment exists and is not
                            // equal to "". The raw value is compared, so only an empty String
                            // hides it.
                            if (map.containsKey("sellercomment")) {
                                if (!map.get("sellercomment").equals("")) {
                                    llReplay.setVisibility(View.VISIBLE);
                                    tvReplay.setText(map.get("sellercomment").toString());
                                } else {
                                    llReplay.setVisibility(View.GONE);
                                }
                            }
                            else
                            {
                                llReplay.setVisibility(View.GONE);
                            }
                            llContent.addView(commentItemView);
                        }
                    }else{
                        Toast.makeText(CommentActivity.this, "暂无相关信息!",  Toast.LENGTH_SHORT).show();
                    }
                    break;
                case Constants.FAIL:
                    // Stepping back keeps the next load-more on the page that failed. For example,
                    // a failed page 3 leaves page at 2, so the next pull asks for 3 again. Page 1
                    // is never lowered.
                    if (page > 1) {
                        page--;
                    }
                    Toast.makeText(CommentActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


}
