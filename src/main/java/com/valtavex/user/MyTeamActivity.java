/*
 * Shows a member list split into three swipeable pages (all, direct and indirect), each a
 * TeamListFragment told which one through its "reqTp" argument. onCreate finds the views, then
 * wires the tab listeners, then builds the pager, and finally opens the page named by the "status"
 * extra. Tapping a tab label moves the pager. A PageChangeListener slides an indicator line under
 * the labels and recolors the selected label, and both rely on the pages sitting at index 0, 1 and
 * 2 in the order they were added.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.valtavex.user.adapter.ViewPagerAdapter;
import com.valtavex.user.fragment.TeamListFragment;

public class MyTeamActivity extends BaseActivity implements View.OnClickListener {
	private TextView tvMemberAll, tvMemberDirect, tvMemberIndirect;
	private ViewPager viewPager;
	private View vline;
	/**
	 * Width of one tab slot in pixels, which is the indicator's step per page; initView sets it
	 * before any scroll callback reads it.
	 */
	private int mWidth1_3;
	/**
	 * Start page index as text. It defaults to "0" and is passed to Integer.parseInt, so a
	 * non-numeric extra throws NumberFormatException.
	 */
	private String status = "0";

	private TeamListFragment teamListAll, teamListDirect, teamListIndirect;

	private void initListener() {
		tvMemberAll.setOnClickListener(this);
		tvMemberDirect.setOnClickListener(this);
		tvMemberIndirect.setOnClickListener(this);
	}

	private void initView() {
		tvMemberAll = (TextView) findViewById(R.id.myTeam_tvMemberAll);
		tvMemberDirect = (TextView) findViewById(R.id.myTeam_tvMemberDirect);
		tvMemberIndirect = (TextView) findViewById(R.id.myTeam_tvMemberIndirect);
		viewPager = (ViewPager) findViewById(R.id.myTeam_viewPager);
		vline = findViewById(R.id.myTeam_vline);

		// the indicator line spans one third of the screen width
		Display currentDisplay = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		currentDisplay.getMetrics(dm);
		ViewGroup.LayoutParams para = vline.getLayoutParams();
		// This is integer division, so a 1080-pixel-wide screen gives a 360-pixel line and slot.
		para.width = dm.widthPixels / 3;
		mWidth1_3 = dm.widthPixels / 3;
		vline.setLayoutParams(para);

	}

	private void initViewPager() {
		viewPager.addOnPageChangeListener(new PageChangeListener());
		ViewPagerAdapter adapter = new ViewPagerAdapter(
				getSupportFragmentManager());
		// The fields start null, so the first call adds all three fragments in the order all,
		// direct, indirect, which makes them pages 0, 1 and 2.
		if (teamListAll == null) {
			teamListAll = new TeamListFragment();
			Bundle bundleAll = new Bundle();
			bundleAll.putString("reqTp", "all");
			teamListAll.setArguments(bundleAll);
			adapter.addFragment(teamListAll);
		}
		if (teamListDirect == null) {
			teamListDirect = new TeamListFragment();
			Bundle bundleDirect=new Bundle();
			bundleDirect.putString("reqTp", "direct");
			teamListDirect.setArguments(bundleDirect);
			adapter.addFragment(teamListDirect);
		}
		if (teamListIndirect == null) {
			teamListIndirect = new TeamListFragment();
			Bundle bundleIndirect=new Bundle();
			bundleIndirect.putString("reqTp", "indirect");
			teamListIndirect.setArguments(bundleIndirect);
			adapter.addFragment(teamListIndirect);
		}
		viewPager.setAdapter(adapter);


	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.myTeam_tvMemberAll:
			viewPager.setCurrentItem(0);
			break;
		case R.id.myTeam_tvMemberDirect:
			viewPager.setCurrentItem(1);
			break;
		case R.id.myTeam_tvMemberIndirect:
			viewPager.setCurrentItem(2);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_myteam);
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent.hasExtra("status")) {
			status = intent.getStringExtra("status");

		}

		initView();
		initListener();
		initViewPager();
		// This runs after setAdapter because the pager needs its pages before it can move to one.
		viewPager.setCurrentItem(Integer.parseInt(status));

	}

	class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// The cast requires vline to sit in a RelativeLayout; otherwise a ClassCastException
			// is thrown.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) vline
					.getLayoutParams();

			// Position 1 with offset 0.5 and a 360-pixel slot gives a 540-pixel margin, which
			// places the line halfway between the second and third tabs.
			params.leftMargin = (int) ((position + positionOffset) * mWidth1_3);
			vline.setLayoutParams(params);
		}

		@Override
		public void onPageSelected(int position) {
			// Every label is reset to grey first and then the current page's label is set red, so
			// only one is highlighted; the pager's current item is read instead of the position
			// argument.
			tvMemberAll.setTextColor(Color.parseColor("#929292"));
			tvMemberDirect.setTextColor(Color.parseColor("#929292"));
			tvMemberIndirect.setTextColor(Color.parseColor("#929292"));
			switch (viewPager.getCurrentItem()) {
			case 0:
				tvMemberAll.setTextColor(Color.parseColor("#F62d2d"));
				break;
			case 1:
				tvMemberDirect.setTextColor(Color.parseColor("#F62d2d"));
				break;
			case 2:
				tvMemberIndirect.setTextColor(Color.parseColor("#F62d2d"));
				break;

			}
		}

	}
}
