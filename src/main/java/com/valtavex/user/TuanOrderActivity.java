/*
 * Shows one group-buy order in full: a head section with state and consignee, product and shop
 * details from the activity layout, and a money section with totals and times. onCreate inflates
 * the head and money layouts into the content container, caches the views it finds in fields, then
 * requests the detail by the intent's order_id. The handler passed with that request fills each
 * field only when its key is present in the returned JSON object, so an absent key leaves the
 * layout's text. For what 2 it shows the message as a toast instead.
 */
package com.valtavex.user;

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

import java.util.Map;

public class TuanOrderActivity extends BaseActivity {
	
	/**
	 * Consignee, mobile, address and order state belong to the inflated head section. Total,
	 * freight, paid, pay order number and add time belong to the inflated money section. The rest
	 * come from the activity layout.
	 */
	private TextView payedMoneyText;
	private TextView payOrderNoText;
	private TextView shippingTimeText;
	
	private TextView addTimeText;
	private TextView shopNameText;
	private TextView orderNumText;
	private TextView goodsNameText;
	private TextView propertyText;
	private TextView goodsCountText;
	private TextView priceText;
	private TextView marketPriceText;
	private TextView stateText;
	private ImageView goodsImage;
	private ImageView shopLogoImage;
	private ImageView stateImage;
	
	private TextView orderStateText;
	private TextView consigneeText;
	private TextView mobileText;
	private TextView addressText;
	private TextView totalMoneyText;
	private TextView freightMoneyText;
	private TextView bonusText;
	private TextView integralMoneyText;
	
	/**
	 * Replaced in onCreate by the intent's order_id extra, which TuanOrderListActivity sets from
	 * the tapped row.
	 */
	private String orderId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// As in the other BaseActivity screens here, the layout is set before super.onCreate runs.
		super.setContentView(R.layout.activity_tuan_order);
		super.onCreate(savedInstanceState);
		
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.tuanOrder_llContent);
		//头
		View headView = View.inflate(this,R.layout.layout_order_detail_head, null);
		// Index 0 puts the head section above everything the container already holds.
		contentLayout.addView(headView, 0);
		orderStateText = (TextView)headView.findViewById(R.id.orderDetail_txtOrderState);
		consigneeText = (TextView)headView.findViewById(R.id.orderDetail_txtUserName);
		mobileText = (TextView)headView.findViewById(R.id.orderDetail_txtMobile);
		addressText = (TextView)headView.findViewById(R.id.orderDetail_txtAddress);
				
		//尾
		View moneyView = View.inflate(this,R.layout.layout_order_detail_money, null);
		totalMoneyText = (TextView)moneyView.findViewById(R.id.orderDetail_txtTotalMoney);
		freightMoneyText = (TextView)moneyView.findViewById(R.id.orderDetail_txtFreightMoney);
		payedMoneyText = (TextView)moneyView.findViewById(R.id.orderDetail_txtPayedMoney);
		payOrderNoText = (TextView)moneyView.findViewById(R.id.orderDetail_txtPayOrderNo);
		addTimeText = (TextView)moneyView.findViewById(R.id.orderDetail_txtAddTime);
		// Added without an index, so the money section goes after the existing children, at the
		// bottom of the container.
		contentLayout.addView(moneyView);
		
		//商品信息
		propertyText = (TextView)findViewById(R.id.tuanOrder_txtProperty);
		priceText = (TextView)findViewById(R.id.tuanOrder_txtPrice);
		marketPriceText = (TextView)findViewById(R.id.tuanOrder_txtMarketPrice);
		orderNumText = (TextView)findViewById(R.id.tuanOrder_txtOrderNum);
		stateText = (TextView)findViewById(R.id.tuanOrder_tvState);
		stateImage = (ImageView)findViewById(R.id.tuanOrder_imgState);
		goodsNameText = (TextView)findViewById(R.id.tuanOrder_txtGoodsName);
		goodsImage = (ImageView)findViewById(R.id.tuanOrder_imgGoods);
		goodsCountText = (TextView)findViewById(R.id.tuanOrder_txtGoodsCount);
		shopNameText = (TextView)findViewById(R.id.tuanOrder_txtShopName);
		shopLogoImage = (ImageView)findViewById(R.id.tuanOrder_imgShopLogo);
		shippingTimeText = (TextView)findViewById(R.id.tuanOrder_txtShippingTime);
		bonusText = (TextView)findViewById(R.id.tuanOrder_txtBonus);
		integralMoneyText = (TextView)findViewById(R.id.tuanOrder_txtIntegralMoney);
		// A missing extra yields null here, and that null then appears in the request text as
		// "null".
		orderId = getIntent().getStringExtra("order_id");
		
		loadOrderDetail();
	}
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs on that thread and may
	 * update the cached views directly.
	 */
	Handler handler = new Handler()
	{
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			TuanOrderActivity.super.hideProgress();
			
			switch(msg.what)
			{

			case 1:
				// Parses a single JSON object, unlike the list that TuanOrderListActivity parses.
				// Each key below is read only when it is present.
				Map<String,Object> order = JsonUtil.Json2Map(msg.obj.toString());
				
				if (order.containsKey("order_id")){}
				if (order.containsKey("goods_img"))
				{
					// goods_img and shop_logo pass through ImageUtil.initUrl before loading.
					Picasso.get()
					.load(ImageUtil.initUrl(order.get("goods_img").toString()))
					.placeholder(R.drawable.default_150).resize(90,90).into(goodsImage);
				}
				if (order.containsKey("goods_name"))
				{
					goodsNameText.setText(order.get("goods_name").toString());
				}
				if (order.containsKey("goods_attr"))
				{
					propertyText.setText(order.get("goods_attr").toString());
				}
				if (order.containsKey("goods_price"))
				{
					priceText.setText(order.get("goods_price").toString());
				}
				if (order.containsKey("shop_price"))
				{
					marketPriceText.setText(order.get("shop_price").toString());
				}
				// goods_count is checked further down and writes the same view, so when both keys
				// are present goods_count wins.
				if (order.containsKey("goods_number"))
				{
					goodsCountText.setText(order.get("goods_number").toString());
				}
				
				if (order.containsKey("goods_amount"))
				{
					totalMoneyText.setText(order.get("goods_amount").toString());
				}
				if (order.containsKey("shipping_fee"))
				{
					freightMoneyText.setText(order.get("shipping_fee").toString());
				}
				// order_amount also writes totalMoneyText. Because it is checked after
				// goods_amount, it replaces that value when both keys are present.
				if (order.containsKey("order_amount"))
				{
					totalMoneyText.setText(order.get("order_amount").toString());
				}
				
				// Times are shown exactly as the server string, with no date formatting here.
				if (order.containsKey("add_time"))
				{
					addTimeText.setText(order.get("add_time").toString());
				}
				if (order.containsKey("shipping_time"))
				{
					shippingTimeText.setText(order.get("shipping_time").toString());
				}
				
				if (order.containsKey("goods_id")){}
				if (order.containsKey("goods_count"))
				{
					goodsCountText.setText(order.get("goods_count").toString());
				}
				
				if (order.containsKey("bonus"))
				{
					bonusText.setText(order.get("bonus").toString());
				}
				if (order.containsKey("integral_money"))
				{
					integralMoneyText.setText(order.get("integral_money").toString());
				}
				
				if (order.containsKey("consignee"))
				{
					consigneeText.setText(order.get("consignee").toString());
				}
				if (order.containsKey("mobile"))
				{
					mobileText.setText(order.get("mobile").toString());
				}
				if (order.containsKey("address"))
				{
					addressText.setText(order.get("address").toString());
				}
				
				if (order.containsKey("order_sn"))
				{
					orderNumText.setText(order.get("order_sn").toString());
				}
				
				if (order.containsKey("shop_name"))
				{
					shopNameText.setText(order.get("shop_name").toString());
				}
				// The logo is scaled to 21 by 21 pixels, the same size used for the shop logo in
				// the order list rows.
				if (order.containsKey("shop_logo"))
				{
					Picasso.get()
					.load(ImageUtil.initUrl(order.get("shop_logo").toString()))
					.placeholder(R.drawable.default_150).resize(21,21).into(shopLogoImage);
				}
				
				// ordergroustatus goes to the head section's state text, not to stateText in the
				// product area.
				if (order.containsKey("ordergroustatus"))
				{
					orderStateText.setText(order.get("ordergroustatus").toString());
				}
				
				if (order.containsKey("pinyou")){}
				
					break;
			case 2:
				// A duration of 0 is the value of Toast.LENGTH_SHORT.
				Toast.makeText(TuanOrderActivity.this, msg.obj.toString(), 0).show();
				break;
			}
		}
		
	};
	
	/**
	 * Builds the form body from the session token, the grouporderdetail type and orderId, and
	 * hands over handler so post can report back to it.
	 */
	private void loadOrderDetail() {
		super.post("token="+Global.token+"&type=grouporderdetail&order_id="+orderId,handler);
	}
}
