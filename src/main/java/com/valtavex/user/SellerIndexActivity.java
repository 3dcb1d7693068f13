/*
 * Shows one seller's storefront: a ViewPager with three fragments (shop home, all goods, new
 * goods), a tab row whose icons and colours follow the current page, and a sliding indicator bar
 * under the tabs. The seller id arrives as the "sellerId" intent extra. onCreate requires it,
 * finds the views, wires the listeners, then builds the pager. A keyword search inside the shop is
 * posted with searchHandler, and a successful reply opens SellerIndexSearchResultActivity. The
 * header also opens the seller info page, customer chat (or login when there is no token) and a
 * share popup built from shareModel. The fragments call setFragmentTopHeight so the goods and new
 * pages get the same top spacer height as the home page.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.valtavex.user.adapter.ViewPagerAdapter;
import com.valtavex.user.fragment.SellerGoodsFragment;
import com.valtavex.user.fragment.SellerHomeFragment;
import com.valtavex.user.fragment.SellerNewFragment;
import com.valtavex.user.model.ShareModel;
import com.valtavex.user.util.UnitUtil;

public class SellerIndexActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageView imgSearch, imgShare, imgHome, imgAllGoods,
			imgNew;
	private TextView tvSellerInfo, tvHome, tvAllGoods, tvNew, tvPromot;
	private EditText etSearchKey;
	private ViewPager viewPager = null;
	/**
	 * Each of the three fragments is created once in initViewPager. They are kept here so
	 * setFragmentTopHeight can reach their views later.
	 */
	private SellerHomeFragment sellerHomeActivity = null;
	private SellerGoodsFragment sellerGoodsActivity = null;
	private SellerNewFragment sellerNewActivity = null;
	private LinearLayout llHome, llAllGoods, llNew, llKefu, llServiceContent;
	private View vNavLine;

	public String sellerId;
	public ImageView imgBack;
	public ShareModel shareModel = null;
	public RelativeLayout rlmain;

	/**
	 * Screen width in pixels, read in initView. Every size and offset of the tab indicator bar is
	 * a fraction of this width.
	 */
	private int deviceWidth = 0;
	public LinearLayout llHead;

	/**
	 * Top spacer views inside the fragments, looked up lazily and cached by setFragmentTopHeight.
	 */
	public View vGoodsTop, vNewTop, vPromotionTop;
	private LinearLayout.LayoutParams lpvGoodsTop, lpvNewTop, lpvPromotionTop;
	/**
	 * Height in pixels for the fragment top spacers. It starts at 155dp converted in onCreate and
	 * is overwritten by setFragmentTopHeight.
	 */
	public int fragmentTopViewHeightVal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 透明状态栏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		int sdk = Build.VERSION.SDK_INT;
		Window window = getWindow();
		window.setStatusBarColor(Color.TRANSPARENT);
		// Below Android M only the translucent flag applies. From M on, content is laid out under
		// the status bar and the status bar icons are drawn dark.
		if (sdk >= Build.VERSION_CODES.M) {
			// 内容延伸到状态栏下，状态栏使用深色图标
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
		}
		// The layout is set before super.onCreate, so the views already exist by the time the base
		// class's onCreate runs.
		setContentView(R.layout.activity_seller_index);
		super.onCreate(savedInstanceState);

		// 获取传来的参数
		Intent intent = getIntent();
		// Without a seller id, the searches, chat and share links built below would have no shop,
		// so the screen closes at once. The return keeps initView and the other setup from
		// running.
		if (!intent.hasExtra("sellerId")) {
			Toast.makeText(this, "参数不全！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		sellerId = intent.getStringExtra("sellerId");

		// initView must come first: initListener and initViewPager use the views it finds, and it
		// also sets deviceWidth for the indicator math.
		initView();
		initListener();
		initViewPager();

		// 计算 fragmentTop 布局高度，后面有用到
		fragmentTopViewHeightVal = UnitUtil.dp2px(SellerIndexActivity.this, 155);

		/* 初始化分享数据 */
		shareModel = new ShareModel();
		// Only the link is known here. The share button refuses to open until title and image URL
		// are non-empty, so those fields have to be filled in later.
		shareModel.setLinkUrl(Global.urlHost
				+ "mobile/index.php?r=store/index/shop_info&id=" + sellerId);

	}

	// 滑动页脚
	class SellerIndexPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			// Moves and stretches the indicator while the user swipes. The tabs are laid out as
			// quarter-width slots, and a slot's centre is width*pos/4 + width/8.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vNavLine
					.getLayoutParams();
			// fBuZhou is |offset-0.5|-0.25, clamped at 0. It is 0.25 at rest (offset 0 or 1) and 0
			// anywhere in the middle half of a swipe (offset 0.25 to 0.75).
			float fBuZhou = (float) (Math.abs(positionOffset - 0.5) - 0.25);
			if (fBuZhou < 0) {
				fBuZhou = (float) 0;
			}
			// The width runs from width/20 at rest to width/10 mid-swipe. For a 1080px screen at
			// rest: 108 - 216*0.25 = 54px.
			lp.width = (int) (deviceWidth / 10 - (deviceWidth / 5) * fBuZhou);

			// Subtracting half the bar width centres it on the moving slot centre. For a 1080px
			// screen, page 0 at rest: 0 + 135 - 27 = 108, which matches the initial values set in
			// initView.
			lp.leftMargin = (int) (deviceWidth * (position + positionOffset) / 4)
					+ deviceWidth / 8 - (int) (lp.width / 2);
			vNavLine.setLayoutParams(lp);
		}

		@Override
		public void onPageSelected(int position) {
			// Switches the highlighted tab icon and text to the page the user has settled on.
			setSelected(position);
			viewPager.setCurrentItem(position);
		}

	}

	// 初始化了页脚
	private void initViewPager() {
		// 给ViewPager设置监听器
		viewPager.addOnPageChangeListener(new SellerIndexPageChangeListener());

		ViewPagerAdapter adapter = new ViewPagerAdapter(
				getSupportFragmentManager());

		// The fragments are added in the order home, goods, new. That makes them pages 0, 1 and 2,
		// the indices used by onClick and setSelected. The null checks keep each fragment from
		// being created or added twice.
		if (sellerHomeActivity == null) {
			sellerHomeActivity = new SellerHomeFragment();
			adapter.addFragment(sellerHomeActivity);
		}
		if (sellerGoodsActivity == null) {
			sellerGoodsActivity = new SellerGoodsFragment();
			adapter.addFragment(sellerGoodsActivity);
		}
		if (sellerNewActivity == null) {
			sellerNewActivity = new SellerNewFragment();
			adapter.addFragment(sellerNewActivity);
		}
		viewPager.setAdapter(adapter);
	}

	private void initView() {
		viewPager = (ViewPager) findViewById(R.id.sellerIndex_viewpager);
		llHead = (LinearLayout) findViewById(R.id.sellerIndex_llHead);
		etSearchKey = (EditText) findViewById(R.id.sellerIndex_etSearchKey);
		imgSearch = (ImageView) findViewById(R.id.sellerIndex_imgSearch);
		llHome = (LinearLayout) findViewById(R.id.sellerIndex_llHome);
		imgBack = (ImageView) findViewById(R.id.sellerIndex_imgBack);
		llAllGoods = (LinearLayout) findViewById(R.id.sellerIndex_llAllGoods);
		llNew = (LinearLayout) findViewById(R.id.sellerIndex_llNew);
		llKefu = (LinearLayout) findViewById(R.id.sellerIndex_llKefu);
		tvSellerInfo = (TextView) findViewById(R.id.sellerIndex_tvSellerInfo);
		imgHome = (ImageView) findViewById(R.id.sellerIndex_imgHome);
		imgAllGoods = (ImageView) findViewById(R.id.sellerIndex_imgAllGoods);
		imgNew = (ImageView) findViewById(R.id.sellerIndex_imgNew);
		tvHome = (TextView) findViewById(R.id.sellerIndex_tvHome);
		tvAllGoods = (TextView) findViewById(R.id.sellerIndex_tvAllGoods);
		tvNew = (TextView) findViewById(R.id.sellerIndex_tvNew);
		tvPromot = (TextView) findViewById(R.id.sellerIndex_tvPromot);
		imgShare = (ImageView) findViewById(R.id.sellerIndex_imgShare);
		llServiceContent = (LinearLayout) findViewById(R.id.servicedetail_llServiceContent);
		vNavLine = findViewById(R.id.sellerIndex_vNavLine);
		rlmain = (RelativeLayout) findViewById(R.id.sellerIndex_rlmain);
		llHead = (LinearLayout) findViewById(R.id.sellerIndex_llHead);

		// Places the indicator for page 0 at rest: width/20 wide with left margin width/10. This
		// is the same result onPageScrolled gives for position 0 and offset 0.
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) vNavLine
				.getLayoutParams();
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		deviceWidth = dm.widthPixels;
		// 导航指示条
		lp.width = deviceWidth / 20;

		lp.leftMargin = deviceWidth / 10;

		vNavLine.setLayoutParams(lp);
	}

	private void initListener() {
		imgBack.setOnClickListener(this);
		imgSearch.setOnClickListener(this);
		tvSellerInfo.setOnClickListener(this);
		llKefu.setOnClickListener(this);
		imgShare.setOnClickListener(this);

		llHome.setOnClickListener(this);
		llAllGoods.setOnClickListener(this);
		llNew.setOnClickListener(this);

		etSearchKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				// Accepts either the IME "send" action or a hardware Enter key.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					// A key event is acted on only when it is ACTION_UP. That way the down and up
					// halves of one Enter press do not post the search twice; IME actions come
					// with a null event.
					if (event == null || event.getAction() == KeyEvent.ACTION_UP) {
						// 网络请求，查询店铺内商品
						if (TextUtils.isEmpty(etSearchKey.getText().toString())) {
							Toast.makeText(SellerIndexActivity.this, "请输入搜索的内容",
									Toast.LENGTH_SHORT).show();
						} else {
							// The raw input is concatenated into the query with the seller id and
							// the current page. The reply goes to searchHandler.
							post("type=selshopserach&ru_id=" + sellerId
									+ "&goods_name="
									+ etSearchKey.getText().toString()+"&page="+page,
									searchHandler);
						}
					}
					// Both halves of the Enter key event are consumed, including the ACTION_DOWN
					// that is ignored above.
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		switch (v.getId()) {
			case R.id.sellerIndex_imgBack:
				finish();
				break;
			case R.id.sellerIndex_imgSearch:
				// An empty search box shows the field's hint text as the prompt, instead of a
				// fixed message.
				if (etSearchKey.getText().toString().equals("")) {
					Toast.makeText(SellerIndexActivity.this,
							etSearchKey.getHint().toString(), Toast.LENGTH_SHORT)
							.show();

				} else {
					post("type=selshopserach&ru_id=" + sellerId + "&goods_name="
							+ etSearchKey.getText().toString()+"&page="+page, searchHandler);
				}
				break;
			case R.id.sellerIndex_tvSellerInfo:
				intent.setClass(SellerIndexActivity.this,
						SellerInfoActivity.class).putExtra("sellerId", sellerId);
				startActivity(intent);
				break;
			case R.id.sellerIndex_llHome:
				viewPager.setCurrentItem(0);
				break;
			case R.id.sellerIndex_llAllGoods:
				viewPager.setCurrentItem(1);
				break;
			case R.id.sellerIndex_llNew:
				viewPager.setCurrentItem(2);
				break;
			case R.id.sellerIndex_llKefu:
				// Chatting needs a login token. With an empty token the user is sent to
				// LoginActivity, and the chat is not opened afterwards.
				if (Global.token.equals("")) {
					intent.setClass(SellerIndexActivity.this, LoginActivity.class);
					startActivity(intent);
				} else {
					// Opens the chat page with chattype "1" and the seller id as "sender".
					intent.setClass(SellerIndexActivity.this, ChatListHtmlActivity.class).putExtra("chattype", "1").putExtra("sender", sellerId);
					startActivity(intent);
				}

				break;

			case R.id.sellerIndex_imgShare:
				// Sharing is refused while the title or image URL is still empty. onCreate only
				// sets the link.
				if (shareModel.getTitle().equals("")
						|| shareModel.getImgUrl().equals("")) {
					Toast.makeText(SellerIndexActivity.this, "店铺信息不全",
							Toast.LENGTH_SHORT).show();
					return;
				}
				SharePopWin popWin = new SharePopWin(SellerIndexActivity.this,
						shareModel.getTitle(), shareModel.getDesc(),
						shareModel.getLinkUrl(), shareModel.getImgUrl());
				popWin.showAtLocation(llServiceContent, Gravity.CENTER, 0, 0);
				break;
		}
	}

	// 页头的页脚按钮切换
	private void setSelected(int index) {
		// Every tab is reset to its default grey text and plain icon, and then only the tab at
		// index is highlighted. tvPromot is reset but never highlighted here, because the pager
		// holds three pages.
		tvHome.setTextColor(getResources().getColor(R.color.c282828));
		tvAllGoods.setTextColor(getResources().getColor(R.color.c282828));
		tvNew.setTextColor(getResources().getColor(R.color.c282828));
		tvPromot.setTextColor(getResources().getColor(R.color.c282828));

		imgHome.setBackgroundDrawable(getResources().getDrawable(R.drawable.seller_index_shop));
		imgAllGoods.setBackgroundDrawable(getResources().getDrawable(R.drawable.seller_index_packet));
		imgNew.setBackgroundDrawable(getResources().getDrawable(R.drawable.seller_index_new));

		switch (index) {
			case 0:
				imgHome.setBackgroundDrawable(getResources().getDrawable(R.drawable.seller_index_shop_1));
				tvHome.setTextColor(getResources().getColor(R.color.ff3636));
				break;
			case 1:
				imgAllGoods.setBackgroundDrawable(getResources().getDrawable(R.drawable.seller_index_packet_1));
				tvAllGoods.setTextColor(getResources().getColor(R.color.ff3636));
				break;
			case 2:
				imgNew.setBackgroundDrawable(getResources().getDrawable(R.drawable.seller_index_new_1));
				tvNew.setTextColor(getResources().getColor(R.color.ff3636));
				break;
		}
	}

	/**
	 * Handles the reply to the in-shop search. what 1 carries the result data and opens the result
	 * list with it as the "data" extra. what 2 carries a message to show. Other what values only
	 * hide the progress indicator.
	 */
	Handler searchHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			hideProgress();
			switch (msg.what) {
				case 1:
					Intent intent = new Intent();
					intent.setClass(SellerIndexActivity.this, SellerIndexSearchResultActivity.class)
							.putExtra("data", msg.obj.toString());
					startActivity(intent);
					break;
				case 2:
					Toast.makeText(SellerIndexActivity.this, msg.obj.toString(),
							Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	// 这个函数是用来给另外两个fragment的top区域设置相应的高度的，大小由 当前fragment的top区域决定
	public void setFragmentTopHeight(int fragmentTopViewHeightVal) {
		// The home fragment passes the measured height of its top area. The goods and new
		// fragments' spacers are then set to the same height.
		this.fragmentTopViewHeightVal = fragmentTopViewHeightVal;

		// 然后修改第二个页的高度
		if (sellerGoodsActivity != null && sellerGoodsActivity.getView() != null) {
			// The spacer view and its layout params are looked up once, then reused on later
			// calls.
			if (vGoodsTop == null) {
				vGoodsTop = sellerGoodsActivity.getView().findViewById(R.id.sellerGoods_vGoodsTop);
			}
			if (lpvGoodsTop == null) {
				lpvGoodsTop = (LinearLayout.LayoutParams) vGoodsTop.getLayoutParams();
			}
			lpvGoodsTop.height = fragmentTopViewHeightVal; // 设置成一样的高度
			vGoodsTop.setLayoutParams(lpvGoodsTop);
		}

		// 对第三个页也做同样的处理
		if (sellerNewActivity != null && sellerNewActivity.getView() != null) {
			if (vNewTop == null) {
				vNewTop = sellerNewActivity.getView().findViewById(R.id.sellerNew_vNewTop);
			}
			if (lpvNewTop == null) {
				lpvNewTop = (LinearLayout.LayoutParams) vNewTop.getLayoutParams();
			}
			lpvNewTop.height = fragmentTopViewHeightVal; // 设置成一样的高度
			vNewTop.setLayoutParams(lpvNewTop);
		}

	}
}
