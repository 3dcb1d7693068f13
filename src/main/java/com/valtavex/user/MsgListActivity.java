/*
 * Shows a list of article messages fetched from the server, one page at a time, and opens each one
 * in a web view when tapped. onCreate finds the container and calls loadData, which posts the
 * request through the inherited post method together with handler. The handler then receives the
 * reply: for what == 1 it parses the JSON and adds one inflated row per article to llContent, and
 * for what == 2 it shows the message text as a toast. The page field is shared between the request
 * and the reply check.
 */
package com.valtavex.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.util.JsonUtil;

import java.util.Map;

public class MsgListActivity extends BaseActivity{
    private LinearLayout llContent;

    /**
     * Page number sent with the request. Nothing here increases it; the handler only lowers it, to
     * totalpage, when the server reports fewer pages than requested.
     */
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before super.onCreate, so it is already in place when the base class
        // runs.
        setContentView(R.layout.activity_msg_list);
        super.onCreate(savedInstanceState);
        llContent = findViewById(R.id.msgLst_llContent);
        loadData();
    }

    private void loadData() {
        post("type=articlecom&token=" + Global.token+"&page="+page,handler);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            hideProgress();
            switch (msg.what) {
                case 1:
                    Map<String,Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    if (map.containsKey("totalpage")) {
                        // equals(0) compares against an Integer, so it is true only when the
                        // parsed value is an Integer 0. For example, totalpage 0 shows the toast
                        // and returns before any row is added; any other type or value falls
                        // through to the numeric check below.
                        if (map.get("totalpage").equals(0)) {
                            Toast.makeText(MsgListActivity.this,"加载完毕!",Toast.LENGTH_SHORT).show();
                            return;
                        } else if (Integer.parseInt(map.get("totalpage").toString()) < page) {
                            page = Integer.parseInt(map.get("totalpage").toString());
                            Toast.makeText(MsgListActivity.this,"已加载完所有数据!",Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    if (map.containsKey("articlenew")) {
                        // Each entry of the articlenew list becomes one row. If the key is
                        // missing, the list stays as it was.
                        for(Map<String,Object> item : JsonUtil.GetMapList(map.get("articlenew").toString())) {
                            // attachToRoot is false, so the row is added explicitly at the end of
                            // the loop, after it has been filled in.
                            View view = LayoutInflater.from(MsgListActivity.this).inflate(R.layout.msg_lst_item,llContent,false);
                            TextView tvTitle = view.findViewById(R.id.msgLstItem_tvTitle);
                            TextView tvContent = view.findViewById(R.id.msgLstItem_tvContent);
                            TextView tvTime = view.findViewById(R.id.msgLst_tvTime);
                            View viewNotRead = view.findViewById(R.id.msgLstItem_viweNotRead);
                            // Only items that carry article_id get a click listener; rows without
                            // it are not clickable.
                            if (item.containsKey("article_id")) {
                                String articleId = item.get("article_id").toString();
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Hides the unread marker on this row only. The list is
                                        // not reloaded.
                                        viewNotRead.setVisibility(View.GONE);
                                        Intent intent = new Intent();
                                        // The detail URL is built from Global.urlHost, the article
                                        // id and the current token, and passed to WebviewActivity
                                        // as the "url" extra.
                                        intent.putExtra("url",Global.urlHost + "mobile/index.php?r=artarticle/index/detail&id=" + articleId + "&token=" + Global.token);
                                        intent.setClass(MsgListActivity.this,WebviewActivity.class);
                                        startActivity(intent);
                                    }
                                });
                            }
                            if (item.containsKey("title")) {
                                tvTitle.setText(item.get("title").toString());
                            }
                            if (item.containsKey("description")) {
                                tvContent.setText(item.get("description").toString());
                            }
                            if (item.containsKey("add_time")) {
                                tvTime.setText(item.get("add_time").toString());
                            }
                            // The unread marker is hidden when arnum is above 0 and otherwise
                            // keeps its layout default. A non-numeric arnum makes parseInt throw.
                            if (item.containsKey("arnum") && Integer.parseInt(item.get("arnum").toString()) > 0) {
                                viewNotRead.setVisibility(View.GONE);
                            }
                            llContent.addView(view);
                        }
                    }
                    break;
                case 2:
                    // On failure, msg.obj is shown as-is.
                    Toast.makeText(MsgListActivity.this,msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
}
