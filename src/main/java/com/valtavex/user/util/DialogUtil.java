/*
 * Shows the server-side error dialog, centered and 30dp narrower than the display. It posts to the
 * main looper, so any thread may call it. It does nothing for a null context or for an activity
 * whose simple class name is InitActivity.
 */
package com.valtavex.user.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;

import com.valtavex.user.dialog.ServiceSideErrorDialog;

public class DialogUtil {

	public static void showErrorDialog(final Context context) {
		if (context == null) {
			return;
		}
		// Matched by simple name only, so a class named InitActivity in any package is skipped.
		if (context.getClass().getSimpleName().equals("InitActivity")) {
			return;
		}

		// Shown on the main thread, from whichever thread this is called.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ServiceSideErrorDialog cancelDialog = new ServiceSideErrorDialog(context);
				cancelDialog.getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				android.view.Display display = cancelDialog.getWindow().getWindowManager().getDefaultDisplay();
				WindowManager.LayoutParams attributes = cancelDialog.getWindow().getAttributes();
				// The display width minus the dp2px value for 30, leaving a margin on the sides.
				attributes.width = (int) (display.getWidth() - UnitUtil.dp2px(context, 30));
				cancelDialog.getWindow().setAttributes(attributes);
				cancelDialog.show();
			}
		});
	}
}
