package switcher;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/**
 * Holds one shared progress spinner, 100x100 and centred, reused across show() calls on one screen
 * until hide() removes it.
 */
public class InProgress {

	private static ProgressBar progressView;

	public static void show(Context context, final ViewGroup parent) {
		// A spinner made for another screen, a destroyed one after a rotation, is not reused.
		if (progressView == null || progressView.getContext() != context) {
			progressView = new ProgressBar(context);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(100, 100);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			progressView.setLayoutParams(lp);
		}
		// Skips adding when the spinner already has a parent, which would otherwise throw.
		if (isReady())
			parent.addView(progressView);
	}

	public static void hide(final ViewGroup parent) {
		// Removal is posted so hide() can be called from a worker thread.
		parent.post(new Runnable() {

			@Override
			public void run() {
				parent.removeView(progressView);
				// Let go of the spinner and its screen; the next show() makes a new one.
				progressView = null;
			}
		});
	}

	/**
	 * Throws if called before show() or after hide() has removed the spinner.
	 */
	public static boolean isReady() {
		return progressView.getParent() == null;
	}

}
