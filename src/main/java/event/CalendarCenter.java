/*
 * Keeps one process-wide list of device calendars, loaded from the Calendars content provider by
 * initialize; getInstance returns null until that has run. It builds SQL selection strings paired
 * with argument arrays. One pair filters events by time range across every known calendar. The
 * other matches extra columns within the main calendar, which is the first owner-level Google
 * account calendar. Each string must be used with the argument array built in the same order.
 */
package event;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.util.Log;

import java.util.ArrayList;

public class CalendarCenter {
   private static CalendarCenter _calendarCenter;

   public ArrayList<CalendarInfo> calendars = new ArrayList<CalendarInfo>();

   /**
    * Only the first call queries; later calls return at once even with a different context.
    */
   public static void initialize(Context context) {
      if (null == _calendarCenter) {
         _calendarCenter = new CalendarCenter();

         ContentResolver cr = context.getContentResolver();
         Cursor cur = cr.query(CalendarContract.Calendars.CONTENT_URI, CalendarInfo.CALENDAR_COLUMNS, null, null, null);
         // With no rows, calendars stays empty.
         if (cur.getCount() > 0) {
            if (null == _calendarCenter.calendars) {
               _calendarCenter.calendars = new ArrayList<CalendarInfo>();
            }

            cur.moveToFirst();
            do {
               addInfo(new CalendarInfo(cur));
            } while (cur.moveToNext());
         }
         cur.close();
      }
   }

   public static CalendarCenter getInstance() {
      return _calendarCenter;
   }

   /**
    * Keeps one entry per calendar; a later row with the same id replaces the earlier one, so three
    * event calendars are all kept.
    */
   private static void addInfo(CalendarInfo calendarInfo) {
      // Scans the whole list so the last matching index wins, and a replacement keeps its original
      // position.
      int i = 0, index = -1;
      for (CalendarInfo ci : _calendarCenter.calendars) {
         if (ci.id.equals(calendarInfo.id)) {
            index = i;
         }
         i++;
      }

      if (index >= 0) {
         _calendarCenter.calendars.set(index, calendarInfo);
      } else {
         _calendarCenter.calendars.add(calendarInfo);
      }
   }

   /**
    * Builds one placeholder per calendar; the argument array must come from getRangeSelectionArgs(ms1,
    * ms2) in the same order: dtend bound, dtstart bound, then ids.
    */
   public String getCondition() {
      String s = "";
      for (CalendarInfo info : calendars) {
         s += "?, ";
      }
      // Drops the trailing ", "; an empty calendar list gives an empty list, which matches nothing.
      s = s.substring(0, Math.max(0, s.length() - 2));

      // With two calendars this yields "( (dtend>?) AND (dtstart<?) AND ( calendar_id in ( ?, ? )
      // ) )", which selects events that end after the first bound and start before the second.
      return String.format("( (%s>?) AND (%s<?) AND ( %s in ( %s ) ) )", "dtend", "dtstart", "calendar_id", s);
   }

   public String[] getRangeSelectionArgs(String ms1, String ms2) {
      // Two bounds followed by one id per calendar, in list order, matching the placeholders built
      // by getCondition().
      String[] ss = new String[2 + calendars.size()];
      ss[0] = ms1;
      ss[1] = ms2;

      for (int i = 0; i < calendars.size(); i++) {
         ss[2 + i] = calendars.get(i).id;
      }

      return ss;
   }

   /**
    * Column names are inserted as given. getCondition("title") gives "( ( calendar_id = ? ) AND (
    * title = ? ) )", and no arguments gives "( ( calendar_id = ? ) )".
    */
   public String getCondition(String... itemForQuery) {
      String mainCondition = "( %s = ? )";
      String s = String.format(mainCondition, "calendar_id");

      String subCondition = "( %s = ? )";
      for (String str : itemForQuery) {
         s += String.format(" AND " + subCondition, str);
      }

      s = String.format("( %s )", s);

      return s;
   }

   public String[] getSelectionArgs(Object... itemValues) {
      String[] ss = new String[1 + itemValues.length];

      int i = 0;
      // The first slot is null when no main calendar exists.
      ss[i++] = getMainCalendarId();
      for (Object obj : itemValues) {
         String s = null;
         // Only Integer, Long and String are converted; a value of any other type leaves null in
         // its slot.
         if (obj.getClass().equals(Integer.class)) {
            s = Integer.toString((Integer) obj);
         } else if (obj.getClass().equals(Long.class)) {
            s = Long.toString((Long) obj);
         } else if (obj.getClass().equals(String.class)) {
            s = (String) obj;
         }

         ss[i++] = s;
      }

      return ss;
   }

   /**
    * Selection arguments with the main calendar id first, for getCondition(String...).
    */
   public String[] getSelectionArgs(String... items) {
      // Java picks this overload over the Object version when every argument is a String.
      String[] ss = new String[1 + items.length];

      ss[0] = getMainCalendarId();
      for (int i = 0; i < items.length; i++) {
         ss[1 + i] = items[i];
      }

      return ss;
   }

   public String getMainCalendarId() {
      String id = null;
      CalendarInfo ci = getMainCalendarInfo();
      if (ci != null) {
         id = ci.id;
      }
      return id;
   }

   public String getMainCalendarAccountName() {
      String an = null;
      CalendarInfo ci = getMainCalendarInfo();
      if (ci != null) {
         an = ci.accountName;
      }
      return an;
   }

   public String getMainCalendarAccountType() {
      String at = null;
      CalendarInfo ci = getMainCalendarInfo();
      if (ci != null) {
         at = ci.accountType;
      }
      return at;
   }

   /**
    * Returns the first main calendar in list order, or null, which the three accessors above pass
    * on as null.
    */
   public CalendarInfo getMainCalendarInfo() {
      CalendarInfo ret = null;
      for (CalendarInfo ci : calendars) {
         if (ci.isMainCalendar()) {
            ret = ci;
            break;
         }
      }
      return ret;
   }

   /**
    * Matches ids ignoring case; an unknown id counts as TYPE_EVENT.
    */
   public int getType(String calendarId) {
      int type = CalendarInfo.TYPE_EVENT;
      for (CalendarInfo ci : calendars) {
         if (calendarId.equalsIgnoreCase(ci.id)) {
            type = ci.type;
            break;
         }
      }
      return type;
   }



   /**
    * Logs every column of every calendar row under the tag "aaa", one log line per row.
    */
   private static void dumpAll(Context context) {
      ContentResolver cr = context.getContentResolver();
      Cursor cur = cr.query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);
      if (cur.getCount() > 0) {
         cur.moveToFirst();
         do {
            String t = "";
            for (int i = 0; i < cur.getColumnCount(); i++) {
               String s = String.format("%s:%s, ", cur.getColumnName(i), cur.getString(i));
               t += s;
            }
            Log.d("aaa", String.format("CalendarCenter.dumpAll - > %s", t));
         } while (cur.moveToNext());
      }
      cur.close();
   }
}
