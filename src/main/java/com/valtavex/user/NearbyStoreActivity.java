/*
 * Lists stores near the coordinates held in Global, ten per page, and each row links to
 * ServiceDetailActivity through its goods_id. loadData posts the current page with handler as the
 * callback. A what of 1 carries the JSON reply, whose "arr" entries become appended rows; a what
 * of 2 carries an error text shown as a toast. Scrolling near the bottom loads the next page and
 * pull-to-refresh starts over at page 1. isAbleLoadingMore is cleared at each request and set
 * again only by a reply, so one request runs at a time.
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
import com.valtavex.user.view.ObservableScrollView;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;
import java.util.Map;

public class NearbyStoreActivity extends BaseActivity {
	private TextView tvLoadTips;
	private ObservableScrollView svMain;
	private LinearLayout llStoreList;
	private PtrClassicFrameLayout pcfContent;
	private boolean isAbleLoadingMore = true;
	private int screenHeight;
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			hideProgress();

			switch (msg.what) {
			case 1:
				Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
				// Without an "arr" key no rows are added and the flag stays false from loadData,
				// so the tip reports no more content.
				if (map.containsKey("arr")) {
					List<Map<String, Object>> mMapList = JsonUtil.GetMapList(map
							.get("arr").toString());
					for (int i = 0; i < mMapList.size(); i++) {
						View itemView = View.inflate(NearbyStoreActivity.this,
								R.layout.layout_store_item, null);
						ImageView imgLogo = (ImageView) itemView
								.findViewById(R.id.nearbyStore_imgLogo);
						TextView tvStoreName = (TextView) itemView
								.findViewById(R.id.nearbyStore_tvStoreName);
						TextView tvGoodsName = (TextView) itemView
								.findViewById(R.id.nearbyStore_tvGoodsName);
						TextView tvSellNum = (TextView) itemView
								.findViewById(R.id.nearbyStore_tvSellNum);
						TextView tvDistance = (TextView) itemView
								.findViewById(R.id.nearbyStore_tvDistance);
						TextView tvSimplePrice = (TextView) itemView
								.findViewById(R.id.nearbyStore_tvSimplePrice);
						TextView tvPinPrice = (TextView) itemView
								.findViewById(R.id.nearbyStore_tvPinPrice);
						// Each field is optional, and a missing key leaves the layout's default
						// text or image.
						if (mMapList.get(i).containsKey("shopname")) {
							tvStoreName.setText(mMapList.get(i)
									.get("shopname").toString());
						}
						if (mMapList.get(i).containsKey("goods_name")) {
							tvGoodsName.setText(mMapList.get(i)
									.get("goods_name").toString());
						}
						if (mMapList.get(i).containsKey("shopimg")) {
							String imgUrl = mMapList.get(i).get("shopimg")
									.toString();
							// RGB_565 stores two bytes per pixel instead of four, which halves
							// bitmap memory at the cost of transparency.
							Picasso.get()
									.load(ImageUtil.initUrl(imgUrl))
									.fit()
									.centerCrop().config(Bitmap.Config.RGB_565).placeholder(R.drawable.default_150)
											.into(imgLogo);
						}
						if (mMapList.get(i).containsKey("yssl")) {
							tvSellNum.setText("已售：" + mMapList.get(i).get("yssl")
									.toString());

						}
						if (mMapList.get(i).containsKey("distance")) {
							tvDistance.setText(mMapList.get(i).get("distance")
									.toString());

						}
						if (mMapList.get(i).containsKey("market_price")) {
							tvSimplePrice.setText("原价"
									+ mMapList.get(i).get("market_price")
											.toString());
							// setFlags adds strike-through to the paint's existing flag set.
							tvSimplePrice.getPaint().setFlags(
									tvSimplePrice.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						}
						if (mMapList.get(i).containsKey("group_buying")) {
							tvPinPrice.setText("发起拼团"
									+ mMapList.get(i).get("group_buying")
											.toString());
						}
						// The goods_id is kept in the row's tag and read back on tap. Rows without
						// one get no click listener and open nothing.
						if (mMapList.get(i).containsKey("goods_id")) {
							itemView.setTag(mMapList.get(i).get("goods_id")
									.toString());
							itemView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent();
									intent.setClass(NearbyStoreActivity.this, ServiceDetailActivity.class)
											.putExtra("goods_id",
													itemView.getTag()
															.toString());
									startActivity(intent);
								}
							});
						}
						llStoreList.addView(itemView);
					}
					// a full page of 10 means more may follow
					if (mMapList.size() >= 10)
						isAbleLoadingMore = true;
					else
						isAbleLoadingMore = false;
				}
				break;
			case 2:

				// A failed first page ends loading. On a later page the counter steps back, so if
				// page 4 fails it returns to 3 and the next scroll asks for 4 again.
				if (page == 1)
					isAbleLoadingMore = false;
				else
					isAbleLoadingMore = true;
				if (page > 1)
					page--;
				Toast.makeText(NearbyStoreActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;

			}

			initLoadTips();

		}
	};

	private void initView() {
		tvLoadTips = (TextView) findViewById(R.id.category_tvLoadTips);
		svMain = (ObservableScrollView) findViewById(R.id.nearbyStore_svMain);
		llStoreList = (LinearLayout) findViewById(R.id.nearbyStore_llContent);
		pcfContent = (PtrClassicFrameLayout) findViewById(R.id.nearbyStore_pcfContent);

	}

	private void loadData() {
		isAbleLoadingMore = false;
		// Longitude and latitude are read from Global on each call, so a later page uses whatever
		// coordinates are current at that time; page comes from the inherited counter.
		post("type=nearbynav&longitude=" + Global.longitude + "&latitude="
				+ Global.latitude + "&joyid=0&page=" + page, handler);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_nearby_store);
		super.onCreate(savedInstanceState);
		screenHeight = getWindowManager().getDefaultDisplay().getHeight();
		// initView must come before initListener and loadData, which use svMain and the list views
		// it finds.
		initView();
		initListener();
		loadData();
		initRefresh();

	}

	private void initListener() {
		svMain.setOnScollChangedListener(new ObservableScrollView.OnScollChangedListener() {

			@Override
			public void onScrollChanged(ObservableScrollView who, int l, int t,
					int oldl, int oldt) {

				// load the next page when scrolled near the bottom
				if (isAbleLoadingMore
						&& (t > (who.getChildAt(0).getHeight() - screenHeight - 360))) {

					// Clearing the flag before page++ keeps further scroll events from requesting
					// the same page twice. With a 4000-pixel content height and a 1920-pixel
					// screen, the next page loads once t passes 1720.
					isAbleLoadingMore = false;

					page++;
					loadData();
				}

			}

		});

	}

	private void initLoadTips() {
		tvLoadTips.setText(isAbleLoadingMore ? "上拉加载更多" : "没有更多内容了");

	}

	private void initRefresh() {
		pcfContent.setPtrHandler(new PtrDefaultHandler() {

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout paramPtrFrameLayout,
					View paramView1, View paramView2) {
				// Refresh may start only when the content view cannot scroll further up, that is,
				// when it is at its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(paramPtrFrameLayout,
						paramView1, paramView2);
			}

			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// After one second the list is cleared and page 1 is requested, unless the screen
				// is finishing. refreshComplete then closes the pull header without this code
				// waiting for the reply.
				pcfContent.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (NearbyStoreActivity.this.isFinishing()) {
							return;
						}
						page = 1;
						llStoreList.removeAllViews();
						loadData();
						pcfContent.refreshComplete();
					}
				}, 1000);

			}
		});

	}

}
