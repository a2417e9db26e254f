/*
 * Stand-in for Google Analytics v3's EasyTracker, which no registry serves. It sends nothing
 * anywhere: every hit it is given is kept in sent, in order, where a run can read it.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EasyTracker {
	private static EasyTracker sInstance;

	public final List<Map<String, String>> sent = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) sInstance = new EasyTracker();
		return sInstance;
	}

	public void send(Map<String, String> params) {
		sent.add(params);
	}
}
