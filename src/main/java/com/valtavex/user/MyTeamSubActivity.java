/*
 * Shows one user's direct members page by page, under a header of member totals. loadData posts a
 * request for the current page with handler as the callback. A what of 1 carries the JSON reply,
 * which fills the totals on page 1 and appends one inflated row per member; a what of 2 carries an
 * error text. Scrolling near the bottom bumps the inherited page counter and loads again, and
 * pull-to-refresh resets it to 1 and clears the rows. isAbleLoadingMore ties these together: it is
 * cleared when a request starts and set again only by the reply.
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

import com.valtavex.user.util.ImageCircleTransformUtil;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.view.ObservableScrollView;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;
import java.util.Map;

public class MyTeamSubActivity extends BaseActivity implements
		 View.OnClickListener {
	private TextView tvMarketerCount, tvUserCount, tvAllCount, tvBoss,
			tvLoadTips;
	private ImageView imgBack;
	private LinearLayout llList;
	private ObservableScrollView svMain;
	private PtrClassicFrameLayout pcfContent;
	private String user_id = "", alias = "";
	private int screenHeight;
	/**
	 * This is false while a request is pending or when the last page came back short, and it also
	 * picks the footer tip text.
	 */
	private boolean isAbleLoadingMore = true;


	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			hideProgress();

			switch (msg.what) {
			case 1:
				// msg.obj holds the reply text for what 1 and the error text for what 2; in either
				// case the footer tip is refreshed after the switch.
				Map<String, Object> map = JsonUtil.Json2Map(msg.obj.toString());
				// Totals are read only from the first page's reply, so later pages leave the
				// header unchanged.
				if (page == 1) {
					if (map.containsKey("statisticsInfo")) {
						Map<String, Object> mapStatistics = JsonUtil
								.Json2Map(map.get("statisticsInfo").toString());
						if (mapStatistics.containsKey("pioneerCount"))
							tvMarketerCount.setText("创业导购："
									+ mapStatistics.get("pioneerCount")
											.toString() + "位");
						if (mapStatistics.containsKey("customerCount"))
							tvUserCount.setText("普通会员："
									+ mapStatistics.get("customerCount")
											.toString() + "位");
						if (mapStatistics.containsKey("memberCount"))
							tvAllCount.setText("合计："
									+ mapStatistics.get("memberCount")
											.toString() + "位");
					}

				}
				if (map.containsKey("memberList")) {
					List<Map<String, Object>> mMapList = JsonUtil
							.GetMapList(map.get("memberList").toString());
					// a full page of 20 means more may follow
					if (mMapList.size() < 20)
						isAbleLoadingMore = false;
					else
						isAbleLoadingMore = true;
					// Rows are appended and never replaced, so pages pile up in llList until a
					// refresh clears it. A member with a missing field keeps the layout's default
					// text or placeholder.
					for (int i = 0; i < mMapList.size(); i++) {
						Map<String, Object> mItemMap = mMapList.get(i);
						View itemView = View.inflate(MyTeamSubActivity.this,
								R.layout.layout_team_list_item, null);
						ImageView imgUser = (ImageView) itemView
								.findViewById(R.id.teamItem_imgUser);
						TextView tvUserName = (TextView) itemView
								.findViewById(R.id.teamItem_tvUserName);
						TextView tvPhone = (TextView) itemView
								.findViewById(R.id.teamItem_tvPhone);
						TextView tvTime = (TextView) itemView
								.findViewById(R.id.teamItem_tvTime);
						TextView tvLevelTips = (TextView) itemView
								.findViewById(R.id.teamItem_tvLevelTips);
						LinearLayout llMore = (LinearLayout) itemView
								.findViewById(R.id.teamItem_llMore);

						TextView tvTeamNum = (TextView) itemView
								.findViewById(R.id.teamItem_tvTeamNum);

						if (mItemMap.containsKey("user_picture")) {
							String imgUrl = mItemMap.get("user_picture")
									.toString();
							// random query parameter bypasses the image cache
							Picasso.get()
									.load(ImageUtil.initUrl(imgUrl)
											+ "?"
											+ Math.random())
									.transform(new ImageCircleTransformUtil()).fit()
									.centerCrop().placeholder(R.drawable.default_150_c)
									.into(imgUser);
						}
						if (mItemMap.containsKey("mobile_phone")) {
							tvPhone.setText(mItemMap.get("mobile_phone")
									.toString());

						}
						if (mItemMap.containsKey("bind_time")) {
							tvTime.setText(mItemMap.get("bind_time").toString());

						}
						if (mItemMap.containsKey("sonDirectCount")) {
							tvTeamNum
									.setText("推荐"
											+ mItemMap.get("sonDirectCount")
													.toString() + "人");
						}
						if (mItemMap.containsKey("alias")) {
							tvUserName.setText(mItemMap.get("alias").toString());
						}
						if (mItemMap.containsKey("level")) {
							tvLevelTips.setText(mItemMap.get("level")
									.toString());
							// Members that carry a level have their llMore section hidden.
							llMore.setVisibility(View.GONE);
						}
						llList.addView(itemView);

					}
				}

				break;

			case 2:
				// A failed first page stops further loading. A failed later page steps the counter
				// back so the next scroll retries it: for example, if page 3 fails, page becomes 2
				// and the next trigger asks for 3 again.
				if (page == 1)
					isAbleLoadingMore = false;
				else
					isAbleLoadingMore = true;
				if (page > 1)
					page--;
				Toast.makeText(MyTeamSubActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;

			}
			initLoadTips();

		}
	};

	private void initListener() {
		imgBack.setOnClickListener(this);
		svMain.setOnScollChangedListener(new ObservableScrollView.OnScollChangedListener() {

			@Override
			public void onScrollChanged(ObservableScrollView who, int l, int t,
					int oldl, int oldt) {

				// load the next page when scrolled near the bottom
				if (isAbleLoadingMore
						&& (t > (who.getChildAt(0).getHeight() - screenHeight - 100))) {

					// Clearing the flag first stops the following scroll events from sending the
					// same page twice. With content 3000 pixels tall on a 1920-pixel screen,
					// loading starts once t passes 980.
					isAbleLoadingMore = false;
					page++;
					loadData();
				}

			}

		});

	}

	private void initView() {
		tvMarketerCount = (TextView) findViewById(R.id.teamSub_tvMarketerCount);
		tvUserCount = (TextView) findViewById(R.id.teamSub_tvUserCount);
		tvAllCount = (TextView) findViewById(R.id.teamSub_tvAllCount);
		pcfContent = (PtrClassicFrameLayout) findViewById(R.id.teamSub_pcfContent);
		llList = (LinearLayout) findViewById(R.id.teamSub_llList);
		tvBoss = (TextView) findViewById(R.id.teamSub_tvBoss);
		imgBack = (ImageView) findViewById(R.id.teamSub_imgBack);
		tvLoadTips = (TextView) findViewById(R.id.teamList_tvLoadTips);
		svMain = (ObservableScrollView) findViewById(R.id.teamSub_svMain);
		// An empty alias, which is the default when the extra is absent, shows a fixed heading
		// instead.
		tvBoss.setText(alias.equals("") ? "示例团购" : alias);
		llList.removeAllViews();

	}

	private void loadData() {
		isAbleLoadingMore = false;
		// This always asks for the direct members of user_id. The page number comes from the
		// inherited counter, so callers set page before calling.
		postV2("type=mineTeam&reqTp=direct&newUsrID=" + user_id + "&page="
				+ page, "v2/Index/controller/PioneerGift", handler);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.teamSub_imgBack:
			finish();
			break;

		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myteam_sub);
		Intent intent = getIntent();
		// The empty branch is the accepted path. Without a user_id the screen shows a toast and
		// closes, and return skips all setup.
		if (intent.hasExtra("user_id")) {
		} else {
			Toast.makeText(MyTeamSubActivity.this, "参数不全", Toast.LENGTH_SHORT)
					.show();
			finish();
			return;
		}

		screenHeight =getWindowManager().getDefaultDisplay().getHeight();
		user_id = intent.getStringExtra("user_id");

		if (intent.hasExtra("alias")) {
			alias = intent.getStringExtra("alias");
		}
		// initView must run first because the listener and the reply handling use the views it
		// finds; initRefresh comes last, after the first page is requested.
		initView();
		initListener();
		loadData();
		initRefresh();

	}

	private void initLoadTips() {
		// If a reply lacks memberList, the flag stays false as loadData left it, so the tip says
		// there is nothing more.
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
				// After a one-second delay the list restarts at page 1, and the isFinishing check
				// skips the work once the screen is closing. refreshComplete closes the pull
				// header right after the request is sent, without this code waiting for the reply.
				pcfContent.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (MyTeamSubActivity.this.isFinishing()) {
							return;
						}
						page = 1;
						llList.removeAllViews();
						loadData();
						pcfContent.refreshComplete();
					}
				}, 1000);

			}
		});

	}

}
