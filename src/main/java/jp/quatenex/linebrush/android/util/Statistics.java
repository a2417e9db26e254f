/*
 * Sends one analytics event made of category, action and label through the EasyTracker of the
 * given context, with no value attached. While DEBUG is true, it also logs the three strings at
 * error level.
 */
package jp.quatenex.linebrush.android.util;

import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class Statistics {
	private static boolean DEBUG = true;
	private static String TAG = "Statistics";
	
	public static void sendEvent(Context context, String category, String action, String label) {
		if(DEBUG) Log.e(TAG, String.format("%s -> %s -> %s", category, action, label));
		
		EasyTracker.getInstance(context).send(MapBuilder
		    .createEvent(category, action, label, null)
		    .build()
		);
	}
	
}
