/*
 * Draws one day of the week widget onto its base cell bitmap: the day of month at the top left,
 * the short weekday name at the top right, and the lunar date centred at the bottom.
 * getBlockAreaHeight gives the height left for event blocks between the header and the lunar line,
 * and MyWidgetProvider uses it to work out how many block rows fit.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import calendar.LunarCalendar;

import cells.DateCell;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class WidgetDayCell extends WidgetCell
{
	private final boolean DRAW_FRAME=false;
	private static final int marginRight=4,marginBottom=4;

	/**
	 * Subtracts the header size, the bottom margin and the height of a sample glyph measured with
	 * p at its current text size. For example, a height of 200, a text size of 30 and a 12 px
	 * glyph give 200 - 30 - 4 - 12 = 154.
	 */
	public static int getBlockAreaHeight(float cellHeight,int textSize,Paint p)
	{
		Rect rc=new Rect();
		String s="\u65e5";
		p.getTextBounds(s,0,s.length(),rc);
		return (int)(cellHeight-textSize-marginBottom-rc.height());
	}
	
	public WidgetDayCell(Context context,boolean isToday,int index,int width,int height,Calendar calendar,int textSize,Paint dayP,Paint weekP,Paint strokeP)
	{
		super(context,isToday,index,width,height,calendar,strokeP);
		
		int[] colors=new int[DateCell.COLOR_COUNT];
		DateCell.getColors(calendar,colors,false);
		
		Canvas canvas=new Canvas(cellImage);
		
		drawDay(canvas,textSize,colors[DateCell.COLOR_DATE],calendar,dayP);
		drawWeek(canvas,textSize,colors[DateCell.COLOR_WEEK],weekP);
		// Drawn last at two thirds of the header size. It leaves dayP centre-aligned, which is why
		// drawDay sets LEFT again for the next cell.
		drawLunar(canvas,0.66f*textSize,dayP);
	}
	
	private void drawDay(Canvas canvas,int textSize,int dayColor,Calendar calendar,Paint p)
	{
		String s=String.format("%s",calendar.get(Calendar.DAY_OF_MONTH));
		
		p.setTextAlign(Paint.Align.LEFT);
		p.setTextSize(textSize);
		p.setColor(dayColor);
		// The baseline at y = textSize keeps the digits inside the header band, which is where the
		// event rect in MyWidgetProvider begins.
		canvas.drawText(s,0,textSize,p);
	}
	
	private void drawWeek(Canvas canvas,float textSize,int color,Paint p)
	{
		String s;
		SimpleDateFormat sdf;
		p.setTextAlign(Paint.Align.RIGHT);
		p.setTextSize(0.66f*textSize);
		sdf=new SimpleDateFormat("EEE");
		s=sdf.format(calendar.getTime());
		
		p.setColor(color);
		// Right-aligned 4 px from the cell edge on the same baseline as the day number, so the two
		// share one header line.
		canvas.drawText(s,cellWidth-marginRight,textSize,p);
	}
	
	private int drawLunar(Canvas canvas,float textSize,Paint p)
	{
		int holidayColor=0;
		LunarCalendar lunarCalendar=LunarCalendar.getInstance();
		LunarCalendar.Date lunarDate=lunarCalendar.getDate(this.calendar);
		// Nothing is drawn when LunarCalendar has no date for this calendar. Otherwise the text
		// sits centred, with its baseline marginBottom above the cell bottom.
		if(lunarDate!=null)
		{
			p.setTextSize(textSize);
			p.setTextAlign(Paint.Align.CENTER);
			String s=lunarDate.getLunarDateString();
			int x=cellWidth/2;
			int y=cellHeight-marginBottom;
			canvas.drawText(s,x,y,p);
		}
		return holidayColor;
	}
}
