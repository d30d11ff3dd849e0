package main;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import java.util.ArrayList;

/**
 * Static registry of open dialogs so they can all be closed at once.
 */
public class DialogManager {

	private static ArrayList<Object> dialogs;
	
	public static void add(Object dlg) {
		if (null == dialogs) { dialogs = new ArrayList<Object>(); }
		dialogs.add(dlg);
	}

	public static AlertDialog addAlertDialog(AlertDialog.Builder builder) {
		if (null == dialogs) { dialogs = new ArrayList<Object>(); }
		AlertDialog dlg = builder.create();
		dialogs.add(dlg);
		return dlg;
	}
	
	/**
	 * Does nothing if nothing was ever added; entries are not removed, so a dialog stays listed
	 * after dismissal.
	 */
	public static void dismissAll() {
		if (null == dialogs) { return; }
		// Entries of any other type are skipped.
		for (Object dlg : dialogs) {			
			if (dlg instanceof AlertDialog) {
				Log.d("aaa", "AlertDialog");
				((AlertDialog)dlg).dismiss();
			}
			else if (dlg instanceof android.support.v4.app.DialogFragment) {
				Log.d("aaa", "android.support.v4.app.DialogFragment");
				((DialogFragment)dlg).dismiss();
			}
			else if (dlg instanceof android.app.DialogFragment) {	
				Log.d("aaa", "android.app.DialogFragment");
				((android.app.DialogFragment)dlg).dismiss();
			}
		}
	}
}
