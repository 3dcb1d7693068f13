/*
 * Shows the user's free-order count, a countdown to the offer's end, and a grid of goods. One
 * request fetches all of this, and the request runs again whenever a "pzfree_addorder_success"
 * broadcast arrives. onCreate binds the views, registers the receiver and calls loadData, which
 * posts the request together with handler. handler parses the JSON reply, switches between the two
 * content panels, stores the end time and starts CountdownRunnable, then fills the grid through
 * SimpleAdapters. The countdown reposts itself on timeHandler every second, and onDestroy cancels
 * it and unregisters the receiver.
 */
package com.valtavex.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.goods.TuanGoodDetailActivity;
import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.valtavex.user.util.TimeUtil;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class FreeCouponActivity extends BaseActivity {

	private TextView tvFreeQty;
	private TextView tvEndTime;
	private LinearLayout llFreeContent;
	private LinearLayout llNoFreeContent;

	private GridView gridView;

	private ImageView imgGood = null;

	private TextView txtPrice;
	private TextView txtSaled;
	private Button btnQuestion;
	private View view = null;

	/**
	 * End time as a decimal string, compared against System.currentTimeMillis()/1000, so it must
	 * hold seconds; the countdown is only posted after handler has set it.
	 */
	private String endtime = "";

	private CountdownRunnable timeRunnable = new CountdownRunnable();
	private Handler timeHandler = new Handler();

	// 倒计时，每秒刷新剩余时间 时:分:秒
	class CountdownRunnable implements Runnable {
		@Override
		public void run() {
			long nowTime =System.currentTimeMillis()/1000;
			// Remaining seconds are split by integer division; for example 3725 gives 3725/3600 =
			// 1 hour, 3725%3600/60 = 2 minutes, 3725%60 = 5 seconds, shown as "01:02:05". Hours
			// are not capped, so 100 or more hours show three digits.
			if (Integer.parseInt(String.valueOf((new Long(endtime)-nowTime))) > 0) {
				int hours = Integer.parseInt(String.valueOf((new Long(endtime)-nowTime)))/3600;
				String str_hour = String.valueOf(hours);
				int minutes = Integer.parseInt(String.valueOf((new Long(endtime)-nowTime)))%3600 / 60;
				String str_minute = String.valueOf(minutes);
				int seconds = Integer.parseInt(String.valueOf((new Long(endtime)-nowTime)))%60;
				String str_second = String.valueOf(seconds);
				if (hours < 10) {
					str_hour = "0" + str_hour;
				}
				if (minutes < 10) {
					str_minute = "0" + str_minute;
				}
				if (seconds < 10) {
					str_second = "0" + str_second;
				}
				tvEndTime.setText(str_hour + ":" + str_minute
						+ ":" + str_second);
				// Reschedules itself one second later; once the remaining time is zero or less it
				// shows 00:00:00 and stops posting.
				timeHandler.postDelayed(timeRunnable, 1000);
			} else {
				tvEndTime.setText("00:00:00");
			}
		}
	}

	/**
	 * Must run after setContentView, because findViewById searches the inflated activity_free
	 * layout.
	 */
	private void initView() {
		gridView =(GridView)findViewById(R.id.free_gridView);
		tvFreeQty = (TextView)findViewById(R.id.freeCoupon_tvFreeQty);
		tvEndTime = (TextView)findViewById(R.id.freeCoupon_tvEndTime);
		llFreeContent = (LinearLayout)findViewById(R.id.freeCoupon_llFreeContent);
		llNoFreeContent = (LinearLayout)findViewById(R.id.freeCoupon_llNoFreeContent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_free);
		super.onCreate(savedInstanceState);
		// Every matching broadcast calls loadData again, which refreshes the count, countdown and
		// grid; the receiver is unregistered in onDestroy.
		registerReceiver(broadcastReceiver, new IntentFilter("pzfree_addorder_success"));

		initView();
		// initView runs first because handler writes into these views when the reply arrives.
		loadData();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the pending tick so the runnable no longer updates tvEndTime after the activity
		// is destroyed.
		timeHandler.removeCallbacks(timeRunnable);
		// Any exception from unregistering is swallowed so teardown still completes.
		try {
			unregisterReceiver(broadcastReceiver);
		}
		catch (Exception ignored) {
		}
	}

	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadData();
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			// The progress indicator is hidden before either message type is handled.
			hideProgress();
			switch (msg.what) {
				// msg.obj holds the JSON reply text, parsed into a flat string map.
				case 1:
					Map<String, String> data = JsonUtil
							.Json2Map(msg.obj.toString());
					// A missing "free" key is treated like "0" and shows the no-free panel; a
					// value such as "3" shows "您当前拥有3次免单机会".
					if (data.containsKey("free")) {
						if (data.get("free").equals("0")) { // 无免单
							llFreeContent.setVisibility(View.GONE);
							llNoFreeContent.setVisibility(View.VISIBLE);
						} else {
							tvFreeQty.setText("您当前拥有" + data.get("free").toString() + "次免单机会");
							llFreeContent.setVisibility(View.VISIBLE);
							llNoFreeContent.setVisibility(View.GONE);
						}
					} else {
						llNoFreeContent.setVisibility(View.VISIBLE);
						llFreeContent.setVisibility(View.GONE);
					}

					// Each reply that carries end_time posts timeRunnable again with no delay.
					if (data.containsKey("end_time")) {
						endtime = TimeUtil
								.dateToStamp(data.get("end_time").toString());
						timeHandler.postDelayed(timeRunnable, 0);
					}
					if (data.containsKey("free_list")) {
						final List<Map<String, String>> list = JsonUtil
								.GetMapList(data.get("free_list").toString());
						// The empty from/to arrays mean SimpleAdapter binds nothing itself, so
						// getView fills the image, price and sold count by hand. The view,
						// imgGood, txtPrice and txtSaled fields are overwritten on every getView
						// call and only refer to the current cell during that call.
						SimpleAdapter adapter = new SimpleAdapter(FreeCouponActivity.this, list,
								R.layout.layout_free_item_2, new String[] {},
								new int[] {}) {
							@Override
							public View getView(final int position, View convertView, ViewGroup parent) {
								view =super.getView(position, convertView, parent);
								imgGood =(ImageView)view.findViewById(R.id.free_imgGood);
								if(list.get(position).containsKey("goods_img")) {
									Picasso.get()
											.load(ImageUtil.initUrl(list.get(position).get("goods_img")
													.toString())).fit().centerCrop()
											.config(Bitmap.Config.RGB_565)
											.placeholder(R.drawable.default_150)
											.into(imgGood);
								}
								txtPrice =(TextView)view.findViewById(R.id.free_txtPrice);
								txtSaled =(TextView)view.findViewById(R.id.free_txtSaled);
								btnQuestion=(Button)view.findViewById(R.id.serviceCenter_btnQuestion);
								if(list.get(position).containsKey("shop_price")){
									txtPrice.setText("¥"+list.get(position).get("shop_price").toString());
								}
								if(list.get(position).containsKey("num")){
									txtSaled.setText("已售"+list.get(position).get("num").toString());
								}
								if(list.get(position).containsKey("goods_id")){
									// Clicking routes by "type": "1" opens TuanGoodDetailActivity
									// and "4" opens ServiceDetailActivity, both with the goods_id
									// and free="1" extras. Any other type, or a missing one, only
									// shows a toast.
									btnQuestion.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent =new Intent();
											intent.putExtra("goods_id",list.get(position).get("goods_id").toString());
											intent.putExtra("free","1");
											// 跳转 套餐卡或者团购
											if(list.get(position).containsKey("type")){
												if(list.get(position).get("type").toString().equals("1")){
													// 团购
													intent.setClass(FreeCouponActivity.this,TuanGoodDetailActivity.class);
													startActivity(intent);
												}else if(list.get(position).get("type").toString().equals("4")){
													// 套餐卡
													intent.setClass(FreeCouponActivity.this,ServiceDetailActivity.class);
													startActivity(intent);
												}else {
													Toast.makeText(FreeCouponActivity.this,
															"未知类型type=" + list.get(position).get("type").toString(),
															Toast.LENGTH_SHORT).show();
												}
											}else{
												Toast.makeText(FreeCouponActivity.this,
														"缺少参数type", Toast.LENGTH_SHORT).show();
											}
										}
									});
								}
								return view;
							}
						};
						gridView.setAdapter(adapter);
					}
					// The same gridView receives this second adapter, so when a reply has both
					// free_list and cnxh, the grid ends up showing the cnxh items.
					if(data.containsKey("cnxh")){
						final List<Map<String,String>> cnxhList =JsonUtil.
								GetMapList(data.get("cnxh").toString());
						// Here SimpleAdapter binds goods_name and num into the cell text views
						// itself, and getView then overwrites the sold count with the "已售" prefix.
						SimpleAdapter adapter = new SimpleAdapter(FreeCouponActivity.this, cnxhList,
								R.layout.layout_free_item, new String[] {"goods_name","num"},
								new int[] {R.id.free_txtGoodName,R.id.free_txtSaled}){
							@Override
							public View getView(final int position, View convertView, ViewGroup parent) {
								view=super.getView(position, convertView, parent);
								imgGood=(ImageView)view.findViewById(R.id.free_imgGood);
								if(cnxhList.get(position).containsKey("goods_thumb")){
									Picasso.get()
											.load(ImageUtil.initUrl(cnxhList.get(position).get("goods_thumb").toString())).fit().centerCrop()
											.config(Bitmap.Config.RGB_565)
											.placeholder(R.drawable.default_150)
											.into(imgGood);
								}
								txtPrice =(TextView)view.findViewById(R.id.free_txtPrice);
								txtSaled=(TextView)view.findViewById(R.id.free_txtSaled);
								if(cnxhList.get(position).containsKey("shop_price")){
									txtPrice.setText("¥"+ cnxhList.get(position).get("shop_price").toString());
								}
								// 群猜你喜欢 团购有group_buying
								if(cnxhList.get(position).containsKey("group_buying")){
									// Set after shop_price, so when both keys exist the
									// group-buying price is the one shown.
									txtPrice.setText("¥"+ cnxhList.get(position).get("group_buying").toString());
								}
								if(cnxhList.get(position).containsKey("num")){
									txtSaled.setText("已售"+ cnxhList.get(position).get("num").toString());
								}
								if(cnxhList.get(position).containsKey("goods_id")){
									// The whole cell is clickable, and unlike the free list it
									// sends no "free" extra.
									view.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Intent intent =new Intent();
											intent.putExtra("goods_id",cnxhList.get(position).get("goods_id").toString());
											if(cnxhList.get(position).containsKey("type")){
												if(cnxhList.get(position).get("type").equals("1")){
													// 团购
													intent.setClass(FreeCouponActivity.this, TuanGoodDetailActivity.class);
													startActivity(intent);
												}else if(cnxhList.get(position).get("type").equals("4")){
													// 套餐卡
													intent.setClass(FreeCouponActivity.this, ServiceDetailActivity.class);
													startActivity(intent);
												}else {
													Toast.makeText(FreeCouponActivity.this,
															"未知类型type=" + cnxhList.get(position).get("type").toString(),
															Toast.LENGTH_SHORT).show();
												}
											}else{
												Toast.makeText(FreeCouponActivity.this,
														"缺少参数type", Toast.LENGTH_SHORT).show();
											}
										}
									});
								}
								return  view;
							}
						};
						gridView.setAdapter(adapter);
					}
					break;
				case 2:
					// msg.obj is shown as text in a short toast.
					Toast.makeText(FreeCouponActivity.this,
							msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	private void loadData() {
		// The current Global.token is read at call time, so every reload uses whatever token is
		// stored then.
		String data = "type=userfree&token=" + Global.token;
		post(data, handler);
	}
}
