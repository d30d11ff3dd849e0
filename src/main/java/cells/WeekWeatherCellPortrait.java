/*
 * Draws a week weather cell in portrait by reusing the landscape cell and changing three things:
 * which paint goes to the drawing code, how the rectangle is split into two side-by-side halves,
 * and where the day/night label sits.
 */
package cells;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.Calendar;

import weather.WeatherManager;

public class WeekWeatherCellPortrait extends WeekWeatherCellLandscape {

   public WeekWeatherCellPortrait(Context context, int cellIndex, Calendar calendar, DrawString ds, Rect rc, WeatherManager wm) {
      super(context, cellIndex, calendar, ds, rc, wm);
   }

   /**
    * Passes only wp to the four-argument draw of the parent class; dp is accepted but not
    * forwarded.
    */
   public void draw(Canvas canvas, boolean gray, boolean dayOfWeek, Paint dp, Paint wp) {
      super.draw(canvas, gray, dayOfWeek, wp);
   }

   /**
    * Index 0 gives the left half of rc and index 1 the right half; with rc from 0 to 200, index 0
    * gives 0–100 and index 1 gives 100–200.
    */
   public void setRect(Rect rect, int index) {
      rect.set(
            rc.left + rc.width() / 2 * index,
            rc.top,
            rc.right + (index - 1) * (rc.width() / 2),
            rc.bottom);
   }

   /**
    * Centres the text horizontally at the top of the whole cell rectangle, offset by margin.
    */
   public void drawDayNightString(Canvas canvas, String text, int margin) {
      drawString.drawHorizontal(canvas, text, rc, DrawString.CENTER, DrawString.TOP, margin);
   }
}
