/*
 * Builds a widget cell that shows one month. The constructor configures a MonthDrawer for the
 * given date, with the week highlighted and today marked, and paints it once into the inherited
 * cellImage bitmap.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import calendar.CalendarUtility;
import calendar.MonthDrawer;

import com.telrivo.p103_2.R;

import java.util.Calendar;

public class MonthViewCell extends WidgetCell {
    public MonthViewCell(Context context, int cellWidth, int cellHeight,
                         Calendar cal, Paint dayP, Paint weekP, Paint fillP, Paint strokeP) {
        super(context, false, 7, cellWidth, cellHeight, cal, strokeP);
        MonthDrawer md = new MonthDrawer();
        md.offX = md.offY = 0;
        md.width = cellWidth;
        md.height = cellHeight;
        md.fillP = fillP;
        md.textP = weekP;
        md.strokeP = strokeP;
        md.textBounds = new Rect();
        md.year = cal.get(Calendar.YEAR);
        md.month = cal.get(Calendar.MONTH) + 1; // from 0
        md.date = cal.get(Calendar.DATE);
        md.dateList = CalendarUtility.getMonthDateTable(cal);
        md.weekString = context.getResources().getString(R.string.week_single);
        md.highlightOption = MonthDrawer.HIGHLIGHT_WEEK;
        md.showToday = true;
        // The text sizes scale with the cell width, e.g. 146 px gives a month size of 116 and a
        // date size of 14.
        md.monthTextSize = (int)(cellWidth * 0.8f);
        md.dateTextSize = (int)(cellWidth * 0.1f);
        md.drawNoBorder(new Canvas(cellImage));
    }
}
