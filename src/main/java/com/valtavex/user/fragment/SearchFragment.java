/*
 * Provides a search screen with a text box, a history of earlier searches kept in
 * SharedPreferences, and hot keyword tags loaded once from the server. Every search path goes
 * through doSearch: the search button, the keyboard search action, or a tap on a history or hot
 * tag. doSearch moves the term to the front of the stored comma-joined history, redraws the
 * history row and opens SearchResultActivity with the term. The history row is also rebuilt when
 * an "initSearchHistory" broadcast arrives, and clearing history empties both the stored string
 * and the shown tags.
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.R;
import com.valtavex.user.SearchResultActivity;
import com.valtavex.user.util.JsonUtil;
import com.google.android.flexbox.FlexboxLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SearchFragment extends BaseFragment implements View.OnClickListener {
    private View root;
    private ImageView imgBack, imgSearch;
    private ImageView imgClearWord, imgClearCently;
    private EditText etSearchContent;
    private FlexboxLayout flHot, flhistory;
    /**
     * Background colours for hot keyword tags; each tag picks one at random.
     */
    private String[] arrColor = {"#3366CC", "#EC6333", "#CD3C66", "#9A2F66", "#6765FE", "#999919", "#996666", "#60CDCD", "#99CC33", "#CC9928", "#EB6263", "#F9CC33", "#E94033", "#EE7E33", "#374CA6", "#CE6B98", "#1BD268", "#DDA839", "#8570F5"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached in root, so the history drawing, the hot keyword request and receiver
        // registration happen only on the first call.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_search, null);
            initView(root);
            initListener();
            loadHot();
            IntentFilter intentFilter = new IntentFilter("initSearchHistory");
            // While registered, each "initSearchHistory" broadcast redraws the history row, for
            // example after another screen changes the stored history.
            getActivity().registerReceiver(broadcastReceiver, intentFilter);
        } else {
            // A reused root is detached from its old container, since Android refuses to add a
            // view that already has a parent.
            ViewGroup viewGroup = (ViewGroup) root.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(root);
            }
        }
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that is not registered throws, so any exception here is
        // ignored.
        try {
            getActivity().unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {

        }

    }

    private void initView(View view) {
        imgBack = (ImageView) view.findViewById(R.id.search_imgback);
        imgClearWord = (ImageView) view.findViewById(R.id.search_imgClearWord);
        imgClearCently = (ImageView) view.findViewById(R.id.search_imgdelcently);
        imgSearch = (ImageView) view.findViewById(R.id.search_imgSearch);
        etSearchContent = (EditText) view.findViewById(R.id.search_etInput);

        flhistory = (FlexboxLayout) view.findViewById(R.id.search_flhistory);
        flHot = (FlexboxLayout) view.findViewById(R.id.search_flHot);
        // History is drawn as soon as its container is found, before any listener is attached.
        initSearchHistory();

    }

    private void initListener() {
        imgClearWord.setOnClickListener(this);
        imgSearch.setOnClickListener(this);
        imgClearCently.setOnClickListener(this);
        imgBack.setOnClickListener(this);
        etSearchContent.addTextChangedListener(new SearchTextWatcher());
        // The keyboard search action behaves like the search button: an empty box only shows a
        // toast, and returning true consumes the action. Other actions return false and keep their
        // default handling.
        etSearchContent.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (TextUtils.isEmpty(etSearchContent.getText())) {
                        Toast.makeText(getActivity(), "请输入搜索的内容", Toast.LENGTH_SHORT).show();
                    } else {
                        doSearch(etSearchContent.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * History is one comma-joined string under "listString" in the "search_his" preferences. Any
     * existing copy of the term is removed before it is inserted at index 0, so terms stay unique
     * and newest first: with "a,b,c", searching "b" stores "b,a,c". commit writes synchronously,
     * so initSearchHistory reads the new value.
     */
    private void doSearch(String string) {
        SharedPreferences shared = getActivity().getSharedPreferences("search_his", Context.MODE_PRIVATE);
        String strs = shared.getString("listString", "");
        List<String> list = new ArrayList<String>();
        if (!TextUtils.isEmpty(strs)) {
            list = stringToList(strs);
        }
        if (list.contains(string)) {
            list.remove(list.indexOf(string));
        }
        list.add(0, string);
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("listString", listToString(list));
        editor.commit();
        initSearchHistory();

        Intent intent = new Intent();
        // The result screen receives the term in the "perviou" extra.
        intent.putExtra("perviou", string);
        intent.setClass(getContext(), SearchResultActivity.class);
        startActivity(intent);
    }

    /**
     * Rebuilds the history row from scratch, with one tappable tag per stored term in stored
     * order; an empty string shows no tags. Tapping a tag searches that term again, which moves it
     * to the front.
     */
    private void initSearchHistory() {
        flhistory.removeAllViews();
        SharedPreferences shared = getActivity().getSharedPreferences("search_his", Context.MODE_PRIVATE);
        String strs = shared.getString("listString", "");
        LayoutInflater historyInflater = LayoutInflater.from(getActivity());
        if (!TextUtils.isEmpty(strs)) {

            List<String> strings = Arrays.asList(strs.split(","));

            for (int i = 0; i < strings.size(); i++) {

                View inflate = historyInflater.inflate(R.layout.fragment_search_history, null);
                final TextView tvHistory = (TextView) inflate.findViewById(R.id.search_tvhis);
                tvHistory.setText(strings.get(i));
                tvHistory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doSearch(tvHistory.getText().toString());
                    }
                });
                flhistory.addView(inflate);
            }
        }
    }

    /**
     * Joins with commas and no trailing separator: ["a","b"] gives "a,b", an empty list gives "",
     * and a null list gives null.
     */
    public static String listToString(List<String> list) {
        if (list == null) {
            return null;
        }
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (String string : list) {
            if (first) {
                first = false;
            } else {
                result.append(",");
            }
            result.append(string);
        }
        return result.toString();
    }

    /**
     * Returns a mutable list so doSearch can remove and insert terms; String.split drops trailing
     * empty strings, so "a,b," gives [a, b].
     */
    public static List<String> stringToList(String string) {
        List<String> result = new ArrayList<String>();
        String[] split = string.split(",");
        for (int i = 0; i < split.length; i++) {
            result.add(split[i]);
        }
        return result;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.search_imgback:
                // Back finishes the host only when its simple class name is not MainActivity;
                // inside MainActivity the tap does nothing.
                if (!getActivity().getClass().getSimpleName().equals("MainActivity")) {
                    getActivity().finish();
                }
                break;
            case R.id.search_imgClearWord:
                // Emptying the text also hides this button through SearchTextWatcher.
                etSearchContent.setText("");
                break;
            case R.id.search_imgSearch:
                if (TextUtils.isEmpty(etSearchContent.getText())) {
                    Toast.makeText(getActivity(), "请输入搜索的内容", Toast.LENGTH_SHORT).show();
                } else {
                    doSearch(etSearchContent.getText().toString());
                }
                break;
            case R.id.search_imgdelcently:
                // Clearing stores an empty string instead of removing the key; initSearchHistory
                // and doSearch treat both as no history.
                SharedPreferences shared = getActivity().getSharedPreferences("search_his", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = shared.edit();
                editor.putString("listString", "");
                editor.commit();
                flhistory.removeAllViews();
                break;
        }
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initSearchHistory();
        }
    };

    private void loadHot() {

        // The hot keyword response is delivered to handler as what 1 or what 2.
        post("type=serachkeyword", handler);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // For what 1, the response object's "key" field holds a JSON array of entries
                    // that carry "keyword".
                    Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
                    if (map.containsKey("key")) {
                        List<Map<String, Object>> maps = JsonUtil.GetMapList(map.get("key").toString());
                        LayoutInflater historyInflater = LayoutInflater.from(getActivity());
                        for (int i = 0; i < maps.size(); i++) {
                            View inflate = historyInflater.inflate(R.layout.fragment_search_history, null);
                            // An entry without "keyword" still adds a tag, left as the layout
                            // defines it.
                            if (maps.get(i).containsKey("keyword")) {
                                final TextView tvHot = (TextView) inflate.findViewById(R.id.search_tvhis);
                                tvHot.setText(maps.get(i).get("keyword").toString());
                                tvHot.setTextColor(Color.parseColor("#FDF6FA"));
                                // nextInt(arrColor.length) yields 0 to 18, so any of the 19
                                // colours can be picked, and neighbouring tags may repeat a
                                // colour.
                                tvHot.setBackgroundColor(Color.parseColor(arrColor[new Random().nextInt(arrColor.length)]));
                                tvHot.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        doSearch(tvHot.getText().toString());
                                    }
                                });
                            }
                            // Tags are appended to flHot, and loadHot runs only when root is first
                            // created.
                            flHot.addView(inflate);
                        }
                    }


                    break;
                case 2:
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Only onTextChanged acts: it shows the clear button while the box holds any text and hides it
     * once the box is empty.
     */
    class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (etSearchContent.getText().toString().length() > 0) {
                imgClearWord.setVisibility(View.VISIBLE);
            } else {
                imgClearWord.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }


    }
}
