/*
 * Lays out and paints event bars on a grid of day cells, each split into blockNumX by blockNumY
 * blocks held in row-major order. `matrix` has one EventCell per day, and `set` must place each
 * cell's blocks in pixels before drawing. `draw` and `widgetDraw` first clear occupancy, then skip
 * cancelled, deleted or dayless events. A single-day event takes the first free block of its day.
 * A multi-day event claims a line in each day of a run and is drawn once per row segment. `draw`
 * paints onto one canvas, while `widgetDraw` renders each strip into a bitmap and copies slices
 * into each day's own canvas. `getIdArray` reads back which events occupy a cell.
 */
package event;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.provider.CalendarContract.Events;

import java.util.ArrayList;
import java.util.List;

import main.MyDimension;

import widget.WidgetDayCell;

public class EventDrawer
{
	private int cell_column_num;
	private int cell_row_num;
	
	private int   cellTextSize;
	private Context context;
	
	/**
	 * Blocks per cell horizontally and vertically; blockDimension and blockGap are their side
	 * length and spacing in pixels.
	 */
	private int blockNumX;
	private int blockNumY;
	private int blockDimension;
	private int blockGap;
	private int cellNum;
	
	private ArrayList<EventCell> matrix;

	public EventDrawer(Context context, 
			int cellNum, 
			int cell_column_num, 
			int cell_row_num, 
			int blockNumX, 
			int blockNumY, 
			int  blockDimension,
			int  blockGap)
	{
		this.context = context;
		this.cellNum = cellNum;
		this.cell_column_num = cell_column_num;
		this.cell_row_num    = cell_row_num;
		this.blockNumX = blockNumX;
		this.blockNumY = blockNumY;
		this.blockDimension = blockDimension;
		this.blockGap = blockGap;
		this.cellTextSize = MyDimension.getCellTextSize();   

		initMatrix();
	}

	private void initMatrix()
	{
		// 初始化事件格子矩阵
		if(this.matrix == null) 
		{
			// The capacity is only a size hint; the loop below fills exactly cellNum cells.
			this.matrix = new ArrayList<EventCell>(this.cell_column_num * this.cell_row_num);
		}
		
		this.matrix.clear();
		for(int cc = 0; cc < this.cellNum; cc ++)
		{
			EventCell cell = new EventCell(this.blockNumX, this.blockDimension);
			// Blocks are appended row by row, so index k maps to row k / blockNumX; set and
			// getFreeBlock depend on this order.
			for(int bb = 0; bb < this.blockNumX * this.blockNumY; bb ++)
			{
				cell.newBlock();
			}
			this.matrix.add(cell);
		}
	}

	/**
	 * Clears occupancy and block ids before each pass so layout starts fresh.
	 */
	private void resetMatrix()
	{
		for (EventCell cc : this.matrix) 
		{
			for (EventBlock eb : cc) 
			{
				eb.occupied = false;
				eb.id = -2;	// empty, as in a new block
			}
		}
	}
	
	/**
	 * Index must be below cellNum or matrix.get throws.
	 */
	public void set(int index, Rect rc)
	{
		EventCell ec = this.matrix.get(index);
		set(ec, rc);
	}

	/**
	 * Attaching the day cell is required before widgetDraw, which draws through cell.dayCell.
	 */
	public void set(int index, Rect rc, WidgetDayCell wdc)
	{
		EventCell ec = this.matrix.get(index);
		ec.dayCell = wdc;
		set(ec, rc);
	}
	
	private void set(EventCell ec, Rect rc)
	{
		int k = 0;
		for(int y = 0; y < this.blockNumY; y ++)
		{
			// For example, with gap 2, dimension 10 and rc.top 100, row 0 starts at 102 and row 1
			// at 114; x follows the same formula from rc.left.
			int by = rc.top + this.blockGap + (this.blockGap + this.blockDimension) * y;
			for(int x = 0; x < this.blockNumX; x ++)
			{
				int bx = rc.left + this.blockGap + (this.blockGap + this.blockDimension) * x;
				EventBlock eb = ec.get(k);
				eb.set(bx, by, rc);
				k ++;
			}
		}
	}
	
	public void widgetDraw(List<EventInfo> data) 
	{
		resetMatrix();
		// Text size is 60 percent of the block side, for example 12 for a 20-pixel block.
		this.cellTextSize = (int)(0.6f * this.blockDimension);
		
		for (EventInfo ei : data) 
		{
			if(Events.STATUS_CANCELED == ei.status) continue;
			if(ei.deleted != 0) continue;
			if(ei.daysInfo == null) continue;
			
			// getOnlyOneDay yields -1 for an event spanning several days; the Integer is unboxed
			// for the comparison.
			Integer d = ei.daysInfo.getOnlyOneDay();
			if(-1 != d) 
			{
				// 单日事件
				EventBlock block = getFreeBlock(ei.eventId, d);
				if(block != null && !block.hidden && block.isFull ) 
				{
					// A holiday also claims the line of its block through occupyLine before being
					// drawn.
					if(ei.isHoliday()) block.cell.occupyLine(ei.eventId, block.index);
					ei.widgetDraw(this.context, block.cell.dayCell.getCanvas(), this.cellTextSize, block, 0);
				}
			}
			else 
			{
				// 多天事件
				for (List<Integer> wd : ei.daysInfo.days) 
				{
					drawMultiWidgetCells(this.context, ei, wd);
				}
			}
		}
	}
	
	/**
	 * For each day index, the method reuses the previous block index when that block is free,
	 * otherwise the first free block. Days whose cell is full are skipped.
	 */
	private ArrayList<WidgetRect> getWidgetRects(EventInfo ei, List<Integer> ia) 
	{
		ArrayList<WidgetRect> rcList = new ArrayList<WidgetRect>();
		
		WidgetRect rcAll = null;
		int blockIndex = 0;
		
		for (int n : ia) 
		{
			EventCell cell = this.matrix.get(n);
			EventBlock block = getFreeBlock(ei.eventId, cell, blockIndex);
			if(block == null) continue;
			if(rcAll == null) rcAll = new WidgetRect(cell, block.getRect());

			// When the claimed block lies on a different line than the preferred index, the
			// current strip is closed and a new one starts from this block.
			if(cell.getLineFirstNum(block.index) != cell.getLineFirstNum(blockIndex))
			{
				blockIndex = block.index;
				rcList.add(rcAll);
				rcAll = new WidgetRect(cell, block.getRect());
			}

			while(true) 
			{
				Rect rc = cell.occupyLine(ei.eventId, block.index);
				if(rc != null)
				{
					rcAll.expand(cell, rc.right);
					break;
				}
			}
		}
		
		// A span whose days are all full has no strip.
		if(rcAll != null) rcList.add(rcAll);
		
		return rcList;
	}
	
	/**
	 * The event is drawn once into a bitmap the size of the whole strip, then each cell receives
	 * its slice; the bitmap is recycled afterwards.
	 */
	private void drawMultiWidgetCells(Context context, EventInfo ei, List<Integer> ia) 
	{
		ArrayList<WidgetRect> rcList = getWidgetRects(ei, ia);
		
		for(WidgetRect wr : rcList) 
		{
			Bitmap bmp = Bitmap.createBitmap(wr.rc.width(), wr.rc.height(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			ei.draw(context, canvas, this.cellTextSize, new Rect(0, 0, wr.rc.width(), wr.rc.height()));

			int k = 0;
			for (EventCell cell : wr.cells) 
			{
				cell.dayCell.getCanvas().drawBitmap(bmp, wr.getSourceRect(k), wr.getDestinationRect(k), null);
				k ++;
			}
			bmp.recycle();
		}
	}
	
	/**
	 * Same pass as widgetDraw, but everything is painted onto one canvas with the current text
	 * size.
	 */
	public void draw(Canvas canvas, List<EventInfo> data) 
	{
		resetMatrix();
		
		for (EventInfo ei : data) 
		{
			if(Events.STATUS_CANCELED == ei.status) continue;
			if(ei.deleted != 0) continue;
			if(ei.daysInfo == null) continue;
			
			Integer d = ei.daysInfo.getOnlyOneDay();
			if(-1 != d) 
			{
				// 单日事件
				EventBlock block = getFreeBlock(ei.eventId, d);
				if(block != null && !block.hidden && block.isFull ) 
				{
					if(ei.isHoliday()) block.cell.occupyLine(ei.eventId, block.index);
					ei.draw(this.context, canvas, this.cellTextSize, block, 0);
				}
			}
			else 
			{
				// 多天事件
				for (List<Integer> wd : ei.daysInfo.days) 
				{
					drawMultiCells(canvas, ei, wd);
				}
			}
		}
	}
	
	/**
	 * One bar segment of a multi-day event: the block it starts in and the right edge reached by
	 * its last occupyLine.
	 */
	private class MultiCellRect
	{
		public int right;
		public EventBlock block;

		public MultiCellRect()
		{
		}

		public MultiCellRect(EventBlock block)
		{
			this();
			this.block = block;
		}
	}
	
	/**
	 * The first day takes the first free block, and later days ask getFreeLine for the same row. A
	 * change of row starts a new segment. A failure on one day is printed and that day skipped.
	 * Finally each segment with a block is drawn.
	 */
	private void drawMultiCells(Canvas canvas, EventInfo ei, List<Integer> ia) 
	{
		EventBlock block = null;
		ArrayList<MultiCellRect> mcrs = new ArrayList<MultiCellRect>();
		
		MultiCellRect mcr = new MultiCellRect();
		mcrs.add(mcr);
		
		for (int n : ia) 
		{
			try
			{
				EventCell cell = this.matrix.get(n);
				if(mcr.block == null) 
				{
					block = getFreeBlock(ei.eventId, cell);
					mcr.block = block;
				}
				else 
				{
					block = getFreeLine(ei.eventId, cell, block);
					if(cell.getLineFirstNum(block.index) != cell.getLineFirstNum(mcr.block.index))
					{
						mcr = new MultiCellRect(block);
						mcr.block = block;
						mcrs.add(mcr);
					}
				}
				
				if(block == null) continue;
				while(true) 
				{
					Rect rc = cell.occupyLine(ei.eventId, block.index);
					if(rc == null)
					{
						// When the line cannot be taken, the next row's block is tried and the
						// segment's start block moves with it.
						block = cell.getNextRowBlock(block);
						if(block != null) 
						{
							mcr.block = block;
							continue;
						}
					}
					mcr.right = rc.right;
					break;
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		for(MultiCellRect cellRect : mcrs) 
		{
			if(cellRect.block != null) ei.draw(this.context, canvas, this.cellTextSize, cellRect.block, cellRect.right);
		}
	}

	/**
	 * Returns the first block of eb's row if it is free, without occupying it here. Otherwise it
	 * walks row starts from block 0, occupies the first free one, and returns null when every row
	 * start is taken.
	 */
	private EventBlock getFreeLine(long id, EventCell cell, EventBlock eb)
	{
		EventBlock ret = null;
		
		EventBlock block = cell.getRowFirstBlock(eb);
		if(block.occupied) 
		{
			for(block = cell.get(0); block != null; block = cell.getNextRowBlock(block))
			{
				if(!block.occupied) 
				{
					block.occupy(id);
					ret = block;
					break;
				}
			}
		}
		else 
		{
			ret = block;
		}
		
		return ret;
	}
	
	private EventBlock getFreeBlock(long id, int index)
	{
		EventBlock ret = null;
		// Day indexes beyond the matrix yield null instead of throwing.
		if(index < this.matrix.size()) 
		{
			EventCell cell = this.matrix.get(index);
			ret = getFreeBlock(id, cell);
		}
		return ret;
	}
	
	/**
	 * Returns null when every block of the cell is occupied.
	 */
	private EventBlock getFreeBlock(long id, EventCell cell)
	{
		EventBlock ret = null;
		// Scanning in index order means the lowest free block, in row-major order, is the one
		// occupied with the id.
		for(int k = 0; k < this.blockNumX * this.blockNumY; k ++)
		{
			EventBlock block = cell.get(k);
			if(!block.occupied)
			{
				block.occupy(id);
				ret = block;
				break;
			}
		}
		
		return ret;
	}

	/**
	 * Trying blockIndex first keeps a strip on the same line across consecutive days; otherwise it
	 * falls back to the first free block.
	 */
	private EventBlock getFreeBlock(long id, EventCell cell, int blockIndex)
	{
		EventBlock ret;
		EventBlock block = cell.get(blockIndex);
		if(!block.occupied)
		{
			block.occupy(id);
			ret = block;
		}
		else 
		{
			ret = getFreeBlock(id, cell);
		}
		
		return ret;
	}
	
	/**
	 * Returns null when no block holds an event id (reset blocks hold -2). Only repeats next to
	 * each other are collapsed, so blocks with ids 5, 5, 7, 5 give [5, 7, 5].
	 */
	public List<Long> getIdArray(int index)
	{
		List<Long> ret = null;
		long lastId = -1;
		
		EventCell cell = this.matrix.get(index);
		for (EventBlock block : cell) 
		{
			if(block.id >= 0)
			{
				if(ret == null) ret = new ArrayList<Long>();
				if(block.id != lastId)
				{
					lastId = block.id;
					ret.add(block.id);
				}
			}
		}
		
		return ret;
	}

	@SuppressWarnings("unused")
	private void drawFrames(Canvas canvas)
	{
		Paint p = new Paint();
		p.setColor(0x7fcccccc);
		p.setStyle(Paint.Style.STROKE);
		p.setAntiAlias(true);
		p.setStrokeWidth(2);
		
		for (EventCell cc : this.matrix) 
		{
			cc.drawFrame(canvas, p);
		}
	}
	
	private void drawFrames()
	{
		Paint p = new Paint();
		p.setColor(0x7fcccccc);
		p.setStyle(Paint.Style.STROKE);
		p.setAntiAlias(true);
		p.setStrokeWidth(2);
		
		for (EventCell cc : this.matrix) 
		{
			cc.drawFrame(cc.dayCell.getCanvas(), p);
		}
	}

	/**
	 * A strip across cells of one row: rc starts as the first block's rectangle in that cell's
	 * coordinates and is widened by expand, while cells lists the days in order.
	 */
	private class WidgetRect
	{	
		public Rect rc;
		public ArrayList<EventCell> cells;
		
		private int cellWidth;
		private Rect sourceRect;
		private Rect destinationRect;
		
		public WidgetRect(EventCell cell, Rect rc)
		{
			this.rc = new Rect(rc);
			this.cells = new ArrayList<EventCell>();
			this.sourceRect = new Rect();
			this.destinationRect = new Rect();
			this.cellWidth = cell.dayCell.cellWidth;
		}
		
		public void expand(EventCell cell, int newRight)
		{
			if(this.cells.size() == 0) 
			{
				// 第一单元则修整右边坐标
				this.rc.right = newRight;
			}
			else 
			{
				// Width is measured from rc.left across the remaining part of the first cell, the
				// full cells between, and newRight in the last. For example, width 100, left 20,
				// two cells so far, newRight 30 gives 80 + 100 + 30 = 210, so the right edge is 230.
				this.rc.right = this.rc.left + (this.cellWidth - this.rc.left + (this.cells.size() - 1) * this.cellWidth + newRight);
			}
			this.cells.add(cell);
		}
		
		public Rect getSourceRect(int index)
		{
			// Slices are equal shares of the strip width; for example a 230-pixel strip over two
			// cells gives slices of 115.
			int w = this.rc.width() / this.cells.size();
			int x = index * w;
			this.sourceRect.set(x, 0, x + w, this.rc.height());
			return this.sourceRect;
		}
		
		public Rect getDestinationRect(int index)
		{
			// Only the first slice starts at the strip's left edge; later cells are drawn from x 0
			// up to the cell width.
			int i = (index == 0)? this.rc.left : 0;
			this.destinationRect.set(i, this.rc.top, this.cellWidth, this.rc.bottom);
			return this.destinationRect;
		}
	}
}
