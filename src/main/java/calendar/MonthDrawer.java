/*
 * Paints a miniature month on a canvas as a 7 by 7 grid: a header row built from the first seven
 * characters of weekString, six rows of days, and the month number drawn large and faint in the
 * centre behind them. Callers fill the public fields first: the paints, textBounds, the month and
 * the selected date, the area, and a dateList of at least 42 days in which null entries stay
 * blank. drawNoBorder collects highlight rectangles around the selected date while it lays out the
 * days and fills them last, over the text.
 */
package calendar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MonthDrawer {
	public static final int HIGHLIGHT_NONE = 0;
	public static final int HIGHLIGHT_WEEK = 1;
	public static final int HIGHLIGHT_DAYS = 2;
	public Paint fillP, strokeP, textP;
	public Rect textBounds;
	public int bkColor = Color.WHITE;
	public int highlightOption;
	/**
	 * Translucent fill drawn over the highlighted week or days.
	 */
	public int currentWeekColor = 0x3f7f7fff;
	public int year, month, date;
	public float offX, offY, width, height;
	public int monthTextColor = 0x7fcccccc;
	public int monthTextSize;
	public int dateTextSize;
	public String weekString;
	public int circleWidth;
	public boolean showToday;
	public List<Calendar> dateList;
	
	public void draw(Canvas canvas) {
		fillP.setColor(bkColor);
		canvas.drawRect(offX, offY, offX + width, offY + height, fillP);
		drawNoBorder(canvas);
	}
	
	public void drawNoBorder(Canvas canvas) {
		Calendar cal = null;
		float x1, y1, x2, y2, dx = 0, dy = 0, wx = 0, wy = 0;
		String s;
		int color, dayCounter = -1;
		// Becomes true at the selected date and stays true, so the row-end check below can add the
		// week rectangle; the empty-list test limits this to one row.
		boolean currentWeek = false;
		ArrayList<RectF> rcHighlight = new ArrayList<RectF>();
		drawMonthText(canvas);
		float ww = width / 7, hh = height / 7;
		textP.setTextSize(dateTextSize);
		textP.setTextAlign(Paint.Align.LEFT);
		// Row 0 holds the weekday letters, and cells 7 to 48 map to dateList indices 0 to 41.
		for (int i = 0; i < 49; ++i) {
			x1 = offX + i % 7 * ww;
			y1 = offY + i / 7 * hh;
			s = null;
			if (i < 7) {
				s = weekString.substring(i, i + 1);
			} else {
				cal = dateList.get(i - 7);
				if (null != cal) {
					s = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
					if ((year == cal.get(Calendar.YEAR))
							&& ((month - 1) == cal.get(Calendar.MONTH))
							&& (date == cal.get(Calendar.DAY_OF_MONTH))) {
						// dayCounter counts cells from the selected date; wx and wy mark the start
						// of the current row, and dx and dy mark the selected cell.
						currentWeek = true;
						dayCounter = 0;
						dx = x1;
						dy = y1;
					}
					if (0 == i % 7) {
						wx = x1;
						wy = y1;
					} else if (6 == i % 7) {
						if (currentWeek && (0 == rcHighlight.size()) && (HIGHLIGHT_WEEK == highlightOption)) {
							rcHighlight.add(new RectF(wx, wy, x1 + ww, y1 + hh));
						} else if ((dayCounter > 0) && (dayCounter < 7) && (HIGHLIGHT_DAYS == highlightOption)) {
							rcHighlight.add(new RectF(dx, dy, x1 + ww, y1 + hh));
						}
					}
					if (dayCounter >= 0) {
						if ((6 == dayCounter) && (HIGHLIGHT_DAYS == highlightOption)) {
							rcHighlight.add(new RectF(wx, wy, x1 + ww, y1 + hh));
						}
						++dayCounter;
					}
				}
			}
			if (null != s) {
				textP.getTextBounds(s, 0, s.length(), textBounds);
				x2 = x1 + (ww - textBounds.width()) / 2;
				y2 = y1 + (hh - textBounds.height()) / 2 + textBounds.height();
				color = 0 == i % 7 ? 0xffbf0000 : 0xff3f3f3f;
				if (null != cal) {
					// Days outside the selected month keep their colour but get alpha 0x3f.
					color &= ((month - 1) == cal.get(Calendar.MONTH)) ? 0xffffffff : 0x3fffffff;
				}
				textP.setColor(color);
				// cal is still null across the header row, so no circle is drawn there.
				if (showToday) {
					drawToday(canvas, cal, x1 + ww / 2, y1 + hh / 2, Math.min(ww, hh) / 2);
				}
				canvas.drawText(s, x2, y2, textP);
			}
		}
		highlight(canvas, rcHighlight);
	}
	
	private void highlight(Canvas canvas, ArrayList<RectF> rect) {
		switch (highlightOption) {
		case HIGHLIGHT_DAYS:
		case HIGHLIGHT_WEEK:
			fillP.setColor(currentWeekColor);
			for (RectF rc : rect) {
				canvas.drawRect(rc, fillP);
			}
		}
	}
	
	private void drawMonthText(Canvas canvas) {
		String s = Integer.toString(month);
		textP.setTextAlign(Paint.Align.LEFT);
		textP.setTextSize(monthTextSize);
		textP.setColor(monthTextColor);			
		textP.getTextBounds(s, 0, s.length(), textBounds);
		float x = offX + (width - textBounds.width()) / 2;
		float y = offY + (height + textBounds.height()) / 2;
		canvas.drawText(s, x, y, textP);
	}
	
	/**
	 * Draws a red ring of radius r when cal is today's date, and returns whether it did.
	 */
	private boolean drawToday(Canvas canvas, Calendar cal, float cx, float cy, float r) {
		boolean ret = false;
		if (null != cal) {
			Calendar today = Calendar.getInstance();
			if ((today.get(Calendar.YEAR) == cal.get(Calendar.YEAR))
					&& (today.get(Calendar.MONTH) == cal.get(Calendar.MONTH))
					&& (today.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH))) {
				strokeP.setColor(Color.RED);
				strokeP.setStrokeWidth(circleWidth);
				canvas.drawCircle(cx, cy, r, strokeP);
				ret = true;
			}
		}
		return ret;
	}
}
