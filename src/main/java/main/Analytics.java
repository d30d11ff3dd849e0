/*
 * Sends event hits to Google Analytics through one tracker shared by all callers, created on the
 * first sendEvent with a fixed screen name; every hit carries the same label.
 */
package main;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Analytics {
	private static final String TRACKER_ID = "UA-00000000-0";
	
	private static Tracker tracker;
	public static void sendEvent(Context context, String category, String action) {
		// Because creation is lazy, the context only matters on the first call.
		if (null == tracker) {
			tracker = GoogleAnalytics.getInstance(context).newTracker(TRACKER_ID);
			tracker.setScreenName("3D Calendar");
		}
		tracker.send(new HitBuilders.EventBuilder()
	    	.setCategory(category)
	    	.setAction(action)
	    	.setLabel("label 1")
	    	.build());
	}
	
	public static void sendLicenseEvent(Context context, String action) {
		sendEvent(context, "license", action);		
	}
}
