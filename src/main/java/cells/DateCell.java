/*
 * Draws one day cell of a calendar grid on a Canvas: the day number and, optionally, the weekday
 * name and the lunar date, in colours chosen by getColors. draw first fills the shared colors
 * array. It then draws the weekday if the cell was built with drawWeek set, then the lunar date at
 * the top right and the day number at the top left, and moves rc.top to the y value drawDate
 * returns. The Rect, Calendar and DrawString are the caller's objects held by reference, so
 * drawing changes rc and the DrawString's colour and text size in place. The subclasses reuse
 * drawDate, drawWeek, isToday and getColors for other cell layouts.
 */
package cells;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import calendar.LunarCalendar;

import com.telrivo.p103_2.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import main.MyDimension;

public class DateCell
{
	protected Context context;
	protected Calendar calendar;
	protected Rect rc;
	protected Paint strokeP, itemP;
	private int itemFillColor, itemTextColor;
	protected Rect textBounds;
	protected DrawString drawString;
	/**
	 * orientation is read once from the resource configuration at construction, so this field does
	 * not follow a later rotation unless a new cell is made.
	 */
	protected int dateTextSize, dateMargin, orientation;
	private boolean drawWeek;
	/**
	 * One colour per COLOR_* index, sized COLOR_COUNT; getColors refills it at the start of each
	 * draw.
	 */
	protected int [] colors;

	/**
	 * Indexes into colors; COLOR_COUNT must stay one past the last index because it sizes the
	 * array.
	 */
	public final static int COLOR_WEEK = 0;		// index
	public final static int COLOR_DATE = 1;
	public final static int COLOR_LUNAR_DATE = 2;
	public final static int COLOR_SOLAR_TERM = 3;
	public final static int COLOR_HOLIDAY = 4;
	public final static int COLOR_DAY_OFF = 5;
	public final static int COLOR_COUNT = 6;	// COUNT

	public DateCell(Context context, Calendar calendar, DrawString drawString, Rect rc)
	{
		this.context = context;
		this.calendar = calendar;
		this.drawString = drawString;
		this.rc = rc;

		textBounds = new Rect();
		
		colors = new int [COLOR_COUNT];

		orientation = context.getResources().getConfiguration().orientation;

		// fill color
		itemFillColor = Color.rgb(128, 128, 64);
		itemTextColor = Color.WHITE;

		strokeP = new Paint();
		strokeP.setAntiAlias(true);
		strokeP.setStyle(Paint.Style.STROKE);
		strokeP.setStrokeWidth(1);
		strokeP.setColor(Color.LTGRAY);

		itemP = new Paint();
		itemP.setAntiAlias(true);
		itemP.setStyle(Paint.Style.FILL);
		itemP.setColor(itemFillColor);
		
		dateTextSize = MyDimension.get(R.dimen.MC_DATE_TEXT_SIZE);
		dateMargin = MyDimension.get(R.dimen.DC_DATE_MARGIN);
	}

	public DateCell(Context context, Calendar calendar, DrawString drawString, Rect rc, boolean drawWeek)
	{
		this(context, calendar, drawString, rc);

		this.drawWeek = drawWeek;
	}

	/**
	 * dayOfWeek is not read here: the weekday is drawn whenever the drawWeek flag is set, always
	 * with dayOfWeek true. The Rect returned is rc itself.
	 */
	public Rect draw(Canvas canvas, boolean gray, boolean dayOfWeek, Paint wp)
	{
		getColors(calendar, colors, gray);

		if (drawWeek)
			drawWeek(canvas, true, colors[COLOR_WEEK], wp);
		
		// With TOP alignment drawDate returns the baseline of its lowest drawn line, e.g. rc.top
		// 10, text height 20, margin 4 gives 34, so later drawing starts below the date.
		rc.top = drawDate(canvas, colors[COLOR_DATE], dateTextSize, DrawString.LEFT, DrawString.TOP, dateMargin, true);

		return rc;
	}

	/**
	 * Sets the shared DrawString colour once for both strings. The lunar date, when asked for and
	 * found, goes at the top right in its own size before the size is reset for the day number.
	 * Only the day number's y result is returned.
	 */
	protected int drawDate(Canvas canvas, int color, int textSize, int xAlign, int yAlign, int margin, boolean drawLunarDate)
	{
		drawString.setColor(color);

		//LUNAR DATE
		if (drawLunarDate)
		{
			LunarCalendar.Date d = LunarCalendar.getInstance().getDate(calendar);
			// getDate may return null, and then only the day number is drawn.
			if (d != null)
			{
				drawString.setTextSize(MyDimension.get(R.dimen.MC_LUNAR_TEXT_SIZE));
				drawString.drawHorizontal(canvas, d.getLunarDateString(), rc, DrawString.RIGHT, DrawString.TOP, margin);
			}
		}
		
		//DATE
		drawString.setTextSize(textSize);
        String ds = Integer.toString(calendar.get(Calendar.DATE));
		return drawString.drawHorizontal(canvas, ds, rc, xAlign, yAlign, margin);
	}

	@SuppressLint("SimpleDateFormat") 
	protected int drawWeek(Canvas canvas, boolean dayOfWeek, int color, Paint p)
	{
		// Returns 0 when dayOfWeek is false, otherwise the weekday's baseline: rc.top plus the
		// measured text height.
		int y = 0;
		if (dayOfWeek)
		{
			// EEEE gives the full weekday name in the default locale.
			SimpleDateFormat f = new SimpleDateFormat("EEEE");
			String ws = f.format(calendar.getTime());
			p.setColor(color);
			p.setTextSize(MyDimension.get(R.dimen.MC_WEEK_TEXT_SIZE));
			p.getTextBounds(ws, 0, ws.length(), textBounds);
			y = rc.top + textBounds.height();
			p.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(ws, rc.left + rc.width() / 2, y, p);
		}

		return y;
	}
	
	@SuppressLint("SimpleDateFormat")
	protected int drawWeekAndToday(Canvas canvas, boolean dayOfWeek, int color, Paint p)
	{
		int y;

		// The today label reuses p's text size and CENTER alignment, which drawWeek sets only when
		// dayOfWeek is true; it is drawn at rc.top plus its own height, in the weekday's row.
		y = drawWeek(canvas, dayOfWeek, color, p);

		if (isToday())
		{
			String ts = context.getResources().getString(R.string.today);
			p.setColor(0xffb39930);
			p.getTextBounds(ts, 0, ts.length(), textBounds);
			y = rc.top + textBounds.height();
			canvas.drawText(ts, rc.left + rc.width() / 2, y, p);
		}

		return y;
	}

	protected boolean isToday()
	{
		boolean ret = false;

		// Compares year, month and day of month with a new default Calendar for the current time;
		// hours and smaller fields are ignored.
		Calendar calNow = Calendar.getInstance();
		if (calNow.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) &&
			calNow.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
			calNow.get(Calendar.DATE) == calendar.get(Calendar.DATE))
		{
			ret = true;
		}

		return ret;
	}

	// gray lowers the alpha of every colour
	public static void getColors(Calendar calendar, int [] colors, boolean gray)
	{
        // Sunday cells use red, other days dark gray. The gray mask 0x3fffffff keeps the RGB bits
        // and cuts alpha from 0xff to 0x3f, e.g. Color.RED 0xffff0000 becomes 0x3fff0000.
        boolean sunday = Calendar.SUNDAY == calendar.get(Calendar.DAY_OF_WEEK);
        
		colors[COLOR_WEEK] = (sunday? Color.RED : Color.DKGRAY);
		
		colors[COLOR_DATE] = colors[COLOR_WEEK] & (gray? 0x3fffffff : 0xffffffff);
		
		// Clearing the 0xbbbbbb bits from all-ones leaves 0xff444444, or 0x3f444444 when gray.
		colors[COLOR_LUNAR_DATE] = (gray? 0x3fffffff : 0xffffffff) & ~0xbbbbbb;
		
		colors[COLOR_SOLAR_TERM] = (gray? 0x3fffffff : 0xffffffff) & ~0x79d611;
        
        // Holiday colour is the weekday colour under the same mask, so it equals COLOR_DATE.
        colors[COLOR_HOLIDAY] = (gray? 0x3fffffff : 0xffffffff) & colors[COLOR_WEEK];

        // The day-off colour is red on every weekday, not only Sunday.
        colors[COLOR_DAY_OFF] = Color.RED & (gray? 0x3fffffff : 0xffffffff);
	}
	
	public void onClick()
	{
		// Nothing
	}
}
