/*
 * Carries one date, its events and a showWeek flag, and can be passed as a Parcelable. The fields
 * are written and read in the same order: the flag as an int, the calendar as a Serializable, then
 * the typed event list. Both orders must change together.
 */
package event;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

// the information of a date
// show the event, holiday and so on.
public class DateInfo implements Parcelable {
   public boolean showWeek;
   public Calendar calendar;
   public ArrayList<EventInfo> eventInfos;

   /**
    * Leaves calendar and eventInfos null.
    */
   public DateInfo(boolean showWeek) {
      this.showWeek = showWeek;
   }

   /**
    * Uses the current time; eventInfos stays null.
    */
   public DateInfo() {
      this.calendar = Calendar.getInstance();
      this.showWeek = false;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeInt(showWeek ? 1 : 0);
      out.writeSerializable(calendar); // write date
      out.writeTypedList(eventInfos); // write eventInfos
   }

   public static final Parcelable.Creator<DateInfo> CREATOR = new Parcelable.Creator<DateInfo>() {

      @Override
      public DateInfo createFromParcel(Parcel in) {
         return new DateInfo(in);
      }

      @Override
      public DateInfo[] newArray(int size) {
         return new DateInfo[size];
      }
   };

   private DateInfo(Parcel in) {
      // Must read in the exact order writeToParcel wrote.
      showWeek = (1 == in.readInt()) ? true : false;
      calendar = (Calendar) in.readSerializable();
      // The field is always null at this point, so a read object always has a list to fill.
      if (null == eventInfos) {
         eventInfos = new ArrayList<EventInfo>();
      }

      in.readTypedList(eventInfos, EventInfo.CREATOR);
   }

   @Override
   public String toString() {
      String s = String.format("showWeek:%s\n", showWeek ? "true" : "false");

      // Date shown as year/month/day without zero padding.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
      s += sdf.format(calendar.getTime()) + "\n";

      if (null != eventInfos) {
         for (EventInfo ei : eventInfos) {
            s += String.format("event title:%s\n", ei.title);
         }
      } else {
         s += "eventInfos:null";
      }

      return s;
   }
}
