/*
 * Shows a service code passed in as a JSON string in the "data" extra, filling a name, a number
 * and a code image.
 */
package com.valtavex.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valtavex.user.util.ImageUtil;
import com.valtavex.user.util.JsonUtil;
import com.squareup.picasso.Picasso;

import java.util.Map;

/**
 * 服务码
 *
 */

public class ServiceCodeActivity extends BaseActivity {

	private TextView tvName, tvCode;
	private ImageView imgCode;

	private void initView() {
		tvName = (TextView) findViewById(R.id.serviceCode_tvName);
		tvCode = (TextView) findViewById(R.id.serviceCode_tvCode);
		imgCode = (ImageView) findViewById(R.id.serviceCode_imgCode);
	}

	/**
	 * Each key is optional; a missing one leaves its view as the layout defines it, and "code" is
	 * an image path loaded into imgCode through ImageUtil.initUrl.
	 */
	private void loadData(String data) {
		Map<String, Object> map = JsonUtil.Json2Map(data);
		if (map.containsKey("name")) {
			tvName.setText(map.get("name").toString());
		}

		if (map.containsKey("num")) {
			tvCode.setText(map.get("num").toString());
		}

		if (map.containsKey("code")) {
			Picasso.get()
					.load(ImageUtil.initUrl(map.get("code").toString())).fit()
					.centerCrop()
					.config(Bitmap.Config.RGB_565)
					.placeholder(R.drawable.default_150)
					.into(imgCode);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_service_code);
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (!intent.hasExtra("data")) {
			Toast.makeText(this, "参数不全", Toast.LENGTH_SHORT).show();
		}
		initView();
		// initView runs first so that every target view exists before the payload is parsed.
		loadData(intent.getStringExtra("data"));
	}

}
