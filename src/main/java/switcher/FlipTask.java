package switcher;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import calendar.BaseCalendarView;
import calendar.DrawKit;

/**
 * Runs a flip animation off the UI thread and then reports completion on the main thread.
 */
public class FlipTask implements Runnable {

	private BaseCalendarView bcv;
	private DrawKit dk;
	private SurfaceHolder holder;
	private long fromIndex, toIndex;
	private FlipListener listener;

	public FlipTask(BaseCalendarView bcv, SurfaceHolder holder, DrawKit dk,
			long fromIndex, long toIndex, FlipListener l) {
		this.bcv = bcv;
		this.holder = holder;
		this.dk = dk;
		this.fromIndex = fromIndex;
		this.toIndex = toIndex;
		this.listener = l;
	}

	@Override
	public void run() {
		bcv.flip(holder, dk, fromIndex, toIndex);
		Looper.prepare();
		Handler h = new Handler(Looper.getMainLooper());
		// Posting to the main looper makes the listener run on the UI thread.
		h.post(postTask);
		// Nothing is posted to this thread's own looper: it is quit first, so loop() returns at
		// once and the thread ends.
		Looper.myLooper().quit();
		Looper.loop();
	}
	
	private Runnable postTask = new Runnable() {
		
		@Override
		public void run() {
			if (listener!=null)
				listener.onComplete();
		}
	};

	public interface FlipListener {
		void onComplete();
	}
}
