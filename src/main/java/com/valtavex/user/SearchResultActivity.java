/*
 * Shows a grid of goods matching a search term taken from the "perviou" intent extra, fetched from
 * the server one page at a time. onCreate reads the term, binds views and listeners, requests the
 * first page and installs the pull-to-refresh handler. Each request goes out through loadData, and
 * its reply arrives in handler, which appends goods to datalist and rebuilds the grid adapter.
 * While isAbleLoadingMore is true, scrolling near the bottom increments page and loads more;
 * pulling down resets to page 1. A new search from the input box puts the term at the front of a
 * comma-joined history in SharedPreferences before reloading.
 */
package com.valtavex.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.goods.TuanGoodDetailActivity;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.RoundBackgroundColorSpan;
import com.valtavex.user.util.UnitUtil;
import com.valtavex.user.view.ObservableScrollView;
import com.valtavex.user.view.SquareImageView;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchResultActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout rlLoadTips;//加载提示
    private TextView tvLoadTips;//加载文字
    private ObservableScrollView svMain;
    private LinearLayout llTips;
    private PtrClassicFrameLayout pcfContent;
    /**
     * Goods from every page loaded so far; it is cleared whenever page goes back to 1, and the
     * adapter's getView reads it directly by position.
     */
    private List<Map<String, Object>> datalist = new ArrayList<>();
    /**
     * Gate for the scroll listener. It is set false as soon as a request starts, so one burst of
     * scroll events sends only one request, and set back to true only when a reply brings a full
     * page of 10 or more goods.
     */
    private boolean isAbleLoadingMore = true;
    private ImageView imgBack;
    private LinearLayout llSearch;
    private GridView gvShowResult;
    private EditText etInput;
    /**
     * Current search term, sent as goods_name; it starts from the intent extra and doSearch
     * replaces it.
     */
    private String perviouval;
    private int screenHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        this.perviouval = getIntent().getStringExtra("perviou");
        // Display height in pixels; the scroll listener subtracts it from the content height to
        // decide when the bottom is near.
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        initView();
        initListener();
        // The first page is requested right away; the refresh handler installed next only acts
        // when the user pulls down.
        loadData();
        reLoadData();
    }

    //网络数据
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Runs for every message, success or failure, before branching.
            hideProgress();
            switch (msg.what) {
                case 1:
                    // Case 1 carries the raw JSON reply text in msg.obj.
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    // When page has run past totalpage, e.g. page 4 with totalpage 3, only a toast
                    // is shown. datalist is untouched, and isAbleLoadingMore stays false from
                    // loadData, so scrolling stops requesting.
                    if (page > Integer.parseInt(map.get("totalpage").toString())) {
                        Toast.makeText(SearchResultActivity.this, "没有更多内容了", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (map.containsKey("goods")) {
                        List<Map<String, Object>> ds = JsonUtil.GetMapList(map.get("goods").toString());
                        // The load-tips footer is shown only when this reply has goods, so an
                        // empty later page hides it.
                        rlLoadTips.setVisibility(ds.size() == 0 ? View.GONE : View.VISIBLE);
                        // Page 1 replaces the list instead of appending to it, and shows the
                        // no-result tip when nothing matched.
                        if (page == 1) {
                            datalist.clear();
                            llTips.setVisibility(ds.size() == 0 ? View.VISIBLE : View.GONE);
                        }
                        for (int i = 0; i < ds.size(); i++) {
                            datalist.add(ds.get(i));
                        }
                        // A short page is taken as the last one: e.g. 7 goods gives false, the
                        // footer reads "没有更多内容了" and scroll loading stops.
                        isAbleLoadingMore = ds.size() < 10 ? false : true;
                        initLoadTips();//设置加载提示文字
                        // With nothing to show, the grid keeps whatever adapter it already has.
                        if (datalist.size() == 0) {
                            return;
                        }
                        // A new adapter over the whole datalist is built on every reply. The
                        // from/to arrays are empty, so super.getView only inflates or reuses the
                        // item layout, and all binding is done by hand below.
                        SimpleAdapter sa = new SimpleAdapter(SearchResultActivity.this, datalist, R.layout.layout_home_goods_item, new String[0], new int[0]) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                // Declared final so the row's click listener can capture it.
                                final Map<String, Object> item = datalist.get(position);
                                View v = super.getView(position, convertView, parent);
                                TextView homeGoodsItem_tvPin = (TextView) v.findViewById(R.id.homeGoodsItem_tvPin);
                                if (item.containsKey("goods_thumb")) {
                                    //加载图片
                                    SquareImageView imgGood = (SquareImageView) v.findViewById(R.id.homeGoodsItem_imgGood);
                                    Picasso.get()
                                            .load(ImageUtil.initUrl(item.get("goods_thumb").toString()))
                                            .fit()
                                            .centerCrop()
                                            .placeholder(R.drawable.default_150)
                                            .into(imgGood);
                                }
                                TextView homeGoodsItem_tvPrice = (TextView) v.findViewById(R.id.homeGoodsItem_tvPrice);
                                // Price source: group_status "1" shows the group badge and the
                                // group_buying price; any other status hides the badge and shows
                                // shop_price; a missing status hides the badge and clears the
                                // price.
                                if (item.containsKey("group_status")) {
                                    if (item.get("group_status").toString().equals("1")) {
                                        homeGoodsItem_tvPin.setVisibility(View.VISIBLE);
                                        if (item.containsKey("group_buying")) {
                                            homeGoodsItem_tvPrice.setText(item.get("group_buying").toString());
                                        }
                                    } else {
                                        homeGoodsItem_tvPin.setVisibility(View.GONE);
                                        if (item.containsKey("shop_price")) {
                                            homeGoodsItem_tvPrice.setText(item.get("shop_price").toString());
                                        }
                                    }
                                } else {
                                    homeGoodsItem_tvPin.setVisibility(View.GONE);
                                    homeGoodsItem_tvPrice.setText("");
                                }
                                if (item.containsKey("goods_name")) {
                                    TextView homeGoodsItem_tvName = (TextView) v.findViewById(R.id.homeGoodsItem_tvName);
                                    if (item.containsKey("is_official_platform") && item.get("is_official_platform").toString().equals("1")) {
                                        // The span covers characters 0 to 5: the two leading
                                        // spaces, the two-character label and two of the three
                                        // trailing spaces. One unstyled space is left between the
                                        // label and the name.
                                        Spannable sp = new SpannableString("  自营   " + item.get("goods_name").toString());
                                        sp.setSpan(new RoundBackgroundColorSpan(Color.parseColor("#ff0000"), Color.parseColor("#FFFFFF"), UnitUtil.sp2px(SearchResultActivity.this, 8.0F)), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        homeGoodsItem_tvName.setText(sp);
                                    } else {
                                        homeGoodsItem_tvName.setText(item.get("goods_name").toString());
                                    }
                                }
                                TextView homeGoodsItem_tvShopPrice = (TextView) v.findViewById(R.id.homeGoodsItem_tvShopPrice);
                                // Global.isMarketer "1" hides the struck-through market price and
                                // shows the commission block; any other value does the reverse.
                                homeGoodsItem_tvShopPrice.setVisibility(Global.isMarketer.equals("1") ? View.GONE : View.VISIBLE);
                                v.findViewById(R.id.homeGoodsItem_llEarn).setVisibility(Global.isMarketer.equals("1") ? View.VISIBLE : View.GONE);
                                if (item.containsKey("commission")) {
                                    ((TextView) v.findViewById(R.id.homeGoodsItem_tvEarn)).setText(item.get("commission").toString());
                                }

                                if (item.containsKey("market_price")) {
                                    homeGoodsItem_tvShopPrice.setText("¥" + item.get("market_price").toString());
                                    // OR-ing keeps the view's existing paint flags and adds
                                    // strike-through.
                                    homeGoodsItem_tvShopPrice.setPaintFlags(homeGoodsItem_tvShopPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                }
                                // A click passes goods_id as an extra and picks the screen by
                                // type. Type "1" opens the group goods detail, "4" opens the
                                // service detail, and any other value only toasts the type.
                                if (item.containsKey("goods_id") && item.containsKey("type")) {
                                    v.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent intent = new Intent();
                                            intent.putExtra("goods_id", item.get("goods_id").toString());
                                            if (item.get("type").toString().equals("1")) {
                                                intent.setClass(SearchResultActivity.this, TuanGoodDetailActivity.class);
                                                startActivity(intent);
                                            } else if (item.get("type").toString().equals("4")) {
                                                intent.setClass(SearchResultActivity.this, ServiceDetailActivity.class);
                                                startActivity(intent);
                                            } else {
                                                Toast.makeText(SearchResultActivity.this, "类型type:" + item.get("type").toString(), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } else {
                                    // Clears a listener left on a recycled view, so this row
                                    // cannot open a previous item.
                                    v.setOnClickListener(null);
                                }

                                return v;
                            }
                        };
                        gvShowResult.setAdapter(sa);
                    }
                    break;
                case 2:
                    // Case 2 carries error text. If page 1 fails, loading stays off. If a later
                    // page fails, page steps back so the next scroll retries it: e.g. failing page
                    // 3 sets page to 2, and the next scroll asks for 3 again.
                    isAbleLoadingMore = page != 1;
                    if (page > 1) {
                        page--;
                    }
                    Toast.makeText(SearchResultActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    //下拉刷新
    private void reLoadData() {
        pcfContent.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {

                // The reload runs 1000 ms later. The isFinishing check avoids starting a request
                // once the activity is closing.
                pcfContent.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        page = 1;
                        datalist.clear();
                        gvShowResult.setAdapter(null);
                        loadData();
                        // Called right after the request is sent, so the pull header closes
                        // without waiting for the reply.
                        pcfContent.refreshComplete();
                    }
                }, 1000);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout ptrFrameLayout, View view, View view1) {
                // A pull is allowed only when the content can be pulled down, per the library's
                // default check.
                return PtrDefaultHandler.checkContentCanBePulledDown(ptrFrameLayout, view, view1);
            }
        });
    }

    //上拉加载提示文字
    private void initLoadTips() {
        // The text follows isAbleLoadingMore, so this must run after that flag is updated for the
        // reply.
        tvLoadTips.setText(isAbleLoadingMore ? "上拉加载更多" : "没有更多内容了");
    }

    private void initView() {
        this.rlLoadTips = (RelativeLayout) findViewById(R.id.searchResult_rlLoadTips);
        this.tvLoadTips = (TextView) findViewById(R.id.searchResult_tvLoadTips);
        this.svMain = (ObservableScrollView) findViewById(R.id.searchResult_svMain);
        this.pcfContent = (PtrClassicFrameLayout) findViewById(R.id.searchResult_pcfContent);
        this.llTips = (LinearLayout) findViewById(R.id.search_result_llTips);
        this.imgBack = (ImageView) findViewById(R.id.search_result_imgBack);
        this.llSearch = (LinearLayout) findViewById(R.id.search_result_llsearch);
        this.gvShowResult = (GridView) findViewById(R.id.searchResult_gvShowResult);
        this.etInput = (EditText) findViewById(R.id.search_result_etinput);
    }

    private void loadData() {
        // Cleared before posting so onScrollChanged cannot fire a second request while this one is
        // pending; handler decides whether to set it again.
        isAbleLoadingMore = false;
        // The term is URL-encoded because it is user text joined into a form-style query; page is
        // sent as a plain number.
        post("type=allserach&goods_name=" + encodeParam(perviouval) + "&page=" + page, handler);
    }

    /**
     * String.valueOf turns a null term into "null" before encoding. The catch returns the
     * unencoded text.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }


    private void initListener() {
        llSearch.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        // Prefills the box with the term that produced these results.
        etInput.setText(perviouval);
        this.etInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is handled. Returning true consumes it, even when
                // empty input just shows a toast; other actions return false and get default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (TextUtils.isEmpty(etInput.getText().toString())) {
                        Toast.makeText(SearchResultActivity.this, "请输入搜索的内容", Toast.LENGTH_SHORT).show();
                        return true;
                    }
                    doSearch();
                    return true;
                } else {
                    return false;
                }
            }
        });
        svMain.setOnScollChangedListener(new ObservableScrollView.OnScollChangedListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                // Loads once the scroll offset passes content height minus screen height minus 360
                // px: e.g. content 3000 and screen 1920 give 720. loadData clears the flag, so
                // later scroll events do not repeat the request.
                if (isAbleLoadingMore && y > scrollView.getChildAt(0).getHeight() - screenHeight - 360) {
                    page++;
                    loadData();
                }
            }
        });
    }

    private void doSearch() {
        //历史字段
        SharedPreferences sp = getSharedPreferences("search_his", Context.MODE_PRIVATE);
        // History is one comma-joined string stored under "listString" in the "search_his"
        // preferences.
        String listStr = sp.getString("listString", "");
        List<String> strs = new ArrayList<>();
        // An empty stored string stays an empty list instead of being split.
        if (!listStr.equals("")) {
            strs = stringToList(listStr);
        }
        List<String> finalStrs = strs;

        // move the current term to the front of the history
        if (finalStrs.contains(etInput.getText().toString())) {
            finalStrs.remove(finalStrs.indexOf(etInput.getText().toString()));
        }
        finalStrs.add(0,etInput.getText().toString());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("listString", listToString(finalStrs));
        editor.commit();
        // Sent after commit, so any receiver of "initSearchHistory" that reads the preference sees
        // the new list.
        sendBroadcast(new Intent("initSearchHistory"));
        perviouval = etInput.getText().toString();
        // Resets paging the same way pull-to-refresh does, but with the new term.
        page = 1;
        datalist.clear();
        gvShowResult.setAdapter(null);
        loadData();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.search_result_imgBack:
                finish();
                break;
            case R.id.search_result_llsearch:
                // Same empty-input check as the keyboard search action.
                if (TextUtils.isEmpty(etInput.getText().toString())) {
                    Toast.makeText(this, "请输入搜索的内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                doSearch();
                break;
        }
    }


    public static List<String> stringToList(String strs) {
        List<String> str = new ArrayList<String>();
        // String.split treats the comma as a regex and drops trailing empty entries, so "a,b,"
        // gives two items.
        String[] strArr = strs.split(",");
        for (int i = 0; i < strArr.length; i++) {
            str.add(strArr[i]);
        }
        return str;
    }

    /**
     * Joins with commas and no trailing comma: ["b","a"] gives "b,a", an empty list gives "", and
     * null gives null.
     */
    public static String listToString(List<String> stringList) {
        if (stringList == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        boolean flag = false;
        for (String string : stringList) {
            if (flag) {
                result.append(",");
            } else {
                flag = true;
            }
            result.append(string);
        }
        return result.toString();
    }
}
