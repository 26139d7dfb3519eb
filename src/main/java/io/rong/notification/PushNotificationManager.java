/*
 * Keeps the application context in a static field once init is called.
 */
package io.rong.notification;

import android.content.Context;

public class PushNotificationManager {

	private static Context mContext;

	public static void init(Context context) {
		mContext = context.getApplicationContext();
	}
}
