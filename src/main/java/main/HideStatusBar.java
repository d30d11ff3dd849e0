/*
 * Keeps a window in fullscreen. The constructor applies the hide flags to the given view and
 * listens for system UI changes. Whenever either fullscreen flag is cleared, such as when the user
 * reveals the status bar, the flags are applied again after a delay.
 */
package main;

import android.view.View;

public class HideStatusBar {
	private final int HIDE_FLAG;
	private final int DELAY;
	
	private View decorView;
	
	public HideStatusBar(View v) {
		HIDE_FLAG = 
	    	View.SYSTEM_UI_FLAG_FULLSCREEN
	    	| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
	    	| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	    	;
		
		DELAY = 3000;
		
		decorView = v;
		decorView.setOnSystemUiVisibilityChangeListener(visChangeListner);
		decorView.setSystemUiVisibility(HIDE_FLAG);
	}
	
    View.OnSystemUiVisibilityChangeListener visChangeListner = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
                || (visibility & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0) {
            	// The 3000 ms delay leaves the revealed bars up for a while before hiding them
            	// again.
            	decorView.postDelayed(hideTask, DELAY);
            }
        }
    };
    
    Runnable hideTask = new Runnable() {
        @Override
        public void run() {
        	decorView.setSystemUiVisibility(HIDE_FLAG);
        }
    };
}
