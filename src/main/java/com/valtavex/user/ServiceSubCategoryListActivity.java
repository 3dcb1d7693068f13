/*
 * Shows one subcategory's stores or services as a pull-to-refresh list with paging. onCreate reads
 * the category id and name from the intent and builds the views. loadData then posts a query with
 * the location, cat_id and the inherited page number, and the reply comes back to handler. A what
 * of 1 carries a JSON list, and each entry is inflated into a row appended to llStoreList; a what
 * of 2 carries error text. Pulling down clears the list and restarts at page 1, while pulling up
 * raises page and appends the next batch.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler2;
import in.srain.cube.views.ptr.PtrDefaultHandler;

import java.util.List;
import java.util.Map;

public class ServiceSubCategoryListActivity extends BaseActivity {
	private String cat_id = "";
	private String cat_name = "";
	private PtrClassicFrameLayout pcfContent;//刷新控件
	private TextView tvTitle;
	private LinearLayout llStoreList;
	private LinearLayout llLoad;
	private View vLoad;
	private TextView tvTips;
	/**
	 * A reply is dropped once isFinishing is true, so no views of a closing screen are touched.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(isFinishing())
				return;
			
			
			hideProgress();
			switch (msg.what) {
			case 1:
				// Hiding the first-load overlay here is what later tells case 2 whether data has
				// ever arrived.
				vLoad.setVisibility(View.GONE);
				List<Map<String, Object>> list = JsonUtil.GetMapList(msg.obj
						.toString());
				// An empty list adds no rows, so a load-more past the last page leaves the list as
				// it was.
				for (int i = 0; i < list.size(); i++) {
					Map<String, Object> map = list.get(i);
					View item = View.inflate(ServiceSubCategoryListActivity.this,
							R.layout.layout_store_item, null);
					ImageView imgLogo = (ImageView) item
							.findViewById(R.id.nearbyStore_imgLogo);
					TextView storeName = (TextView) item
							.findViewById(R.id.nearbyStore_tvStoreName);
					TextView goodsName = (TextView) item
							.findViewById(R.id.nearbyStore_tvGoodsName);
					TextView sellNum = (TextView) item
							.findViewById(R.id.nearbyStore_tvSellNum);
					TextView distance = (TextView) item
							.findViewById(R.id.nearbyStore_tvDistance);
					TextView simplePrice = (TextView) item
							.findViewById(R.id.nearbyStore_tvSimplePrice);
					TextView pinPrice = (TextView) item
							.findViewById(R.id.nearbyStore_tvPinPrice);
					LinearLayout earnLayout = (LinearLayout) item.findViewById(R.id.llEarn);
					TextView earnText = (TextView) item.findViewById(R.id.tvEarn);

					if (map.containsKey("shopname")) {
						storeName.setText(map.get("shopname").toString());
					}

					if (map.containsKey("goods_id")) {
						// The goods id is kept as the row's tag and read back on click to open
						// ServiceDetailActivity; rows without goods_id get no click listener.
						item.setTag(map.get("goods_id").toString());
						item.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClass(ServiceSubCategoryListActivity.this, ServiceDetailActivity.class)
								.putExtra("goods_id", item.getTag().toString());
								startActivity(intent);
							}
						});
					}

					if (map.containsKey("goods_name")) {
						goodsName.setText(list.get(i).get("goods_name")
								.toString());
					}

					if (map.containsKey("shopimg")) {
						Picasso.get().load(
								ImageUtil.initUrl(map.get("shopimg")
										.toString()))
								.fit()
								.centerCrop()
								.config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150)
								.into(imgLogo);

					}
					if (map.containsKey("ypsl")) {
						sellNum.setText("已售：" + map.get("ypsl").toString());
					}

					if (map.containsKey("distance")) {
						distance.setText(map.get("distance").toString());
					}
					// region_name is put in front of the distance text, so region "A" with
					// distance "1.2km" shows "A1.2km"; with no distance key it goes in front of
					// the layout's own text.
					if (map.containsKey("region_name")) {
						distance.setText(map.get("region_name").toString() + distance.getText().toString());
					}

					// Marketers see the commission in place of the struck-through original price;
					// with no commission key the earn row is still shown, with its layout text.
					if (Global.isMarketer.equals("1")){
						simplePrice.setVisibility(View.GONE);
						earnLayout.setVisibility(View.VISIBLE);
						if (map.containsKey("commission"))
							earnText.setText(map.get("commission").toString());
					} else {
						if (map.containsKey("market_price")) {
							earnLayout.setVisibility(View.GONE);
							simplePrice.setVisibility(View.VISIBLE);
							simplePrice.setText("原价:¥"
									+ map.get("market_price").toString());
							// setFlags adds strike-through to the paint's flags.
							simplePrice.getPaint().setFlags(
									simplePrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						}
					}
					if (list.get(i).containsKey("group_buying")) {
						pinPrice.setText("拼团"
								+ list.get(i).get("group_buying").toString());
					}
					llStoreList.addView(item);
				}
				break;
			case 2:
				// A failed load undoes the page increase made by load-more, so the next try asks
				// for the same page; page 1 is never lowered.
				if (page > 1) {
					page--;
				}
				// The error panel appears only while the first-load overlay is still up, meaning
				// nothing has loaded yet; later failures only show a toast.
				if(vLoad.getVisibility() == View.VISIBLE)
					llLoad.setVisibility(View.VISIBLE);

				// The error text is matched against the timeout and no-network messages to pick a
				// tip; any other text gets the generic retry tip.
				if(msg.obj.toString().equals("请求超时")){
					tvTips.setText("加载超时，试试刷新页面~");
				} else if(msg.obj.toString().equals("没有网络")){
					tvTips.setText("加载失败，请检查网络~");
				} else{
					tvTips.setText("加载失败，试试刷新页面~");
				}
				Toast.makeText(ServiceSubCategoryListActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * The error panel starts hidden; its back button closes the screen, and its refresh button
	 * repeats loadData with the current page.
	 */
	private void initLoadding(){
		llLoad =  (LinearLayout) findViewById(R.id.error_llLoad);
		vLoad = findViewById(R.id.layout_vLoad);
		tvTips = (TextView) findViewById(R.id.error_tvTips);

		vLoad.setVisibility(View.VISIBLE);
		llLoad.setVisibility(View.GONE); // 先隐藏刷新布局，加载网络失败时显示
		
		View view = vLoad.findViewById(R.id.error_tvBack);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		
		view = vLoad.findViewById(R.id.error_tvRefresh);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				loadData();
			}
		});
	}

	private void initView() {
		llStoreList = (LinearLayout) findViewById(R.id.subcategory_llContent);

		pcfContent = (PtrClassicFrameLayout) findViewById(R.id.subcategory_pcfContent);
		imgBack = (ImageView) findViewById(R.id.title_imgBack);
		tvTitle = (TextView) findViewById(R.id.title_tvTitle);
		tvTitle.setText(cat_name);

		initLoadding();
		
		imgBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_subcategory_service_list);

		Intent intent = getIntent();
		// Without both extras the screen closes, and the return stops initView and loadData from
		// running with views that were never bound.
		if (!intent.hasExtra("cat_id") || !intent.hasExtra("cat_name")) {
			Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		cat_id = intent.getStringExtra("cat_id");
		cat_name = intent.getStringExtra("cat_name");
		
		initView();
		loadData();
		initLoadData();
	}

	private void initLoadData() {
		// Both handlers wait 1000 ms and skip if the activity is finishing; refreshComplete runs
		// before the request, so the header or footer retracts while loading goes on.
		pcfContent.setPtrHandler(new PtrDefaultHandler2(pcfContent) {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				pcfContent.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(ServiceSubCategoryListActivity.this.isFinishing())
							return;
						// Rows are cleared and page reset before loading; without this, page 1
						// would be appended below the old rows.
						llStoreList.removeAllViews();
						page = 1;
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
						if(ServiceSubCategoryListActivity.this.isFinishing())
							return;
						pcfContent.refreshComplete();
						page = page + 1;
						loadData();
					}
				}, 1000);
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// A pull-down starts only when the content cannot scroll further up, so ordinary
				// scrolling in the list does not refresh it.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
		});
	}

	private void loadData() {
        // The page sent is whatever page holds now: refresh sets it to 1, load-more raises it, and
        // a failure in the handler lowers it again.
        String params = "type=carservicesubclass&longitude=" + Global.longitude + "&latitude=" + Global.latitude + "&cat_id=" + cat_id + "&page=" + page;
        post(params, handler);
	}
}
