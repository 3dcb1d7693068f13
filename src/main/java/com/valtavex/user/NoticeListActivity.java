/*
 * Lists notice items of one kind, chosen by the "type" extra ("0", "1" or "2"), as inflated rows
 * inside a pull-to-refresh container. loadData posts a paged list request whose reply reaches hd,
 * which either appends one row per returned entry or shows an error panel with back and retry
 * buttons. Tapping a row opens NoticeDetailActivity with the same type plus the item's id and
 * text. For announcements, opening an unread item first sends a "platform_notice_read" broadcast.
 */
package com.valtavex.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.util.DataUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;
import java.util.Map;

public class NoticeListActivity extends BaseActivity {

    private LinearLayout llContent;
    private LinearLayout llLoad;
    private TextView tvTips, tvTitle;
    private View vLoad;
    private PtrClassicFrameLayout pcfContent;

    /**
     * Set in onCreate from the intent. It selects the title, the request name, and whether read
     * tracking applies.
     */
    private String type = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_platform_notice);

        Intent intent = getIntent();
        // Without the type extra, the activity closes before any view is found or request is sent.
        if (!intent.hasExtra("type")) {
            Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        type = intent.getStringExtra("type");

        // initView must come before initListener because imgBack is assigned there. loadData runs
        // before initRefresh, so the first page loads without a pull.
        initView();
        initListener();
        loadData();
        initRefresh();
    }

    private void initListener() {

        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initRefresh() {
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // 默认实现，根据实际情况做改动
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // The reload starts after a 1000 ms delay. refreshComplete is called as soon as
                // loadData returns, before its reply arrives, so the header closes without waiting
                // for the new rows.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Old rows are cleared and page is reset to 1 because hd only appends.
                        // Without this step, a refresh would duplicate the list.
                        llContent.removeAllViews();
                        page = 1;
                        loadData();

                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }
        });
    }

    private void initView() {
        imgBack = (ImageView) findViewById(R.id.title_imgBack);
        tvTitle = (TextView) findViewById(R.id.title_tvTitle);
        llContent = (LinearLayout) findViewById(R.id.notice_llContent);
        pcfContent = (PtrClassicFrameLayout) findViewById(R.id.notice_pcfContent);

        // Runs here so that the loading view is visible and its error panel hidden before the
        // first request.
        initLoadding();
        llContent.removeAllViews();

        if (type.equals("0")) {
            tvTitle.setText("新手指引");
        } else if (type.equals("1")) {
            tvTitle.setText("平台公告");
        } else if (type.equals("2")) {
            tvTitle.setText("常见问题");
        }
    }

    private void initLoadding() {
        llLoad = (LinearLayout) findViewById(R.id.error_llLoad);
        vLoad = findViewById(R.id.layout_vLoad);
        tvTips = (TextView) findViewById(R.id.error_tvTips);

        // vLoad stays visible until the first successful reply hides it. hd checks that visibility
        // to decide whether to show the error panel.
        vLoad.setVisibility(View.VISIBLE);
        llLoad.setVisibility(View.GONE);

        TextView tvBack = (TextView) vLoad.findViewById(R.id.error_tvBack);
        tvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tvRefresh = (TextView) vLoad.findViewById(R.id.error_tvRefresh);
        tvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry resends the request for the current page without clearing llContent.
                loadData();
            }
        });
    }

    private void loadData() {

        // Param stays empty for a type other than "0", "1" or "2", and the request is still posted
        // with it. Only the announcement list sends the token.
        String Param = "";
        if (type.equals("0")) {
            Param = "type=officialNoviceGuideList&page=" + page;
        } else if (type.equals("1")) {
            Param = "type=officialAnnouncementList&token=" + Global.token + "&page=" + page;
        } else if (type.equals("2")) {
            Param = "type=officialFAQlist&page=" + page;
        }

        postV2(Param, "v2/Index/controller/PioneerGift", hd);
    }

    Handler hd = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();

            switch (msg.what) {

                case 1:
                    // Any success hides the loading view for good, so later failures show only the
                    // tip text and toasts, not the error panel.
                    vLoad.setVisibility(View.GONE);
                    List<Map<String, Object>> list = JsonUtil.GetMapList(msg.obj.toString());

                    // Rows are appended in reply order. An empty list adds nothing and leaves
                    // llContent as it was.
                    for (int i = 0; i < list.size(); i++) {
                        Map map = list.get(i);
                        View item = View.inflate(NoticeListActivity.this, R.layout.layout_platform_notice_item, null);

                        ImageView imgNotice = (ImageView) item.findViewById(R.id.noticeItem_imgNotice);
                        TextView tvTitle = (TextView) item.findViewById(R.id.noticeItem_tvTitle);

                        // Without msg_img, the image keeps whatever the layout sets.
                        if (map.containsKey("msg_img")) {
                            Picasso.get().load(ImageUtil.initUrl(map.get("msg_img").toString()))
                                    .fit()
                                    .centerCrop()
                                    .placeholder(R.drawable.default_150)
                                    .into(imgNotice);
                        }

                        // Only entries with both id and brief_desc get a title and a click
                        // handler. Entries missing either are still added as rows that do nothing
                        // when tapped.
                        if (map.containsKey("id") && map.containsKey("brief_desc")) {
                            final String id = map.get("id").toString();
                            final String briefDesc = map.get("brief_desc").toString();
                            tvTitle.setText(briefDesc);

                            // The tag holds read_stmt, or an empty string when it is missing, and
                            // is how the click handler remembers the read state of this row.
                            item.setTag(map.containsKey("read_stmt") ? map.get("read_stmt").toString() : "");

                            item.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // For example, an announcement row tagged "0" sends the
                                    // broadcast once and is then retagged "1", so later taps skip
                                    // it. Rows of other types never broadcast.
                                    if (item.getTag().toString().equals("0") && type.equals("1")) {
                                        Intent intent = new Intent("platform_notice_read");
                                        sendBroadcast(intent);
                                        item.setTag("1");
                                    }

                                    Intent intent = new Intent();
                                    intent.setClass(NoticeListActivity.this, NoticeDetailActivity.class)
                                            .putExtra("type", type)
                                            .putExtra("aID", id)
                                            .putExtra("title", briefDesc);
                                    startActivity(intent);
                                }
                            });
                        }

                        llContent.addView(item);
                    }

                    break;
                case 2:

                    // The error panel appears only while the loading view is still showing, that
                    // is, before any page has loaded.
                    if (vLoad.getVisibility() == View.VISIBLE) {
                        llLoad.setVisibility(View.VISIBLE);
                    }
                    // The message text is matched exactly. "40000" is treated as an expired login
                    // and also clears stored data through DataUtil.clearData, and "40001" is
                    // treated as a parameter error. Two fixed texts map to timeout and no network,
                    // and any other text is shown as it is.
                    switch (msg.obj.toString()) {
                        case "40000":
                            tvTips.setText("登录失效，请重新登录~");
                            Toast.makeText(NoticeListActivity.this, "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                            DataUtil.clearData(NoticeListActivity.this);
                            break;
                        case "请求超时":
                            tvTips.setText("加载超时，试试刷新页面~");
                            break;
                        case "没有网络":
                            tvTips.setText("加载失败，请检查网络~");
                            break;
                        case "40001":
                            tvTips.setText("加载失败，试试刷新页面~");
                            Toast.makeText(NoticeListActivity.this, "参数错误", Toast.LENGTH_SHORT).show();
                            break;
                        default:
                            tvTips.setText("加载失败，试试刷新页面~");
                            Toast.makeText(NoticeListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                            break;
                    }
                    break;
            }
        }
    };
}
