/*
 * Holds one row of the Calendars provider, read by column position using CALENDAR_COLUMNS as the
 * projection. A calendar's type comes from keywords in its name, with the display name as a
 * fallback.
 */
package event;

import android.database.Cursor;
import android.provider.CalendarContract.Calendars;

public class CalendarInfo {
   /**
    * The constructor reads these by position 0 to 5, so any reordering here must be matched there.
    */
   public static final String[] CALENDAR_COLUMNS = new String[] {
         "_id",                                   // 0
         "calendar_access_level",                 // 1
         "calendar_displayName",                  // 2
         "name",                                  // 3
         "account_name",                          // 4
         "account_type"                           // 5
   };

   public static final int TYPE_EVENT = 0;
   public static final int TYPE_BIRTHDAY = 1;
   public static final int TYPE_HOLIDAY = 2;

   public String id;
   public String accessLevel;
   public String displayName;
   public String name;
   public String accountName;
   public String accountType;

   public int type;

   public CalendarInfo(Cursor cursor) {
      int index = 0;

      id = cursor.getString(index++);
      accessLevel = cursor.getString(index++);
      displayName = cursor.getString(index++);
      name = cursor.getString(index++);
      accountName = cursor.getString(index++);
      accountType = cursor.getString(index++);

      // The display name is checked only when the name gives TYPE_EVENT; a plain name with a
      // display name containing "holiday" still yields TYPE_HOLIDAY.
      if (TYPE_EVENT == (type = findType(name))) {
         type = findType(displayName);
      }
   }

   private int findType(String s) {
      int tt = TYPE_EVENT;

      if (s != null) {
         // Case-insensitive substring test. "holiday" is checked first, so a name containing both
         // holiday and a birthday keyword is a holiday.
         s = s.toLowerCase();

         if (s.indexOf("holiday") >= 0) {
            tt = TYPE_HOLIDAY;
         } else if (s.indexOf("birthday") >= 0) {
            tt = TYPE_BIRTHDAY;
         } else if (s.indexOf("生日") >= 0) {
            tt = TYPE_BIRTHDAY;
         }
      }

      return tt;
   }

   public boolean isMainCalendar() {
      boolean ret = false;
      // Needs the owner access level, parsed from its string form, and the Google account type,
      // compared ignoring case.
      if (Calendars.CAL_ACCESS_OWNER == Integer.parseInt(accessLevel) && accountType.equalsIgnoreCase("com.google")) {
         ret = true;
      }
      return ret;
   }

   @Override
   public String toString() {
      return String.format("id = %s , accessLevel = %s , displayName = %s , name = %s" , id , accessLevel , displayName , name);
   }
}
