/*
 * Displays the my-order layout, setting it before BaseActivity's onCreate runs, and does nothing
 * more.
 */
package com.valtavex.user;

import android.os.Bundle;

public class MyOrderActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.activity_my_order);
		super.onCreate(savedInstanceState);
		
		
	}
}
