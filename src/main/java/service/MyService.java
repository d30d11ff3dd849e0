package service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

//------------------------------------------------------------------------------
public class MyService extends Service {

    private ServiceTask task;

    @Override
    public void onCreate() {
        super.onCreate();
        // The task is a Handler on the main thread; its run() loop goes on one worker thread,
        // started here once, since onStartCommand comes again on every startService.
        task = new ServiceTask(this);
        new Thread(task).start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky: after the process is killed the system recreates the service, and onCreate
        // starts a new worker.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach the task only through its Messenger.
        return task.messenger.getBinder();
    }

}
