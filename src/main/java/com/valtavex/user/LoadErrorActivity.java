/*
 * Displays the load-error layout. All other setup comes from BaseActivity's onCreate, which runs
 * after the layout is set.
 */
package com.valtavex.user;

import android.os.Bundle;
import android.widget.TextView;

public class LoadErrorActivity extends BaseActivity {
	
	private TextView errorText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setContentView(R.layout.activity_load_error);
		super.onCreate(savedInstanceState);
		
		
	}
}
