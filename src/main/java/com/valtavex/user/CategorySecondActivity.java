/*
 * Lists the goods of one category, given as cat_id and cat_name, in a grid. The grid pages forward
 * as the user scrolls and starts again from page 1 on a sort change or pull-to-refresh. Every
 * request goes through loadData, which passes the category, the sort code in status and the page
 * counter to post along with handler. handler then replaces or extends datalist and rebuilds the
 * grid adapter. isAbleLoadingMore is shared by the scroll listener, loadData and handler, so only
 * one forward page is asked for at a time and paging stops after a short page. onCreate runs
 * initView before initListener and the first loadData, because both use the views.
 */
package com.valtavex.user;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.adapter.SearchResultGridViewAdapter;
import com.valtavex.user.goods.TuanGoodDetailActivity;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.RoundBackgroundColorSpan;
import com.valtavex.user.util.UnitUtil;
import com.valtavex.user.view.MyGridView;
import com.valtavex.user.view.ObservableScrollView;
import com.valtavex.user.view.RecyclerImageView;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CategorySecondActivity extends BaseActivity implements View.OnClickListener {

	private String cat_id;
	private String cat_name;
	/**
	 * Sort code sent with each request: "0" for the default list, "4" and "1" toggled by the
	 * volume tab, "2" and "3" toggled by the price tab.
	 */
	private String status = "0";

	private ObservableScrollView svMain;
	private MyGridView gvGoodsBox;
	private TextView tvLoadTips,tvAll,tvVolume,tvPriceSort;
	private PtrClassicFrameLayout pcfContent;
	private RelativeLayout rlLoadTips;
	private LinearLayout llPriceSort;
	/**
	 * Collects rows across pages and is cleared only when a page-1 reply arrives, so the grid
	 * shows pages 1 through the current page.
	 */
	private List<Map<String, Object>> datalist = new ArrayList();
	private int screenHeight;
	/**
	 * True while another page may be requested; loadData clears it and handler sets it again from
	 * the size of the reply.
	 */
	private boolean isAbleLoadingMore = true;

	/**
	 * Runs on the main thread. what 1 carries a JSON reply whose allgoods list is merged into
	 * datalist, and what 2 carries an error text to toast. Both paths end in initLoadTips, except
	 * the early return for an empty list.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			hideProgress();

			switch (msg.what) {
			case 1:
				Map<String, Object> root = JsonUtil.Json2Map(msg.obj.toString());

				if (root.containsKey("allgoods")) {
					List<Map<String, Object>> oldDatalist = JsonUtil.GetMapList(root.get("allgoods").toString());

					// A page-1 reply replaces the list, so a sort change or refresh does not
					// append to old rows.
					if (page == 1) {
						datalist.clear();
					}
					for (int i = 0; i < oldDatalist.size(); i++) {
						datalist.add(oldDatalist.get(i));
					}
					// Fewer than 10 rows marks the last page. A reply of 7 rows sets the flag
					// false and one of 10 keeps it true, so an exactly full last page leads to one
					// more, empty request.
					isAbleLoadingMore = !(oldDatalist.size() < 10);

					initLoadTips();

					// With nothing to show, an existing SimpleAdapter is told to redraw so the
					// grid empties. The method then returns before building a new adapter and
					// before the closing initLoadTips.
					if (datalist.size() == 0) {
						if (gvGoodsBox.getAdapter() instanceof SimpleAdapter) {
							((SimpleAdapter) gvGoodsBox.getAdapter()).notifyDataSetChanged();
						}
						return;
					}

					// Empty from/to arrays make super.getView only inflate or recycle the row
					// layout, and every field is bound by hand below. A new adapter over the whole
					// datalist is set on every non-empty reply.
					SimpleAdapter sa = new SimpleAdapter(CategorySecondActivity.this, datalist,
							R.layout.layout_home_hot_goods_item1, new String[0], new int[0]) {
						@Override
						public View getView(int position, View convertView, ViewGroup parent) {
							View view = super.getView(position, convertView, parent);
							TextView tvShopPrice = view.findViewById(R.id.homeHotGoodsItem_tvShopPrice);
							LinearLayout llEarn = view.findViewById(R.id.llEarn);
							TextView tvEarn = view.findViewById(R.id.tvEarn);
							TextView tvName = view.findViewById(R.id.homeHotGoodsItem_tvName);
							TextView tvPin = (TextView) view.findViewById(R.id.homeHotGoodsItem_tvPin);
							final Map<String, Object> item = datalist.get(position);

							if (item.containsKey("goods_img")) {
								RecyclerImageView imgGood = (RecyclerImageView) view
										.findViewById(R.id.homeHotGoodsItem_imgGood);
								Picasso.get().load(ImageUtil.initUrl(item.get("goods_img").toString())).fit()
										.config(Bitmap.Config.RGB_565).centerCrop().placeholder(R.drawable.default_150).into(imgGood);
							}

							// Marketers see the commission in place of the struck-through market
							// price.
							if (Global.isMarketer.equals("1")) {
								tvShopPrice.setVisibility(View.GONE);
								llEarn.setVisibility(View.VISIBLE);
								if (item.containsKey("commission")) {
									tvEarn.setText(item.get("commission").toString());
								}
							} else {
								if (item.containsKey("market_price")) {
									llEarn.setVisibility(View.GONE);
									tvShopPrice.setVisibility(View.VISIBLE);
									tvShopPrice.setText("原价:" + "¥" + item.get("market_price").toString());
									// Adds strike-through to the existing paint flags instead of
									// replacing them.
									tvShopPrice.getPaint().setFlags(tvShopPrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
								}
							}
							if (item.containsKey("goods_name")) {
								if (item.containsKey("is_official_platform")
										&& item.get("is_official_platform").toString().equals("1")) {

									//自营标识
									SpannableString spannableString = new SpannableString("  自营   " + item.get("goods_name").toString());
									RoundBackgroundColorSpan span = new RoundBackgroundColorSpan(Color.parseColor("#ff0000"),Color.parseColor("#FFFFFF"), UnitUtil.sp2px(CategorySecondActivity.this,8));
									// The label text is two spaces, two label characters, then
									// three spaces. The span covers indices 0 to 6, so the badge
									// takes the first six characters and the seventh stays a plain
									// gap before the name.
									spannableString.setSpan(span, 0, 6, Spannable
											.SPAN_EXCLUSIVE_EXCLUSIVE);
									tvName.setText(spannableString);
								} else {
									tvName.setText(item.get("goods_name").toString());
								}

							}

							// Rows are recycled, so a row without goods_id clears any listener
							// left over from an earlier item.
							if (item.containsKey("goods_id")) {
								view.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent();
										intent.setClass(CategorySecondActivity.this, TuanGoodDetailActivity.class)
												.putExtra("goods_id", item.get("goods_id").toString());
										startActivity(intent);
									}
								});
							} else {
								view.setOnClickListener(null);
							}

							TextView tvGroupPrice = (TextView) view.findViewById(R.id.homeHotGoodsItem_tvGroupPrice);
							// group_status 1 shows the group marker and the group_buying price;
							// any other value hides the marker and shows shop_price.
							if (item.containsKey("group_status")) {
								
								if (item.get("group_status").toString().equals("1")) {
									tvPin.setVisibility(View.VISIBLE);
									if (item.containsKey("group_buying")) {
										tvGroupPrice.setText("¥" + item.get("group_buying").toString());
									}
								} else {
									tvPin.setVisibility(View.GONE);
									if (item.containsKey("shop_price")) {
										tvGroupPrice.setText("¥" + item.get("shop_price").toString());
									}
								}
							}

							return view;

						}
					};
					gvGoodsBox.setAdapter(sa);
				}
				break;
			case 2:
				// A failed first page turns paging off. A failed later page steps the counter back
				// and keeps paging on, so the next scroll retries the same page.
				isAbleLoadingMore = !(page == 1);
				if (page > 1) {
					page--;
				}
				Toast.makeText(CategorySecondActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			}
			initLoadTips();

		}
	};

	private void initListener() {
		tvAll.setOnClickListener(this);
		tvVolume.setOnClickListener(this);
		llPriceSort.setOnClickListener(this);

		svMain.setOnScollChangedListener(new ObservableScrollView.OnScollChangedListener() {

			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int l, int t, int oldl, int oldt) {
				if (isAbleLoadingMore) {
					// Fires once the scroll offset comes within 360 px of the bottom. For example,
					// with content 3000 px high on a 1920 px screen, any t above 720 loads the
					// next page. The flag is cleared first so further scroll events don't repeat
					// the request.
					if (t > scrollView.getChildAt(0).getHeight() - screenHeight - 360) {
						isAbleLoadingMore = false;
						page++;
						loadData();
					}
				}
			}
		});

		gvGoodsBox.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only rows tagged with a SearchResultGridViewAdapter.HolderView are opened here;
				// rows built by the adapter in handler open the detail screen through their own
				// click listener.
				if (!(view.getTag() instanceof SearchResultGridViewAdapter.HolderView)) {
					return;
				}
				Intent intent = new Intent();
				intent.setClass(CategorySecondActivity.this, TuanGoodDetailActivity.class)
						.putExtra("goods_id", ((SearchResultGridViewAdapter.HolderView) view.getTag()).goodsid);
				startActivity(intent);
			}
		});
	}

	private void initView() {
		svMain = (ObservableScrollView) findViewById(R.id.categorySecond_svMain);
		pcfContent = (PtrClassicFrameLayout) findViewById(R.id.categorySecond_pcfContent);
		tvLoadTips = (TextView) findViewById(R.id.categorySecond_tvLoadTips);
		rlLoadTips = (RelativeLayout) findViewById(R.id.categorySecond_rlLoadTips);
		gvGoodsBox = (MyGridView) findViewById(R.id.categorySecond_gvGoodsBox);
		tvAll = (TextView) findViewById(R.id.categorySecond_tvAll);
		tvVolume = (TextView) findViewById(R.id.categorySecond_tvVolume);
		tvPriceSort = (TextView) findViewById(R.id.categorySecond_tvPriceSort);
		llPriceSort = (LinearLayout) findViewById(R.id.categorySecond_llPriceSort);

		tvTitle = (TextView) findViewById(R.id.title_tvTitle);
		tvTitle.setText(cat_name);
	}

	private void loadData() {
		// Cleared before each request so the scroll listener can't start a second one while this
		// one is pending.
		isAbleLoadingMore = false;
		post("type=householdtv&cat_id="+cat_id+"&status=" + status + "&page=" + page, handler);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.categorySecond_tvAll:
			// Tapping the already active default tab does nothing; otherwise the tab highlights
			// itself and reloads from page 1.
			if (!status.equals("0")) {
				tvAll.setTextColor(getResources().getColor(R.color.ff1d1d));
				tvVolume.setTextColor(getResources().getColor(R.color.c878787));
				tvPriceSort.setTextColor(getResources().getColor(R.color.c878787));
				page = 1;
				status = "0";
				loadData();
			}
			break;
		case R.id.categorySecond_tvVolume:
			// The first tap coming from another sort highlights this tab and picks 4, and later
			// taps flip between 4 and 1. Every tap reloads from page 1.
			switch (status) {
			case "1":
				status = "4";
				break;
			case "4":
				status = "1";
				break;
			default:
				tvAll.setTextColor(getResources().getColor(R.color.c878787));
				tvVolume.setTextColor(getResources().getColor(R.color.ff1d1d));
				tvPriceSort.setTextColor(getResources().getColor(R.color.c878787));
				status = "4";
				break;
			}
			page = 1;
			loadData();
			break;
		case R.id.categorySecond_llPriceSort:

			// Same pattern as the volume tab, using codes 2 and 3.
			switch (status) {
			case "2":
				status = "3";
				break;
			case "3":
				status = "2";
				break;
			default:
				tvAll.setTextColor(getResources().getColor(R.color.c878787));
				tvVolume.setTextColor(getResources().getColor(R.color.c878787));
				tvPriceSort.setTextColor(getResources().getColor(R.color.ff1d1d));
				status = "2";
				break;
			}
			page = 1;
			loadData();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_category_second);
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Both extras are required; without them the screen toasts and closes before any view or
		// request is set up.
		if (intent.hasExtra("cat_id") && intent.hasExtra("cat_name")) {
			cat_id = intent.getStringExtra("cat_id");
			cat_name = intent.getStringExtra("cat_name");
		} else {
			Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// Screen height in pixels, used in the scroll threshold for loading more.
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();

		initView();

		initListener();

		loadData();

		reLoadData();
	}

	private void initLoadTips() {
		// Shows the pull-up hint while more pages may come, and the no-more-content text
		// otherwise.
		tvLoadTips.setText(isAbleLoadingMore ? "上拉加载更多" : "没有更多内容了");
	}

	private void reLoadData() {
		pcfContent.setPtrHandler(new PtrDefaultHandler() {

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// Waits one second and then reloads page 1. refreshComplete is called right after
				// the request is issued, not when the reply arrives, and the isFinishing check
				// skips the reload if the screen is closing.
				pcfContent.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (isFinishing()) {
							return;
						}
						page = 1;
						loadData();
						pcfContent.refreshComplete();
					}
				}, 1000);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// Allows the pull only when the content cannot scroll further up.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
	}
}
