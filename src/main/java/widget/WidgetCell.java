/*
 * Base widget cell that takes the cached bitmap for its index, sized to the cell, and paints the
 * background, which is highlighted when the cell is today. Subclasses draw their content on top of
 * cellImage after this constructor returns.
 */
package widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.telrivo.p103_2.R;

import java.util.Calendar;

import main.MyDimension;
import main.MyImageCacheCompact;

public class WidgetCell
{
	protected Rect textBounds=null;
	public int cellWidth,cellHeight;
	public Bitmap cellImage=null;
	protected Paint strokeP;
	protected Calendar calendar;

	public WidgetCell(Context context,boolean isToday,int index,int width,int height,Calendar calendar,Paint strokeP)
	{
		this.calendar=calendar;
		this.cellWidth=width;
		this.cellHeight=height;
		this.strokeP=strokeP;
		
		textBounds=new Rect();
		
		cellImage=MyImageCacheCompact.getInstance(context).getWidgetCellBitmap(index,cellWidth,cellHeight);
		Canvas canvas=new Canvas(cellImage);
		// This sets the width on the shared stroke paint, which affects every later user of that
		// paint.
		strokeP.setStrokeWidth(MyDimension.get(R.dimen.W_FRAME_WIDTH));
	
		canvas.drawColor(Color.WHITE);
		
		// Today's cell gets the 0xFFFFFF7F background; every other cell stays white.
		if(isToday)
		{
			canvas.drawColor(0xFFFFFF7F);
		}
		else
		{
			canvas.drawColor(Color.WHITE);
		}
	}
	
	public Canvas getCanvas()
	{
		return new Canvas(cellImage);
	}
}
