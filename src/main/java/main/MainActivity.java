/*
 * Main screen: after setting up a fullscreen window and a license check, it either shows a
 * permission request screen or, once permission is held, builds the calendar UI through init(). On
 * resume it binds to and starts the background service; on pause it unbinds. The view switcher
 * loads or saves its state in preferences at those points, and all of this is skipped while
 * permission is missing. The license listener either replaces the content with a failure screen or
 * sets the title bar text. In landscape with ads, a layout listener turns the ad strip upright
 * along the left edge.
 */
package main;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import calendar.LunarCalendar;

import checker.MyLicenseChecker;

import com.google.android.gms.ads.AdListener;
import com.telrivo.p103_2.R;

import event.CalendarCenter;

import service.MyService;
import service.ServiceTask;

import switcher.MainViewSwitcher;

import titlebar.TitleBar;

import widget.MyWidgetProvider;

public class MainActivity extends FragmentActivity {

	public static final int RC_OPEN_LOCATION = 1000;
	
	private boolean isAdMoved;
	private Bundle savedState;
	private MyLicenseChecker checker;
	private ServiceHandler serviceHandler;
	private AdChanger adChanger;
	
	private MainViewSwitcher mainViewSwitcher;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before any setContentView call, and both branches
        // below as well as the license listener make such a call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);     

        savedState = savedInstanceState;
        // Created whether or not permission is held, so onDestroy can always call
        // checker.onDestroy().
        checker = new MyLicenseChecker(this, checkerResultListener);
        
        Analytics.sendEvent(this, getClass().getSimpleName(), "onCreate");
        
        // Without permission only the request screen is shown; init() runs later from
        // onRequestPermissionsResult, or from onResume after a grant in the system settings.
        if (PermissionManager.isAuthorized(this)) {
        	init();
        }
        else {
        	setContentView(R.layout.activity_ask_permission);
    		findViewById(R.id.pmButton)
    			.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					PermissionManager.ask(MainActivity.this);
    				}
    			});
        } 
	}
	
	private void init() {
		// Static helpers are set up first because adjustAppearence reads sizes through
		// MyDimension.get, which dereferences the instance that initialize builds.
		initStaticClasses(this);
        MyImageCache.initialize(this);
        
        setContentView(R.layout.activity_main);
        
        // A nonzero status means the license check has already reported; its text is applied again
        // now that the main layout, with its title bar, exists.
        synchronized (checker.status) {
			if (checker.status.intValue() != 0) {
				setTitleBarBoardText(checker.status);
			}
		}
        
        // Only when ads are shown does the container get the listener that turns the ad strip in
        // landscape.
        if (!checker.isAdvanced()) {
        	View containerView = findViewById(R.id.container);
        	if (null != containerView) {
        		containerView.addOnLayoutChangeListener(onLayoutChangeListener);
        	}
        }
		
        mainViewSwitcher = (MainViewSwitcher) findViewById(R.id.mainSwitcher);
        // mainViewSwitcher must be set before this call, since onNewIntent calls init() when it is
        // null. The launching intent is then routed like a later widget or notification intent.
        onNewIntent(getIntent());
        
        // Ads show only outside advanced mode. initAd must run before adjustAppearence and
        // getInfo, which both read adChanger.height.
        initAd(!checker.isAdvanced());
        serviceHandler = new ServiceHandler();        

        adjustAppearence();
        getInfo();
	}
	
	public static void initStaticClasses(Context context) {
		MyDimension.initialize(context);
        CalendarCenter.initialize(context);
        LunarCalendar.initialize(context);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// mainViewSwitcher exists only after init(), which requires permission; after a grant in
		// the system settings while away, an intent from a widget or notification comes first.
		if (PermissionManager.isAuthorized(this) && null != intent) {
			if (null == mainViewSwitcher) init();
			if (intent.hasExtra(MainViewSwitcher.K_EVENT_INFO)) {
				mainViewSwitcher.fromNotification(intent);
			}
			if (intent.hasExtra(MyWidgetProvider.K_DAY_INFO)) {	//from widget
				mainViewSwitcher.fromWidget(intent);
			}
		}
	}
	
	public static void calculateMemory(Context context) {
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo(); 
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
		am.getMemoryInfo(mi); 
	    Log.d("aaa", String.format("available memory:%d MB", mi.availMem / (1024 * 1024)));
	}
	
	private void getInfo() {
		Log.d("aaa", String.format("Build.MANUFACTURER:(%s), Build.MODEL:(%s)",Build.MANUFACTURER, Build.MODEL));
		 
		DisplayMetrics dm = getResources().getDisplayMetrics();		
		Log.d("aaa", String.format("smallest screen width dp : %d", getResources().getConfiguration().smallestScreenWidthDp));
		Log.d("aaa", String.format("density : %f", dm.density));
		Log.d("aaa", String.format("width pixels: %d, height pixels: %d", dm.widthPixels, dm.heightPixels));
		Log.d("aaa", String.format("xdpi : %.4f, ydpi : %.4f", dm.xdpi, dm.ydpi));		

		// Diagonal in inches from pixels and dpi: 1080x1920 at 480 dpi both ways gives sides of
		// 2.25 and 4 inches, so sqrt(21.0625) ≈ 4.59.
		double screenSize = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));
		Log.d("aaa", String.format("screen size:%.4f", screenSize));
		
		int ddpi = dm.densityDpi;
		String s = String.format("density dpi: %d ", ddpi);
		switch (ddpi) {
			case DisplayMetrics.DENSITY_LOW:
				s += "( low )";
				break;
			case DisplayMetrics.DENSITY_MEDIUM:
				s += "( medium )";
				break;
			case DisplayMetrics.DENSITY_HIGH:
				s += "( high )";
				break;
			case DisplayMetrics.DENSITY_XHIGH:
				s += "( x high )";
				break;
			case DisplayMetrics.DENSITY_XXHIGH:
				s += "( xx high )";
				break;
			case DisplayMetrics.DENSITY_XXXHIGH:
				s += "( xxx high )";
				break;
		}
		Log.d("aaa", s);		
		Log.d("aaa", String.format("ad height:%d", adChanger.height));
	}
	
	private void adjustAppearence() {
    	int tbHeight = MyDimension.get(R.dimen.TB_HEIGHT);
		int tbbHeight = MyDimension.get(R.dimen.TBB_HEIGHT);
		int tolerance = MyDimension.get(R.dimen.TB_TOLERANCE);
		
		// Example: with scaled values TBB_HEIGHT 120, TB_HEIGHT 80 and tolerance 10, the title bar
		// spans top 30 to 110 and the switcher starts at 110, so the two meet with no gap.
		setMargin(R.id.titleBar, 0, tbbHeight - tbHeight - tolerance, ViewGroup.LayoutParams.MATCH_PARENT,  tbHeight);
		setMargin(R.id.mainSwitcher, 0, tbbHeight - tolerance, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
    		// In landscape the rotated ad occupies a left strip as wide as its height, so the rest
    		// of the content is shifted right by that much. With ads hidden the height is 0 and
    		// nothing moves.
    		setMargin(R.id.noneADArea, adChanger.height, 0, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	}
	}

	private void setMargin(int id, int left, int top, int w, int h) {
		View view = findViewById(id);
    	
    	ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(w, h);
    	mlp.leftMargin = left;
    	mlp.topMargin = top;
    	
		// These params carry only size and margins, so any RelativeLayout rules set in the XML for
		// that view are dropped.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(mlp);	
		view.setLayoutParams(rlp);
	}
	
	@Override
	public void onResume() {
		if (PermissionManager.isAuthorized(this)) {
			// Permission granted in the system settings while the ask screen was away: init() runs now.
			if (null == mainViewSwitcher) init();
			Intent intent = new Intent(this, MyService.class);
			// Binding lets the activity message the service; starting it as well keeps it running
			// after it is unbound in onPause.
			bindService(intent, serviceHandler, Context.BIND_AUTO_CREATE);
			startService(intent);
			
			// savedState is the bundle from onCreate, reused on every resume.
			mainViewSwitcher.loadState(getPreferences(MODE_PRIVATE), savedState);
		}
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		if (PermissionManager.isAuthorized(this)) {
			// The unregister message is sent while still bound, before unbinding drops the
			// connection.
			serviceHandler.sendMessage(ServiceTask.MSG_UNREGISTER_CLIENT);
	        unbindService(serviceHandler);
	        
	        mainViewSwitcher.saveState(getPreferences(MODE_PRIVATE).edit(), null);
		}
		
		super.onPause();
	}
	
    @Override
	public void onDestroy() {
    	// A grant in the system settings while away leaves init() not run until the next onResume.
    	if (PermissionManager.isAuthorized(this) && null != mainViewSwitcher) {
	    	mainViewSwitcher.onDestroy();
	        MyImageCache.getInstance().destroy();	
    	}
		
        super.onDestroy();
        checker.onDestroy();
	}
    
    private void initAd(boolean show) {
    	adChanger = (AdChanger) findViewById(R.id.adChanger);

    	if (show) {
			adChanger.start();
		}
		else {
			// A zero size stops code that reads these values, such as the landscape offset in
			// adjustAppearence, from reserving space for the hidden strip.
			adChanger.setVisibility(View.GONE);
			adChanger.height = 0;
			adChanger.width = 0;
		}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (PermissionManager.isAuthorized(this)) {
        	mainViewSwitcher.saveState(getPreferences(MODE_PRIVATE).edit(), outState);
        }
    }
    
    @Override
    public void onBackPressed() {
		if (PermissionManager.isAuthorized(this)) {
	    	// Back first closes any open inner layout; the activity finishes only when
	    	// closeActiveLayout reports that nothing was closed.
	    	if (!mainViewSwitcher.closeActiveLayout()) {
	    		finish();
	    	}
		}
		else {
			finish();
		}
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
    	// A denial leaves the request screen in place, since init() runs only when permission now
    	// holds.
    	if (PermissionManager.PERMISSION_REQUEST_CODE == requestCode
    			&& PermissionManager.isAuthorized(this)) {
			init();
    	}
    }
    
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
    
    private MyLicenseChecker.ResultListener checkerResultListener = new MyLicenseChecker.ResultListener() {
    	public void illegal (int status) {
    		// The failure screen replaces whatever content is shown, whether the main UI or the
    		// permission screen.
    		setContentView(R.layout.layout_checker_failed);
    		
    		setTitleBarBoardText(status);
    		
    		findViewById(R.id.btnLeave)
        		.setOnClickListener(new View.OnClickListener() {
        			public void onClick(View view) {
        				MainActivity.this.finish();
        			}
        		});
    		
    		findViewById(R.id.btnPurchase)
    			.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View view) {
    					Analytics.sendLicenseEvent(getApplicationContext(), "purchase");
    					
    					AdChanger.linkToPro(getApplicationContext());
    					finish();
    				}
    			});
    	}
    	
    	public void legal(int status) {
    		setTitleBarBoardText(status);
    	}
    };
    
    private void setTitleBarBoardText(int status) {
    	// Status 3 shows "retry", and 2 shows the app name plus " v" and the package version name.
    	// Status 1 only logs and reports. For 1, any other value, or a failed version lookup, s
    	// stays null and the title bar is left untouched.
    	String s = null;
    	switch (status) {
			case 3:	// retry
				Log.d("aaa", String.format("retry"));
				Analytics.sendLicenseEvent(this, "retry");
				s = "retry";
				break;

			case 2:	// legal
				Log.d("aaa", String.format("legal"));
				Analytics.sendLicenseEvent(this, "legal");
				
				try {
					s = getResources().getString(R.string.app_name)
						+ " v"
						+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
			case 1:	// illegal
				Log.d("aaa", String.format("illegal"));
				Analytics.sendLicenseEvent(this, "illegal");
				break;
		}
    	
    	if (s != null) {
    		TitleBar tb = TitleBar.getInstance();
    		// A null instance is skipped; init() replays a stored nonzero status once the main
    		// layout exists.
    		if (tb != null) {
    			tb.unlockBulletinBoard(s);
    		}
    	}
    }
    
    private View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
	 	   int w = right - left;
	 	   int h = bottom - top;
	 	   
	 	   // Runs the first time the container has a real size in landscape; isAdMoved keeps later
	 	   // layout passes from applying the move again.
	 	   if (w > 0 && h > 0 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !isAdMoved) {
	 			/*
	 			 * in landscape the ad is rotated to stand vertically
	 			 * at the left edge, centered in height
	 			 * 
	 			 * 88888888888888888888888888
	 			 * 8                        8
	 			 * 8                        8
	 			 * 8                        8
	 			 * 8                        8
	 			 * 8                        8
	 			 * 8      88888888888888888888
	 			 * 8      8 				 8
	 			 * 8      8 				 8
	 			 * 8      88888888888888888888
	 			 * 8                        8
	 			 * 88888888888888888888888888
	 			 */	 			
	 			isAdMoved = true;
	 			// Rotating 90 degrees clockwise about the bottom-left corner turns a W by H strip
	 			// into one that is H wide and W tall, with its top H below the layout top.
	 			adChanger.setPivotX(0.0f);
	 			adChanger.setPivotY(adChanger.height);
	 			adChanger.setRotation(90.0f);
	 			
	 			ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(adChanger.width, adChanger.height);
	 			lp.leftMargin = 0;
	 			// The rotated strip then spans (h - W)/2 to (h + W)/2, centred vertically. For
	 			// example, h 1080, W 640 and H 100 give a top margin of 120 and a strip from 220
	 			// to 860.
	 			lp.topMargin = (h - adChanger.width) / 2 - adChanger.height;
	 			adChanger.setLayoutParams(new RelativeLayout.LayoutParams(lp));
	 		}
		}
	};
	
    private AdListener adL = new AdListener() {
		public void onAdFailedToLoad(int errorCode) {
			Log.d("aaa", String.format("ad failed to load, code:%d", errorCode));
		}
	};   
}
