/*
 * Checks a fixed list of five location, storage and calendar permissions against a
 * FragmentActivity and requests any that are missing. A single lazily created instance holds the
 * list, and both static methods create it on first use and walk it in the same order. ask sends
 * one request holding only the ungranted permissions under PERMISSION_REQUEST_CODE, so the
 * activity's result callback must match that code.
 */
package main;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

public class PermissionManager {
	public static final int PERMISSION_REQUEST_CODE = 100;
	private static PermissionManager _PermissionManager;

	private String[] permissions = {
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.READ_EXTERNAL_STORAGE,
	 	Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.READ_CALENDAR,
		Manifest.permission.WRITE_CALENDAR
	};

	private static void checkInstance() {
		if (_PermissionManager == null) {
			_PermissionManager = new PermissionManager();
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	public static void ask(FragmentActivity act) {
		checkInstance();
		ArrayList<String> notAuthorized = new ArrayList<String>();
		for (String p : _PermissionManager.permissions) {
			if (act.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
				notAuthorized.add(p);
			}
		}

		// When every permission is already granted, nothing is requested, so this call leads to no
		// dialog and no result callback.
		if (notAuthorized.size() > 0) {
			String[] pp = new String[notAuthorized.size()];
			notAuthorized.toArray(pp);
			act.requestPermissions(pp, PERMISSION_REQUEST_CODE);
		}
	}

	/**
	 *
	 * @param act
	 * @return Always true before Android 6.0
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static boolean isAuthorized(FragmentActivity act) {
		boolean ret = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkInstance();
			for (String p : _PermissionManager.permissions) {
				if (act.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
					// The first missing permission settles the answer, so the rest of the list is
					// not checked.
					ret = false;
					break;
				}
			}
		}

		return ret;
	}
}
