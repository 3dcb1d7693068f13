/*
 * Unlike the other screens here, extends plain Activity and sets its success layout after
 * super.onCreate.
 */
package com.valtavex.user;

import android.app.Activity;
import android.os.Bundle;

public class TuanSuccessActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(R.layout.activity_tuan_success);
	}
}
