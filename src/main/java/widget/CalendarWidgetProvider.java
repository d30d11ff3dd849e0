/*
 * Receives widget broadcasts and redraws calendar widgets through MyWidgetProvider. Standard
 * updates and resizes re-render each widget. Custom intents that carry a widget id and one
 * Calendar extra re-render it for the supplied date, or for a week after or before it.
 */
package widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;

public class CalendarWidgetProvider extends AppWidgetProvider {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches standard widget actions such as updates and option changes to
        // the callbacks below, so the extra handling that follows runs in addition to them.
        super.onReceive(context, intent);
        // Get the widget ID from the Intent that launched the update
        int appWidgetId = intent.getIntExtra(MyWidgetProvider.K_WIDGET_ID, -1);
        // -1 is the default when the id extra is absent, so broadcasts without one stop here.
        if (appWidgetId >= 0) {
            MyWidgetProvider widget;
            Calendar calendar;
            // The extras are checked in a fixed order: today, then next week, then previous week.
            // Only the first one present is used, and an intent with none of them does nothing.
            calendar = (Calendar)intent.getSerializableExtra(MyWidgetProvider.K_TODAY);
            if (calendar != null) {
                widget = new MyWidgetProvider(context);
                widget.update(AppWidgetManager.getInstance(context), appWidgetId, calendar);
            } else {
                calendar = (Calendar)intent.getSerializableExtra(MyWidgetProvider.K_NEXT_WEEK);
                if (calendar != null) {
                    // add rolls the month and year as needed, e.g. 28 January becomes 4 February.
                    calendar.add(Calendar.DAY_OF_MONTH, 7);
                    widget = new MyWidgetProvider(context);
                    widget.update(AppWidgetManager.getInstance(context), appWidgetId, calendar);
                } else {
                    calendar = (Calendar)intent.getSerializableExtra(MyWidgetProvider.K_PREVIOUS_WEEK);
                    if (calendar != null) {
                        calendar.add(Calendar.DAY_OF_MONTH, -7);
                        widget = new MyWidgetProvider(context);
                        widget.update(AppWidgetManager.getInstance(context), appWidgetId, calendar);
                    }
                }
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager awm, int appWidgetId, Bundle newOptions) {
        Log.d("aaa", "onAppWidgetOptionsChanged");
        // Called when the widget is resized, so that it is redrawn for its new options.
        logSize(awm, appWidgetId);
        MyWidgetProvider widget = new MyWidgetProvider(context);
        widget.update(awm, appWidgetId);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        int N = appWidgetIds.length;
        // Every widget is updated
        if (appWidgetIds != null && N > 0) {
            // One MyWidgetProvider instance renders every id in turn.
            MyWidgetProvider widget = new MyWidgetProvider(context);
            for (int id : appWidgetIds) {
                widget.update(appWidgetManager, id);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void logSize(AppWidgetManager awm, int widgetId) {
        int minWidth, maxWidth, minHeight, maxHeight;
        Bundle options = awm.getAppWidgetOptions(widgetId);
        maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
    }
    private void logTId(String s) {
        long pid = android.os.Process.myPid();
        long priority = android.os.Process.getThreadPriority(android.os.Process.myTid());
    }
}
