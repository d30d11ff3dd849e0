/*
 * Background worker that takes requests as Messages through its messenger and serves them from a
 * polling loop. handleMessage stores the client's reply Messenger on register and queues every
 * other request code, then wakes run through waitObj. run drains the queue in checkTask, waits up
 * to three minutes, and queues a full refresh when nothing arrived. Holiday and address results go
 * back to the registered client as report messages carrying a Bundle. The concurrent queue and
 * waitObj are the state shared between the handler side and the loop.
 */
package service;

import android.app.Notification;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;

import com.telrivo.p103_2.R;

import holiday.Holiday;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

//--------------------------------------------------------------------------------------------------
public class ServiceTask extends Handler implements Runnable {

//　constants

    public final static int SERVICE_ID = 100;

    /**
     * Zero is a full refresh that fetches holidays and the address together.
     */
    public final static int MSG_ALL                = 0;
    /**
     * Codes are grouped by tens above SERVICE_ID, and each report code is its request plus one: a
     * holiday request of 120 is answered with 121.
     */
    public final static int MSG_REGISTER_CLIENT    = SERVICE_ID;
    public final static int MSG_UNREGISTER_CLIENT  = SERVICE_ID + 1;

    public final static int MSG_GET_WEATHER        = SERVICE_ID + 10;
    public final static int MSG_WEATHER_REPORT     = SERVICE_ID + 11;

    public final static int MSG_GET_HOLIDAYS       = SERVICE_ID + 20;
    public final static int MSG_HOLIDAYS_REPORT    = SERVICE_ID + 21;

    public final static int MSG_GET_ADDRESS        = SERVICE_ID + 30;
    public final static int MSG_ADDRESS_REPORT     = SERVICE_ID + 31;

    /**
     * Bundle keys under which the report messages carry their payloads.
     */
    public final static String WEATHER_REPORT = "weather report";
    public final static String HOLIDAY_REPORT = "holiday report";
    public final static String ADDRESS_REPORT = "address report";

//　members

    public final Messenger messenger;
    private Messenger replyTo;
    private ConcurrentLinkedQueue<QueueItem> queue;
    /**
     * Monitor that the handler notifies to end run's timed wait early.
     */
    private Object waitObj;

    private final int LOCATION_COUNT = 1;
    private Context context;
    private String weatherPath;

    private Holiday holiday;
    /**
     * Holiday fetches finish through this listener, which forwards the list to the client.
     */
    private Holiday.OnCompleteListener holidayCompleteListener =
            new  Holiday.OnCompleteListener() {
                @Override
                public void onComplete(ArrayList<Holiday.Item> holidays) {
                    reportHolidays(holidays);
                }
            };

    /**
     * Last resolved address, updated field by field by retrieveLocation and sent whole in address
     * reports.
     */
    public Address address = new Address(Locale.getDefault());

    /**
     * 180000 ms, so the loop wakes at least every three minutes.
     */
    private final int SLEEP_TIME = 180000;
    /**
     * Counts loop iterations and is logged after each wait.
     */
    private long timeCount;

//　methods

    public ServiceTask(Context context) {
        messenger = new Messenger(this);
        queue = new ConcurrentLinkedQueue<>();
        waitObj = new Object();
        this.context = context;
        holiday = new Holiday(context);
        logToFile("ServiceTask start...");
    }

    @Override
    public void handleMessage(Message msg) {
        if (MSG_REGISTER_CLIENT == msg.what) {
            // Registration only replaces the reply target and does not queue anything;
            // unregistration is queued and clears it later in checkTask.
            replyTo = msg.replyTo;
        }
        else {
            queue.add(new QueueItem(msg.what));
            synchronized (waitObj) {
                // notify is called while holding waitObj, as wait/notify require; it only ends a
                // wait that is already in progress.
                waitObj.notify();
            }
        }
    }

    @Override
    public void run() {
        createDirectory();
        // The loop has no exit condition, so the thread running this never finishes normally.
        for (timeCount = 0L ; true ;) {
            checkTask();
            try {
                synchronized (waitObj) {
                    waitObj.wait(SLEEP_TIME);
                }
                // nothing requested during the wait: schedule a full refresh
                if (queue.peek() == null) {
                    queue.add(new QueueItem(MSG_ALL));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            advanceCounter();
        }
    }

    private void checkTask() {
        // Takes one item and then recurses until poll returns null, so every queued request is
        // handled before the next wait; recursion depth grows with queue length.
        QueueItem qi = queue.poll();
        if (qi != null) {
            switch (qi.code) {
                case MSG_ALL :
                    holiday.retrieve(holidayCompleteListener);
                    retrieveLocation(false);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    replyTo = null;
                    break;
                case MSG_GET_WEATHER:
                    try {
                        // Replies with an empty weather report; if there is no client or sending
                        // fails, the request is dropped silently.
                        replyTo.send(Message.obtain(null, MSG_WEATHER_REPORT));
                    } catch (Exception e) {
                    }
                    break;
                case MSG_GET_HOLIDAYS:
                    // The result arrives later through holidayCompleteListener, not here.
                    holiday.retrieve(holidayCompleteListener);
                    break;
                case MSG_GET_ADDRESS:
                    retrieveLocation(true);
                    break;
            }
            checkTask();
        }
    }

    private void advanceCounter() {
        timeCount++;
        logToFile(String.format("advanceCounter: %d", timeCount));
    }

    private void createDirectory() {
        // Builds the weather directory path under external storage and creates missing parents
        // with mkdirs.
        weatherPath = String.format("%s/download/p103/weather/",
                Environment.getExternalStorageDirectory().getPath());
        File f = new File(weatherPath);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    private void retrieveLocation(boolean immediately) {
        Geocoder geo = new Geocoder(context);
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        try {
            String provider = null;
            // The network provider is preferred and GPS is used only when network is disabled;
            // with neither, no lookup happens.
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            }
            else if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            }
            if (provider != null) {
                Location loc = lm.getLastKnownLocation(provider);
                if (loc != null) {
                    double latitude = loc.getLatitude();
                    double longitude = loc.getLongitude();
                    // Asks the geocoder for at most one result. An empty list, a null admin area
                    // or a geocoder failure throws, is caught, and leaves the address unchanged.
                    List<Address> addr = geo.getFromLocation(latitude, longitude, LOCATION_COUNT);
                    String adminArea = addr.get(0).getAdminArea();
                    String locality = addr.get(0).getLocality();
                    if (!adminArea.equals(address.getAdminArea())) {
                        address.setAdminArea(adminArea);
                    }
                    // A null locality keeps the previous one, while the admin area is always
                    // overwritten when it differs.
                    if (locality != null) {
                        if(!locality.equals(address.getLocality())) {
                            address.setLocality(locality);
                        }
                    }
                }
            }
        } catch (Exception e) {
         ;
        }
        // Sent whether or not the lookup succeeded, so the client always gets the current,
        // possibly unchanged, address.
        reportAddress();
    }

    public void getHolidays() {
        // Reports only after a list has been fetched; before that nothing is sent.
        if (holiday.holidayList != null) {
            reportHolidays(holiday.holidayList);
        }
    }

    private void reportHolidays(ArrayList<Holiday.Item> list) {
        logToFile("reportHolidays");
        try {
            // With no registered client the report is skipped, and send failures are ignored.
            if (replyTo != null) {
                Message msg = Message.obtain(null, MSG_HOLIDAYS_REPORT);
                Bundle args = new Bundle();
                args.putParcelableArrayList(HOLIDAY_REPORT, list);
                msg.setData(args);
                replyTo.send(msg);
            }
        } catch (Exception e) {
        ;
        }
    }

    public void reportAddress(){
        logToFile("reportAddress");
        try {
            if (replyTo != null) {
                Message msg = Message.obtain(null, MSG_ADDRESS_REPORT);
                Bundle args = new Bundle();
                args.putParcelable(ADDRESS_REPORT, address);
                msg.setData(args);
                replyTo.send(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Notification getNotification(Context context, String s){
        String title = "P103_2";

        // BigTextStyle lets s expand beyond one line, while setContentText gives the collapsed
        // one-line text.
        NotificationCompat.Builder builder =
            new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ai_7)
                .setContentTitle(title)
                .setStyle(
                        new NotificationCompat.BigTextStyle().bigText(s))
                .setContentText(s);


        return builder.build();
    }

    private void logToFile(String s) {
    }

//　Class of QueueItem

    private class QueueItem {

        public int code;

        public QueueItem(int code){
            this.code = code;
        }

    }

}
//　end of ServiceTask
