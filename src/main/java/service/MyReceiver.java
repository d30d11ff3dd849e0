/*
 * Broadcast receiver that starts MyService on every broadcast it gets. It also has a helper that
 * posts a single expandable text notification.
 */
package service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.telrivo.p103_2.R;

//------------------------------------------------------------------------------
public class MyReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action and extras are ignored; every delivery only starts the service.
        startMyService(context);
    }

    private void sendNotification(Context context,String title,String msg){
        NotificationManager nm =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification noti =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setContentText(msg).build();
        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        nm.notify(1,noti);
    }

    private void startMyService(Context context){
        Intent i = new Intent(context,MyService.class);
        context.startService(i);
    }

    private void startAlarmService(Context context){
    }

}
