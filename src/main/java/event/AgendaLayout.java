/*
 * Shows a list of calendar events for a date range, one group per day. Events come from the caller
 * or from EventDb. copyData drops deleted events and splits multi-day events into one copy per
 * day, clamped to the range. It then sorts the copies by agendaDate and groups consecutive copies
 * with the same date. Those groups feed EventListAdapter. reload repeats the query and the
 * grouping. When there are no groups, a no-data view replaces the list.
 */
package event;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import calendar.CalendarUtility;

import com.telrivo.p103_2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;

import titlebar.TitleBarButton;

public class AgendaLayout extends EventListDialog {
   /**
    * Opaque colour passed with the date-range title to setTitleBar.
    */
   private final int TITLE_BAR_COLOR = 0xFF235D9E;

   private Calendar agendaStartDate;
   private Calendar agendaEndDate;
   private List<List<EventInfo>> data;

   private SimpleDateFormat sdf;
   private EventListAdapter adapter;

   // put the 4 lines icon on the titleBar.
   public static TitleBarButton.OnCustomDrawListener onDrawListener = new TitleBarButton.OnCustomDrawListener() {

      @Override
      public void onCustomDraw(Canvas canvas, int index, Paint textP, Paint lineP) {
         float sw = canvas.getHeight() * 0.08f;
         float offset = canvas.getHeight() * 0.06f;
         lineP.setStrokeWidth(sw);
         float startX = canvas.getWidth() * 0.3f;
         float stopX = canvas.getWidth() * 0.7f;
         float startY = canvas.getHeight() * 0.32f;

         for (int i = 0; i < 4; i++) {
            float toY = startY + i * (sw + offset);
            canvas.drawLine(startX, toY, stopX, toY, lineP);
         }
      }
   };

   public AgendaLayout(Context context) {
      this(context, null);
   }

   public AgendaLayout(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   /**
    * Only sets up the date format; the range, data, list and adapter stay unset on this path.
    */
   public AgendaLayout(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      sdf = new SimpleDateFormat("MMMM d");
   }

   public AgendaLayout(Context context, List<EventInfo> data, Calendar startDate, Calendar endDate, ViewGroup parent,
         ZoomableLayout.OnCloseListener listener) {
      super(context, parent, R.layout.layout_agenda, listener);
      sdf = new SimpleDateFormat("MMMM d");

      // The range is cloned so later changes to the caller's Calendar objects do not move it.
      agendaStartDate = (Calendar) startDate.clone();
      agendaEndDate = (Calendar) endDate.clone();

      // copyData returns null only when it gets a null list, so a null query result stops the
      // constructor before the title bar and list are set up.
      this.data = copyData(data == null ? queryData() : data);
      if (null == this.data) {
         return;
      }

      // Title reads as month name and day for both ends, joined by " - ", in the default locale.
      String text = String.format("%s - %s", sdf.format(startDate.getTime()), sdf.format(endDate.getTime()));
      super.setTitleBar(text, TITLE_BAR_COLOR);

      itemViews = (ListView) findViewById(R.id.listView);
      if (this.data.size() > 0) {
         adapter = new EventListAdapter(context, EventItem.TYPE_LAYOUT, this.data, onEventClick, onDelete);
         itemViews.setAdapter(adapter);

         dateInfo = new DateInfo();
      } else {
         showNoData();
      }
   }

   /**
    * Priority order for each non-deleted event: a set repeatDate wins; otherwise a multi-day event
    * is split; otherwise only events with status 1 are kept. Single-day events with another status
    * are dropped.
    */
   private List<List<EventInfo>> copyData(List<EventInfo> originData) {
      List<List<EventInfo>> dd = null;
      if (originData != null) {
         ArrayList<EventInfo> d = new ArrayList<EventInfo>();
         for (EventInfo ei : originData) {
            if (0 == ei.deleted) { // is not deleted
               if (null != ei.repeatDate) {
                  ei.agendaDate = ei.repeatDate;
                  d.add(ei);
               } else if (isMultiDays(ei)) {
                  // Is multi-day event. Divide multi-day event into many
                  // single-day event
                  // because of agenda only shows in one day.

                  Calendar cal1, cal2;
                  // Clamp to the range: for an event from day 1 to day 4 shown over day 2 to day
                  // 9, cal1 starts at day 2 and cal2 is day 4. cal1 then moves forward one day per
                  // copy.
                  if (ei.startDate.after(agendaStartDate)) {
                     cal1 = (Calendar) ei.startDate.clone();
                  } else {
                     cal1 = (Calendar) agendaStartDate.clone();
                  }

                  if (lastDay(ei).before(agendaEndDate)) {
                     cal2 = lastDay(ei);
                  } else {
                     cal2 = (Calendar) agendaEndDate.clone();
                  }

                  while (CalendarUtility.isSameDateOrBefore(cal1, cal2)) {
                     // Each day gets its own copy, because the copies hold different agendaDate
                     // values.
                     EventInfo temp = EventInfo.copy(ei);
                     temp.agendaDate = (Calendar) cal1.clone();

                     d.add(temp);

                     cal1.add(Calendar.DATE, 1);
                  }
               } else if (1 == ei.status) {
                  ei.agendaDate = ei.startDate;
                  d.add(ei);
               }
            }
         }

         // Compares by sign instead of casting the long difference to int, which could wrap for
         // far-apart dates. Collections.sort is stable, so events at the same instant keep their
         // input order.
         Collections.sort(d, new Comparator<EventInfo>() {
            @Override
            public int compare(EventInfo ei1, EventInfo ei2) {
               int ret = 0;

               long res = ei1.agendaDate.getTimeInMillis() - ei2.agendaDate.getTimeInMillis();
               if (res > 0) {
                  ret = 1;
               } else if (res < 0) {
                  ret = -1;
               }

               return ret;
            }
         });

         dd = mergeSameDays(d);
      }

      return dd;
   }

   /**
    * Needs a list sorted by agendaDate so that each date forms one run. A new group starts
    * whenever the date differs from the previous event's. The 1970 sentinel is only a date for the
    * first event to differ from.
    */
   private ArrayList<List<EventInfo>> mergeSameDays(ArrayList<EventInfo> d) {
      ArrayList<List<EventInfo>> dd = new ArrayList<List<EventInfo>>();
      ArrayList<EventInfo> ti = null;

      Calendar cal = new GregorianCalendar(1970, Calendar.JANUARY, 1);
      for (EventInfo ei : d) {
         if (!CalendarUtility.isSameDate(cal, ei.agendaDate)) {
            ti = new ArrayList<EventInfo>();
            dd.add(ti);

            cal = ei.agendaDate;
         }
         ti.add(ei);
      }

      return dd;
   }

   /**
    * An event with no endDate counts as single-day. For an all-day event starting on day 1 and
    * ending at the start of day 2, lastDay is day 1, so it is not multi-day.
    */
   private boolean isMultiDays(EventInfo ei) {
      boolean ret = false;
      if (ei.endDate != null) {
         if (!CalendarUtility.isSameDate(ei.startDate, lastDay(ei))) {
            ret = true;
         }
      }
      return ret;
   }

   /**
    * The day the event ends on: an all-day event ends at the start of the day after.
    */
   private Calendar lastDay(EventInfo ei) {
      // Cloned so the add below does not change the event's own endDate.
      Calendar cal = (Calendar) ei.endDate.clone();
      if (ei.allDay) {
         cal.add(Calendar.DATE, -1);
      }
      return cal;
   }

   // reload data
   public void reload() {
      data = copyData(queryData());

      // If the first load was empty, the adapter is made here and the list shown again.
      if (data.size() > 0) {
         if (null == adapter) {
            adapter = new EventListAdapter(context, EventItem.TYPE_LAYOUT, data, onEventClick, onDelete);
            itemViews.setAdapter(adapter);
         }
         // setData also runs right after creating the adapter; the views are then switched back
         // from the no-data state and redrawn.
         adapter.setData(data);
         findViewById(R.id.noData).setVisibility(View.GONE);
         itemViews.setVisibility(View.VISIBLE);
         itemViews.invalidateViews();
      } else {
         showNoData();
      }
   }

   /**
    * Relies on itemViews having been found, which the main constructor does before any call here.
    */
   private void showNoData() {
      findViewById(R.id.noData).setVisibility(View.VISIBLE);
      itemViews.setVisibility(View.GONE);
   }

   private List<EventInfo> queryData() {
      EventDb db = new EventDb(context);
      // Clones are passed so the query cannot change the stored range bounds; the result is read
      // from db.data after the call.
      db.query((Calendar) agendaStartDate.clone(), (Calendar) agendaEndDate.clone(), 7);
      return db.data;
   }

   /**
    * Rows carry their EventInfo as the view tag. A view without a tag yields the current time.
    */
   public Calendar getDate(View v) {
      EventInfo ei = (EventInfo) v.getTag();
      Calendar ret;
      if (ei == null) {
         ret = Calendar.getInstance();
      } else {
         ret = ei.agendaDate;
      }

      return ret;
   }

   @Override
   public void saveState(Bundle bundle) {
      super.saveState(bundle);
      // Records this dialog's kind under DIALOG_INDEX after the state saved by the superclass.
      bundle.putInt(DIALOG_INDEX, DIALOG_AGENDA);
   }
}
