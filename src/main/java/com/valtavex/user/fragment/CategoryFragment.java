/*
 * Shows a two-level category browser: a strip of top categories and a grid of the subcategories of
 * the selected one. onCreateView inflates the layout once, takes the goods type from the host
 * activity and requests the top categories. topHandler builds the strip, highlights the first
 * entry and requests its subcategories, and catesHandler fills the grid. Tapping a strip entry
 * repeats that request and moves the highlight; tapping a grid cell opens the next screen with the
 * category id and name. Both handlers treat what 1 as success and what 2 as an error to show in a
 * toast.
 */
package com.valtavex.user.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.CategorySearchActivity;
import com.valtavex.user.CategorySecondActivity;
import com.valtavex.user.R;
import com.valtavex.user.SearchKeyActivity;
import com.valtavex.user.ServiceSubCategoryListActivity;
import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.view.MyGridView;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class CategoryFragment extends BaseFragment implements View.OnClickListener {

    private View root;
    private MyGridView gridviewSubCate;
    private LinearLayout llTopCate;
    private RelativeLayout rlSearch;
    /**
     * Goods type sent with the top-category request. It starts as 1 and onCreateView may overwrite
     * it depending on the host. Type 1 paints the grid white, and type 4 routes grid taps to the
     * service subcategory list.
     */
    private String goods_type="1";


    private void initView() {
        gridviewSubCate = (MyGridView) root.findViewById(R.id.cateAll_gridviewSubCate);
        llTopCate = (LinearLayout) root.findViewById(R.id.categoryAll_llTopCate);
        rlSearch = (RelativeLayout) root.findViewById(R.id.categoryAll_rlSearch);
    }

    /**
     * Existing strip entries are removed before the request so that a reload does not duplicate
     * them.
     */
    private void loadTopCate() {
        llTopCate.removeAllViews();
        String initparams = "type=allcategories&goods_type=" + goods_type;
        post(initparams, topHandler);
    }

    /**
     * Handles subcategory replies. Each reply replaces the grid's adapter, so after several taps
     * the grid shows whichever reply arrived last.
     */
    Handler catesHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply can arrive after the fragment has detached, when there is no context left
            // for the adapter or the toast.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 1: {
                    // obj holds the server's msg text, parsed here as a list of category maps.
                    List<Map<String, Object>> list = JsonUtil.GetMapList(msg.obj.toString());

                    // SimpleAdapter binds only cat_name to the label; getView adds the icon and
                    // click handling to each row.
                    SimpleAdapter simpleAdapter = new SimpleAdapter(getContext(), list, R.layout.layout_category_subcate,
                            new String[]{"cat_name"},
                            new int[]{R.id.categorySubCate_tvCateName}) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            Map item = list.get(position);
                            View view = super.getView(position, convertView, parent);
                            ImageView imgCat = (ImageView) view.findViewById(R.id.categorySubCate_imgCat);
                            // Runs each time a row is shown, setting the same white background on
                            // the whole grid when the type is 1.
                            if (goods_type.equals("1")) {
                                gridviewSubCate.setBackgroundColor(Color.parseColor("#FFFFFF"));
                            }
                            if (item.containsKey("cat_icon")) {
                                // Icons are drawn as circles and show a placeholder until the
                                // image loads.
                                Picasso
                                        .get()
                                        .load(ImageUtil.initUrl(item.get("cat_icon").toString()))
                                        .fit()
                                        .transform(new ImageCircleTransformUtil())
                                        .placeholder(R.drawable.default_150_c)
                                        .into(imgCat);
                            }
                            // The listener is set again each time a row view is reused, so a tap
                            // always refers to the item now shown in that row.
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The next screen needs both id and name; without them the tap
                                    // only shows a toast.
                                    if (item.containsKey("cat_id") && item.containsKey("cat_name")) {
                                        Intent intent = new Intent();
                                        // Type 4 opens the service subcategory list, and any other
                                        // type opens the second-level category screen.
                                        intent.setClass(getContext(), goods_type.equals("4")? ServiceSubCategoryListActivity.class:CategorySecondActivity.class)
                                                .putExtra("cat_id", item.get("cat_id").toString())
                                                .putExtra("cat_name", item.get("cat_name").toString());
                                        startActivity(intent);
                                    } else {
                                        Toast.makeText(getContext(), "该分类缺少必要的参数", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            return view;
                        }
                    };
                    gridviewSubCate.setAdapter(simpleAdapter);
                }
                break;
                case 2:
                    // The base helper never leaves obj null, so toString is safe to call here.
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        // Only the search bar is registered with this listener, and it opens the keyword search
        // screen.
        int id = view.getId();
        if (id == R.id.categoryAll_rlSearch) {
            Intent intent = new Intent();
            intent.setClass(getContext(), SearchKeyActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // root is kept across view recreations, so inflation and the first request happen once per
        // fragment instance.
        if (root == null) {
            root = inflater.inflate(R.layout.fragment_category_all, container, false);
            // The simple class name of the host decides where goods_type comes from: the tag
            // argument under MainActivity, the activity's tag field under CategorySearchActivity,
            // and any other host keeps the default.
            String fragmentName = getActivity().getClass().getSimpleName();
            if (fragmentName.equals("MainActivity")) {
                goods_type = getArguments().getString("tag");
            }  else if (fragmentName.equals("CategorySearchActivity")) {
                goods_type = ((CategorySearchActivity)getContext()).tag;
            }
            initView();
            initListener();
            loadTopCate();
        } else {
            // A kept root may still be attached to the previous container and has to be detached
            // before it is returned again.
            ViewGroup parent = (ViewGroup) root.getParent();
            if (parent != null) {
                parent.removeView(root);
            }
        }

        return root;
    }

    /**
     * Handles top-category replies. Each entry becomes a row in llTopCate, and its TextView is
     * tagged with the entry's cat_id.
     */
    Handler topHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case 1: {
                    List<Map<String, Object>> list = JsonUtil.GetMapList(msg.obj.toString());
                    for (Map map : list) {
                        View view = View.inflate(getContext(), R.layout.layout_top_category, null);
                        TextView tvCateName = (TextView) view
                                .findViewById(R.id.topCategory_tvCateName);
                        // The strip shows cat_alias_name, not cat_name.
                        if (map.containsKey("cat_alias_name")) {
                            tvCateName.setText(map.get("cat_alias_name").toString());
                        }
                        // An entry without cat_id gets neither a tag nor a click listener.
                        if (map.containsKey("cat_id")) {
                            final String catId = map.get("cat_id").toString();
                            tvCateName.setTag(catId);
                            tvCateName.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // 点击分类,刷新二级分类
                                    loadCategorys(catId);
                                    // 点击分类,刷新样式,白色恢复
                                    int count = llTopCate.getChildCount();
                                    // Resets every entry to black on white before the tapped one
                                    // is highlighted. Each strip row is taken to be a LinearLayout
                                    // whose first child is the TextView.
                                    for (int i = 0; i < count; i++) {
                                        LinearLayout ll = (LinearLayout) llTopCate.getChildAt(i);
                                        TextView tvTopCate = (TextView) ll.getChildAt(0);
                                        tvTopCate.setTextColor(getResources().getColor(R.color.c000000));
                                        tvTopCate.setBackgroundColor(getResources().getColor(R.color.white));
                                    }
                                    ((TextView) view)
                                            .setTextColor(getResources().getColor(R.color.ed1b23));
                                    view.setBackgroundColor(getResources().getColor(R.color.f4e5e5));
                                }
                            });
                        }
                        llTopCate.addView(view);
                    }
                    // 加载第0条二级分类
                    LinearLayout ll = (LinearLayout) llTopCate.getChildAt(0);
                    // With an empty reply there is no first row, so nothing is highlighted or
                    // requested.
                    TextView tvTopCate = ll != null ? (TextView) ll.getChildAt(0) : null;
                    if (tvTopCate != null) {
                        tvTopCate.setTextColor(getResources().getColor(R.color.ed1b23));
                        tvTopCate.setBackgroundColor(getResources().getColor(R.color.f4e5e5));
                        // Requesting the first entry's subcategories fills the grid without a tap.
                        loadCategorys(tvTopCate.getTag().toString());
                    }
                    break;
                }
                case 2:
                    Toast.makeText(getContext(), msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void initListener() {
        rlSearch.setOnClickListener(this);
    }

    private void loadCategorys(String catId) {
        // Subcategories are fetched by parent_id, and the reply goes to catesHandler.
        String initparams = "type=categories&parent_id=" + catId;
        post(initparams, catesHandler);
    }

}
