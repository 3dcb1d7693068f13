/*
 * Loads an order's audit codes from the server and lists one row per code, each with a QR image,
 * the service name and the code text. onCreate reads order_id from the intent, empties the
 * container and calls loadAuditCodes, which passes handler to post. handler treats what 1 as a
 * JSON list to turn into rows and what 2 as text to show in a toast.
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

import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

public class OrderAuditActivity extends BaseActivity {
	
	private LinearLayout contentLayout;
	
	/**
	 * The order whose audit codes are shown, from the intent's "order_id".
	 */
	private String orderId = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.activity_order_audit);
		super.onCreate(savedInstanceState);
		contentLayout = (LinearLayout)findViewById(R.id.serviceOrderAudit_llContent);
		// Clears the container so it holds only the rows that handleMessage adds.
		contentLayout.removeAllViews();
		// getStringExtra returns null when the extra is absent, which replaces the empty default.
		orderId = getIntent().getStringExtra("order_id");
		
		loadAuditCodes();
	}
	
	/**
	 * Created along with the activity, so it is bound to the main thread's looper and
	 * handleMessage runs there. hideProgress runs first in every case.
	 */
	Handler handler = new Handler() {
		
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			OrderAuditActivity.super.hideProgress();
			
			switch (msg.what) {

			case 1:
				// An empty list adds no rows and, unlike the group-order list, shows no message.
				List<Map<String, Object>> goodsList = JsonUtil
						.GetMapList(msg.obj.toString());
				Map<String, Object> goods = null;
				for (int i = 0; i < goodsList.size(); i++) {
					goods = goodsList.get(i);

					// Inflated without a parent, so the row's root layout_ attributes are not
					// applied and the row takes the container's default params when added.
					View auditCodeView = View
							.inflate(OrderAuditActivity.this,R.layout.layout_service_order_audit_item, null);
					
					ImageView imgQrCode = (ImageView)auditCodeView.findViewById(R.id.serviceOrderAudit_imgQrCode);
					TextView tvAuditCode = (TextView)auditCodeView.findViewById(R.id.serviceOrderAudit_tvAuditCode);
					TextView tvGoodName = (TextView)auditCodeView.findViewById(R.id.serviceOrderAudit_tvGoodName);
					
					if (goods.containsKey("code"))
					{
						// "code" is loaded as a complete URL. Unlike the image keys in the tuan
						// screens, it is not passed through ImageUtil.initUrl.
						Picasso.get().load(goods.get("code").toString())
						.placeholder(R.drawable.order_audit_qrcode).resize(220,220).into(imgQrCode);
					}
					
					if (goods.containsKey("sever_name"))
					{
						tvGoodName.setText(goods.get("sever_name").toString());
					}
				
					if (goods.containsKey("nuclearsinglesn"))
					{
						tvAuditCode.setText(goods.get("nuclearsinglesn").toString());
					}
					
					contentLayout.addView(auditCodeView);
				}

				break;
			case 2:
				Toast.makeText(OrderAuditActivity.this,msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			}

		}
	};
	
	private void loadAuditCodes() {
		super.post("token="+Global.token+"&order_id="+orderId+"&type=severorderewm",handler);
	}
}
