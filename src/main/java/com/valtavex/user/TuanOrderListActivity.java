/*
 * Fetches the first page of group-buy orders and adds one inflated row per order to the container.
 * onCreate empties the container and posts the request with handler. On what 1, each order in the
 * JSON list becomes a row showing shop, product, price and state, and tapping a row opens
 * TuanOrderActivity with that order's order_id. An empty list shows a toast instead. On what 2,
 * the text in msg.obj is shown as a toast.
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

import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class TuanOrderListActivity extends BaseActivity {
	
	LinearLayout listLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.activity_tuan_order_list);
		super.onCreate(savedInstanceState);
		listLayout = (LinearLayout)this.findViewById(R.id.tuanOrderList_llContent);
		// Starts the container empty so it holds only the loaded rows.
		listLayout.removeAllViews();
		
		loadOrderList();
	}
	
	/**
	 * Created as a field, so it is bound to the main thread's looper like the handlers of the
	 * other order screens.
	 */
	Handler handler = new Handler() {
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			TuanOrderListActivity.super.hideProgress();
			
			switch (msg.what)
			{
				case 1:
					List<Map<String,Object>> orders = JsonUtil.GetMapList(msg.obj.toString());
					// Zero orders take the else branch, which shows a fixed toast instead of
					// adding rows.
					if (orders.size() > 0)
					{
						for (Map<String,Object> order : orders)
						{
							View orderItemView = View.inflate(TuanOrderListActivity.this,
									R.layout.activity_tuan_order_list_item,null);
							
							ImageView imgShopLogo = (ImageView)orderItemView.findViewById(R.id.tuanOrderListItem_imgShopLogo);
							TextView txtShopName = (TextView)orderItemView.findViewById(R.id.tuanOrderListItem_txtShopName);
							ImageView imgGood = (ImageView)orderItemView.findViewById(R.id.tuanOrderListItem_imgGood);
							TextView txtGoodName = (TextView)orderItemView.findViewById(R.id.tuanOrderListItem_txtGoodName);
							TextView tvState = (TextView)orderItemView.findViewById(R.id.tuanOrderListItem_tvState);
							TextView txtPrice = (TextView)orderItemView.findViewById(R.id.tuanOrderListItem_txtPrice);
							TextView txtFreight = (TextView)orderItemView.findViewById(R.id.tuanOrderListItem_txtFreight);
							
							if (order.containsKey("goods_name"))
							{
								txtGoodName.setText(order.get("goods_name").toString());
							}
							// Rows without order_id get no click listener here.
							if (order.containsKey("order_id"))
							{
								// Copied into a final local so the anonymous listener captures
								// this row's id rather than a value from a later iteration.
								final String orderId = order.get("order_id").toString();
								orderItemView.setOnClickListener(new View.OnClickListener(){

									@Override
									public void onClick(View v) {
										Intent i = new Intent();
										// TuanOrderActivity reads this order_id extra to build its
										// grouporderdetail request.
										i.setClass(TuanOrderListActivity.this, TuanOrderActivity.class).putExtra("order_id", orderId);
										startActivity(i);
									}
									
								});
							}
							if (order.containsKey("goods_price"))
							{
								txtPrice.setText(order.get("goods_price").toString());
							}
							if (order.containsKey("goods_img"))
							{
								// Image keys are paths passed through ImageUtil.initUrl.
								Picasso.get()
								.load(ImageUtil.initUrl(order.get("goods_img").toString()))
								.placeholder(R.drawable.default_150).resize(90,90).into(imgGood);
							}
							if (order.containsKey("ordergroustatus"))
							{
								tvState.setText(order.get("ordergroustatus").toString());
							}
							if (order.containsKey("shop_name"))
							{
								txtShopName.setText(order.get("shop_name").toString());
							}
							if (order.containsKey("shop_logo"))
							{
								Picasso.get()
								.load(ImageUtil.initUrl(order.get("shop_logo").toString()))
								.placeholder(R.drawable.default_150).resize(21,21).into(imgShopLogo);
							}
							if (order.containsKey("ru_id")){}
							
							// Rows are appended in the order the server returned them.
							listLayout.addView(orderItemView);
						}	
					}else{
						Toast.makeText(TuanOrderListActivity.this, "暂无相关数据!",Toast.LENGTH_SHORT).show();
					}
					break;
					
				case 2:
					Toast.makeText(TuanOrderListActivity.this,msg.obj.toString(), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
	
	private void loadOrderList() {
		// Only page 1 is requested, and no other page is loaded by this activity.
		super.post("token="+Global.token+"&type=grouporderlist&page=1",handler);	
	}
}
