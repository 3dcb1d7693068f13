/*
 * Shows the goods detail layout and adds no behavior beyond BaseActivity's onCreate.
 */
package com.valtavex.user;

import android.os.Bundle;

public class GoodsDetailActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.activity_goods_detail);
		super.onCreate(savedInstanceState);
	}
}
