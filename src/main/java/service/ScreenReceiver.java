/*
 * Listens for broadcasts and tells screen-on from screen-off by matching the intent action without
 * regard to case.
 */
package service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//------------------------------------------------------------------------------
public class ScreenReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_ON)){
        }
        else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)){
        }
    }
}
