/*
 * Draws a larger day cell: the lunar date along the bottom, the day number at the top left, and a
 * solar term or holiday in the space between. draw first shrinks rc from the bottom to the value
 * the lunar line returns. drawMainArea then draws the day number and moves rc.top below it, so the
 * term or holiday text is laid out only in what is left. A holiday text from ServiceHandler's
 * list, when present, replaces the lunar calendar's own holiday text and switches to the day-off
 * colour. For zh locales the texts are drawn as vertical columns in portrait or centred rows in
 * landscape; other locales get the solar term wrapped with StaticLayout, turned a quarter turn in
 * portrait unless fromWeek is set.
 */
package cells;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import calendar.LunarCalendar;

import com.telrivo.p103_2.R;

import holiday.Holiday;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import main.MyDimension;
import main.ServiceHandler;

public class LunarDateCell extends DateCell
{
	private boolean fromWeek;
    /**
     * Gap between the two texts in drawSingle and drawDouble; the local margin variables in the
     * other methods hide this field.
     */
    private int margin = 16;	// text margin

	public LunarDateCell(Context context, Calendar c, DrawString drawString, Rect rc, boolean fromWeek)
	{
		super(context, c, drawString, rc);
		
		this.fromWeek = fromWeek; 
	}

	public LunarDateCell(Context context, Calendar c, DrawString drawString, Rect rc)
	{
	    this(context, c, drawString, rc, false);
	}
	
	@Override
	public Rect draw(Canvas canvas, boolean gray, boolean dayOfWeek, Paint wp)
	{
		// ld is used below without a null check, so LunarCalendar must return a date for this
		// calendar.
		LunarCalendar.Date ld = LunarCalendar.getInstance().getDate(calendar);

		String holidayString = null;
		ArrayList<Holiday.Item> holidayList = ServiceHandler.getHolidayList();
		if (holidayList != null)
    		holidayString = Holiday.getText(calendar, holidayList);
		
		getColors(calendar, colors, gray);
		
		// BOTTOM alignment returns one text height above the lunar line, which becomes the new
		// bottom of the free area.
		rc.bottom = drawLunarDate(canvas, ld);
		
		drawMainArea(canvas, ld, holidayString);

		return rc;
	}
	
	private int drawLunarDate(Canvas canvas, LunarCalendar.Date ld)
	{
		String ldt = ld.getLunarDateString();
		int color = colors[COLOR_LUNAR_DATE];
		float textSize = MyDimension.get(R.dimen.LC_LUNAR_TEXT_SIZE);
		int margin = MyDimension.get(R.dimen.LDC_LUNAR_DATE_MARGIN);
		drawString.setColor(color);
		drawString.setTextSize(textSize);
		int y = drawString.drawHorizontal(canvas, ldt, rc, DrawString.CENTER, DrawString.BOTTOM, margin);
		
		return y;
	}
	
	private void drawMainArea(Canvas canvas, LunarCalendar.Date ld, String holidayString)
	{
		int color;

		//FROM SOLAR TERMS && HOLIDAYS
		String solarTermString = ld.getSolarTermString();
		String holidayText = ld.getHolidayString();
		
		color = colors[COLOR_HOLIDAY];
		if (holidayString != null)
		{
		    holidayText = holidayString;
        	color = colors[COLOR_DAY_OFF];
		}
		
        // Draw date
        float textSize = MyDimension.get(R.dimen.LC_DATE_TEXT_SIZE);
        int margin = MyDimension.get(R.dimen.LDC_DATE_MARGIN);
		// The lunar date is turned off here because drawLunarDate already drew it; rc.top moves to
		// the day number's baseline.
		rc.top = drawDate(canvas, colors[COLOR_DATE], (int)textSize, DrawString.LEFT, DrawString.TOP, margin, false);
		// Locale.TAIWAN's language is zh, so any Chinese locale takes this branch. When both texts
		// are null, nothing is drawn.
		if (Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.TAIWAN.getLanguage()))
		{
		    if (solarTermString != null && holidayText != null)
	    	{
		        drawDouble(canvas, holidayText, color, solarTermString, colors[COLOR_SOLAR_TERM]);
	    	}
		    else if (solarTermString != null && holidayText == null)
	    	{
	    		drawSingle(canvas, solarTermString, colors[COLOR_SOLAR_TERM]);
	    	}
		    else if (solarTermString == null && holidayText != null)
		    {
		        drawSingle(canvas, holidayText, color);
		    }
		}
		else
		    drawEnglish(canvas, solarTermString, color);
	}
	
	private void drawEnglish(Canvas canvas, String text, int color)
	{
		if (text == null) 
			return;

		float textSize = MyDimension.get(R.dimen.LC_MAIN_TEXT_SIZE);
		
	    // Portrait rotates the text only when fromWeek is false; the single & evaluates both
	    // sides.
	    boolean rotated = Configuration.ORIENTATION_PORTRAIT == context.getResources().getConfiguration().orientation & !fromWeek;
	          
		// Texts of four or more chars are drawn at three quarters size, e.g. 40 becomes 30.
		if (text.length() >= 4)
            textSize *= 3f / 4f;
		drawString.setTextSize(textSize);
		drawString.setTextAlign(Paint.Align.CENTER);

		// Make StaticLayout
		StaticLayout staticLayout = new StaticLayout(text, new TextPaint(drawString), rotated ? rc.height() : rc.width(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);

        int xBase = (rc.left + rc.right) / 2, yBase = (rc.top + rc.bottom) / 2;
        if (rotated)
        {
            // save and restore bracket the rotation so that later drawing on the canvas is not
            // turned.
            canvas.save();
            canvas.rotate(90, xBase, yBase);
        }

        // Paint StaticLayout
        for (int i=0; i<staticLayout.getLineCount(); i++)
        {
            String line = text.substring(staticLayout.getLineStart(i), staticLayout.getLineEnd(i));
	        int y = (int)(rc.bottom - (staticLayout.getLineCount() - i - 1) * textSize);
	        y = (int)(y - (rc.height() - staticLayout.getLineCount() * textSize) / 2f);
	        canvas.drawText(line, xBase, y, drawString);
        }
        
        if (rotated)
            canvas.restore();
	}

    private void drawSingle(Canvas canvas, String str, int color)
	{
		float textSize = MyDimension.get(R.dimen.LC_MAIN_TEXT_SIZE);
		if (str.length() >= 4)
            textSize *= 3f / 4f;
		drawString.setTextSize(textSize);
		// orientation was read at construction; any value other than these two draws nothing.
		switch (orientation)
        {
        case Configuration.ORIENTATION_PORTRAIT:
            drawString.drawVerticalCenter(canvas, rc, margin, new DrawString.ColorText(str, color));
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            drawString.drawHorizontalCenter(canvas, rc, margin, new DrawString.ColorText(str, color));
            break;
        }
	}
	
	private void drawDouble(Canvas canvas, String str1, int color1, String str2, int color2)
	{
	    // Uses a fixed double size without drawSingle's three-quarter shrink; str1 takes the first
	    // row or column.
	    drawString.setTextSize(MyDimension.get(R.dimen.LC_DOUBLE_TEXT_SIZE));
	    switch (orientation)
        {
        case Configuration.ORIENTATION_PORTRAIT:
            drawString.drawVerticalCenter(canvas, rc, margin, new DrawString.ColorText(str1, color1), new DrawString.ColorText(str2, color2));
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            drawString.drawHorizontalCenter(canvas, rc, margin, new DrawString.ColorText(str1, color1), new DrawString.ColorText(str2, color2));
            break;
        }

	}
}
