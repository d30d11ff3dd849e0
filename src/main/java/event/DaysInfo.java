package event;

import java.util.ArrayList;
import java.util.List;

// the days IDs will be inserted to basket, through this structure
public class DaysInfo {
   public static final int ERROR = -1;

   public ArrayList<ArrayList<Integer>> days;
   private int dayPointer = 0;

   public DaysInfo() {
      days = new ArrayList<ArrayList<Integer>>();
   }

   public DaysInfo(int day) {
      this();
      ArrayList<Integer> wd = new ArrayList<Integer>();
      wd.add(Integer.valueOf(day));
      days.add(wd);
   }

   // columnNum: basket column number
   public void addDay(int day, int columnNum) {
      ArrayList<Integer> wd = dayPointer < days.size() ? days.get(dayPointer) : newWeekDays();
      wd.add(day);

      // (day % columnNum) is the column index of basket line
      // columnNum-1 is the last index of basket line
      if (columnNum - 1 == day % columnNum) {
         dayPointer++;
      }
   }

   // add a new day line
   // for divide two weeks for day selection.
   public ArrayList<Integer> newWeekDays() {
      ArrayList<Integer> wd = new ArrayList<Integer>();
      days.add(wd);
      return wd;
   }

   /**
    * Returns -1 when there are no rows or the first row is empty.
    */
   public Integer getFirstDay() {
      int d = -1;
      if (days.size() > 0) {
         ArrayList<Integer> wd = days.get(0);
         if (wd.size() > 0) {
            d = wd.get(0);
         }
      }
      return d;
   }

   /**
    * Returns -1 unless exactly one day is held.
    */
   public int getOnlyOneDay() {
      int d = -1;
      if (1 == days.size() && 1 == days.get(0).size()) {
         d = days.get(0).get(0);
      }
      return d;
   }

   @Override
   public String toString() {
      String t = "";
      for (List<Integer> wd : days) {
         String s = "  [";
         for (Integer i : wd) {
            s += Integer.toString(i) + ", ";
         }
         // An empty row makes this substring fail.
         s = s.substring(0, s.length() - 2);
         s += "]";
         t += s;
      }
      return t;
   }
}
