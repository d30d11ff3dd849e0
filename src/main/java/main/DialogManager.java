package main;

import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Static registry of open dialogs so they can all be closed at once. It holds them weakly, so a
 * dialog nobody else keeps, and its activity, can be freed.
 */
public class DialogManager {

	private static ArrayList<WeakReference<Object>> dialogs;
	
	public static void add(Object dlg) {
		if (null == dialogs) { dialogs = new ArrayList<WeakReference<Object>>(); }
		// Entries whose dialog was freed are dropped, so the list does not grow without bound.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (null == dialogs.get(i).get()) dialogs.remove(i);
		}
		dialogs.add(new WeakReference<Object>(dlg));
	}

	public static AlertDialog addAlertDialog(AlertDialog.Builder builder) {
		AlertDialog dlg = builder.create();
		add(dlg);
		return dlg;
	}
	
	/**
	 * Does nothing if nothing was ever added; entries are not removed, so a dialog stays listed
	 * after dismissal while something else keeps it.
	 */
	public static void dismissAll() {
		if (null == dialogs) { return; }
		// Entries of any other type are skipped.
		for (WeakReference<Object> ref : dialogs) {
			Object dlg = ref.get();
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
