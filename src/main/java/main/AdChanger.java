/*
 * Banner strip that swaps between an ad view and a tappable upgrade image stacked in one frame.
 * start() runs a background thread that, about once a second, posts a visibility switch to the UI
 * thread and then raises a shared counter. stop() sets the counter to -1, so the thread ends after
 * its next tick.
 */
package main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.telrivo.p103_2.R;

public class AdChanger extends FrameLayout {
	private final long COUNTER_STOP;
	private final int COUNTER_PRO;
	private final int COUNTER_ADMOB;
	
	private final int SLEEP_TIMER;
	private final int CYCLE_SIZE;
	
	private Context context;
	private AdView adView;
	private ImageView proView;
	/**
	 * Shared by the timer thread, start() and stop(); once stop() sets it to -1, start() launches
	 * no new thread.
	 */
	private Long counter;
	
	public int width;
	public int height;
	
	public AdChanger(Context context) {
		this(context, null);
	}

	public AdChanger(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		COUNTER_STOP = -1;
		COUNTER_PRO = 0;
		COUNTER_ADMOB = 10;
		
		SLEEP_TIMER = 1000;
		CYCLE_SIZE = 30;
		
		counter = 0l;
		this.context = context;
		
		/*-----adView configurations-------*/
		adView = new AdView(context);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.BANNER);
        adView.setVisibility(GONE);
        addView(adView);
        
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(adL);
        
        float density = context.getResources().getDisplayMetrics().density;
        // The banner size is in dp, so multiplying by density gives pixels: 320x50 dp at density
        // 2.0 gives 640x100. MainActivity uses these values to place and rotate the strip.
        width = (int) (adView.getAdSize().getWidth() * density);
        height = (int) (adView.getAdSize().getHeight() * density);
        
        /*-----proView configurations-------*/
        proView = new ImageView(context);
        proView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
        proView.setImageResource(R.drawable.get_pro);
        proView.setOnClickListener(onGetProListener);
        addView(proView);
	}
	
	/**
	 * Exceptions from the sleep or the tick are swallowed. Because the stop check follows the
	 * tick, one last tick runs with counter -1, which matches no case.
	 */
	private Runnable task =  new Runnable() {
		public void run() {
			while (true) {
				try {
	                Thread.sleep(SLEEP_TIMER);
					onTimer();
				} catch (Exception e) {}
				
				synchronized (counter) {
					if (COUNTER_STOP == counter) {
						break;
					}
					counter ++;
				}
			}
		}
	};
	
	public void start() {
		if (0l == counter) {
			new Thread(task).start();
		}
	}
	
	public void stop() {
		synchronized (counter) {
			counter = COUNTER_STOP;
		}
	}

	private void onTimer() {
		// Counter 0 to 9 leaves the image shown, 10 to 29 shows the ad, and 30 starts over. Each
		// 30-second cycle therefore gives about 10 seconds of image and 20 of ad.
		final int type = (int)(counter % CYCLE_SIZE);
		change(type);
	}

	private void change(final int type) {
		// Views may only be changed on the UI thread, so the switch is posted there from the timer
		// thread.
		post(new Runnable() {
			public void run() {
				switch(type) {
				case 0:		// COUNTER_PRO
					proView.setVisibility(VISIBLE);
					adView.setVisibility(GONE);
					break;
				case 10:	// COUNTER_ADMOB
					proView.setVisibility(GONE);
					adView.setVisibility(VISIBLE);
					break;
				}
			}
		});
	}
	
	public static void linkToPro(Context context) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		// The new-task flag lets this start from a non-activity context, such as the application
		// context that the purchase button in MainActivity passes.
		it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.setData(Uri.parse("market://details?id=com.example.calendarpro"));
		context.startActivity(it);
	}
	
	private AdListener adL = new AdListener() {
		public void onAdFailedToLoad(int errorCode) {
			Log.d("aaa", String.format("ad failed to load, code:%d", errorCode));
		}
	};
	
	private OnClickListener onGetProListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			linkToPro(context);
		}
		
	};
}
