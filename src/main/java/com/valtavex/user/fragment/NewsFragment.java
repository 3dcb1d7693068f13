/*
 * Shows a list of messages in one of two modes, chosen by the "state" argument. With "1", it
 * requests one page of articles through post. The handler then turns each entry of the reply's
 * "articlenew" array into a row that opens the article in WebviewActivity. With any other value,
 * it renders push messages stored as a JSON array under "data" in the "pushdata" preferences, then
 * marks them all read in storage. It also registers a receiver that re-renders them on each
 * "get_new_push" broadcast, and onDestroy unregisters it. The root view is inflated once and
 * reused on later onCreateView calls.
 */
package com.valtavex.user.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.Global;
import com.valtavex.user.R;
import com.valtavex.user.WebviewActivity;
import com.valtavex.user.util.DataUtil;
import com.valtavex.user.util.JsonUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

import java.util.List;
import java.util.Map;

public class NewsFragment extends BaseFragment {
    private View root;
    private PtrClassicFrameLayout pcfContent;
    private LinearLayout llContent;
    /**
     * Holds the "state" argument: "1" selects article mode and any other value selects push mode.
     * With no arguments it stays empty, so push mode is used.
     */
    private String state = "";
    /**
     * This receiver is registered only in push mode. Each "get_new_push" broadcast reruns
     * initData, which rebuilds the rows of llContent.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initData();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating and filling happen only on the first call. Later calls return the same root,
        // so rows built earlier survive the fragment's view being recreated.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_news_list, container, false);
            Bundle bundle = getArguments();
            if (bundle != null) {
                state = bundle.getString("state");
            }
            // initView must run before either load path, because both write into llContent.
            initView();
            if (state.equals("1")) {
                loadData();
            } else {
                // The stored list is rendered before the receiver is registered, so the first
                // display does not wait for a broadcast.
                initData();
                IntentFilter filter = new IntentFilter("get_new_push");
                getActivity().registerReceiver(receiver, filter);
            }
        } else {
            //缓存的root需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个root已经有parent的错误。
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
        }
        return root;
    }

    /**
     * Rebuilds every push row from storage each time it runs. The container is cleared first, so
     * repeated broadcasts replace the rows rather than append to them. A missing "data" entry
     * yields "[]" and thus an empty list. Each text field is set only when its key exists, and a
     * row gets a click listener only when it has "handleType".
     */
    private void initData() {
        SharedPreferences sharedPreference = getActivity().getSharedPreferences("pushdata", Context.MODE_PRIVATE);
        String data = sharedPreference.getString("data", "[]");
        List<Map<String, Object>> dataList = JsonUtil.GetMapList(data);
        llContent.removeAllViews();
        for (int i = 0; i < dataList.size(); i++) {
            final Map<String, Object> d = dataList.get(i);
            final View v = View.inflate(getContext(), R.layout.layout_news_push, null);

            final TextView tvTitle = v.findViewById(R.id.newsPush_tvTitle);
            final TextView tvDesc = v.findViewById(R.id.newsPush_tvDesc);
            final TextView tvTime = v.findViewById(R.id.newsPush_tvTime);

            if (d.containsKey("title")) {
                tvTitle.setText(d.get("title").toString());
            }

            if (d.containsKey("desc")) {
                tvDesc.setText(d.get("desc").toString());
            }

            if (d.containsKey("time")) {
                tvTime.setText(d.get("time").toString());
            }

            if (d.containsKey("handleType")) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the description colour as hex ARGB, where "ff000000" is opaque
                        // black. A row whose description is still opaque black has all three texts
                        // greyed to #666666 on click, without rebuilding the list. An already grey
                        // row only forwards its entry to DataUtil.pushClick.
                        String s = "" + Integer.toHexString(tvDesc.getCurrentTextColor());
                        if (s.equals("ff000000")) {
                            tvDesc.setTextColor(Color.parseColor("#666666"));
                            tvTime.setTextColor(Color.parseColor("#666666"));
                            tvTitle.setTextColor(Color.parseColor("#666666"));
                        }
                        DataUtil.pushClick(getContext(), d);
                    }
                });
            }

            // Entries already flagged "1" are drawn grey. upLocalData runs only after all rows are
            // built, so an entry stored with "0" shows in its normal colour this time and grey on
            // the next rebuild.
            if (d.containsKey("isRead")) {
                if (d.get("isRead").toString().equals("1")) {
                    tvDesc.setTextColor(Color.parseColor("#666666"));
                    tvTime.setTextColor(Color.parseColor("#666666"));
                    tvTitle.setTextColor(Color.parseColor("#666666"));
                }
            }
            llContent.addView(v);
        }
        upLocalData();
    }

    private void initView() {
        pcfContent = root.findViewById(R.id.newsList_pcfContent);
        llContent = root.findViewById(R.id.newsList_llContent);
        llContent.removeAllViews();
    }

    /**
     * Marks every stored entry read by a plain text replacement on the JSON string rather than by
     * parsing it. Only the exact spelling "isRead":"0", with no spaces and a quoted value, is
     * changed. For example, [{"isRead":"0"},{"isRead":"1"}] becomes
     * [{"isRead":"1"},{"isRead":"1"}]. commit writes synchronously.
     */
    private void upLocalData() {
        SharedPreferences sharedPreference = getActivity().getSharedPreferences("pushdata", Context.MODE_PRIVATE);
        String data = sharedPreference.getString("data", "[]");
        data = data.replace("\"isRead\":\"0\"", "\"isRead\":\"1\"");

        SharedPreferences.Editor editor = sharedPreference.edit();
        editor.putString("data", data);
        editor.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            getActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            // the receiver is not registered when state is "1"
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply arriving after the fragment has detached is dropped, since rows need a
            // context to inflate.
            if (getContext() == null) {
                return;
            }
            // what 1 carries the JSON reply, and what 2 carries a text shown as a toast.
            switch (msg.what) {
                case 1:
                    Map<String, Object> hashMap = JsonUtil.Json2Map(msg.obj.toString());
                    // Rows are appended without clearing llContent; this mode loads only once,
                    // from onCreateView.
                    if (hashMap.containsKey("articlenew")) {
                        List<Map<String, Object>> d = JsonUtil.GetMapList(hashMap.get("articlenew").toString());
                        for (int i = 0; i < d.size(); i++) {
                            Map<String, Object> o = d.get(i);
                            View v = View.inflate(getContext(), R.layout.layout_platform_news, null);
                            TextView tvTitle = (TextView) v.findViewById(R.id.msgLstItem_tvTitle);
                            TextView tvContent = (TextView) v.findViewById(R.id.msgItem_tvContent);
                            TextView tvTime = (TextView) v.findViewById(R.id.msgItem_tvTime);
                            View vRead = v.findViewById(R.id.msgItem_vRead);
                            if (o.containsKey("title")) {
                                tvTitle.setText(o.get("title").toString());
                            }
                            if (o.containsKey("description")) {
                                tvContent.setText(o.get("description").toString());
                            }
                            if (o.containsKey("add_time")) {
                                tvTime.setText(o.get("add_time").toString());
                            }
                            if (o.containsKey("arnum")) {
                                String val = o.get("arnum").toString();
                                // vRead is shown when arnum is empty or "0" and hidden otherwise.
                                // When the key is absent, its visibility stays as the layout sets
                                // it.
                                if (val.equals("") || val.equals("0")) {
                                    vRead.setVisibility(View.VISIBLE);
                                } else {
                                    vRead.setVisibility(View.GONE);
                                }
                            }
                            // Rows without an article_id are not clickable. The id and the token are appended
                            // to the detail URL that opens in WebviewActivity.
                            if (o.containsKey("article_id")) {
                                final String id = o.get("article_id").toString();
                                v.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent();
                                        intent.putExtra("url", Global.urlHost + "mobile/index.php?r=artarticle/index/detail&id=" + id + "&token=" + Global.token);
                                        intent.setClass(getContext(), WebviewActivity.class);
                                        startActivity(intent);
                                    }
                                });
                            }
                            llContent.addView(v);

                        }
                    }

                    break;
                case 2:
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void loadData() {
        // Requests the "articlecom" list for the current page with the user token; the reply comes
        // back through handler.
        String args = "type=articlecom&page=" + page + "&token=" + Global.token;
        post(args, handler);
    }

}
