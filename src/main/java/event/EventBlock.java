/*
 * Models one square slot inside a cell rectangle. The slot records which event id holds it, has
 * its drawn edge clipped to the cell, and keeps an unclipped edge for overflow drawing.
 */
package event;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class EventBlock {
	private final int ID_HOLIDAY = -1;
	private final int ID_EMPTY = -2;

	public EventCell cell;

	public long id;
	public int index;
	public int dimension;

	public int left;
	public int top;

	public int right;
	public int borderRight;
	public int bottom;

	public boolean occupied;
	public boolean isFull;
	public boolean hidden;

	private Paint tp;

	public EventBlock(EventCell cell, int index, int dimension) {
		this.cell = cell;
		this.index = index;
		this.dimension = dimension;

		// ID_EMPTY marks a free block; isOccupied treats it as free for any id.
		id = ID_EMPTY;
		occupied = false;

		this.hidden = false;

		tp = new Paint();
		tp.setAntiAlias(true);
		tp.setTextAlign(Paint.Align.CENTER);
		tp.setStyle(Paint.Style.FILL);
		tp.setColor(0x7F000000);
		tp.setTextSize(26);
	}

	public void set(int left, int top, Rect cellRect) {
		this.left = left;
		this.top = top;
		// With dimension 50, left 180 and a cell right edge of 200, right becomes 200 and
		// borderRight 230.
		this.right = Math.min(dimension + left, cellRect.right);
		this.borderRight = Math.max(dimension + left, cellRect.right);
		this.bottom = Math.min(dimension + top, cellRect.bottom);

		// True only when the unclipped bottom lies strictly above the cell's bottom edge.
		this.isFull = (dimension + top) < cellRect.bottom;
	}

	public Rect getRect() {
		// A new Rect each call, so callers such as occupyLine can widen it without touching the
		// block.
		return new Rect(left, top, right, bottom);
	}
	
	public Rect getBorderRect() { // for extra view
		return new Rect(left, top, borderRight, bottom);
	}
	
	/**
	 * Overwrites any previous owner without checking; callers test isOccupied first.
	 */
	public void occupy(long id) {
		this.id = id;
		this.occupied = true;
	}
	
	public void drawFrame(Canvas canvas, Paint p) {
		// Centre uses integer division before conversion to float.
		float ox = (left + right) / 2;
		float oy = (top + bottom) / 2;
		
		canvas.drawText(Long.toString(id), ox, oy, tp);
		canvas.drawRect(left, top, right, bottom, p);
	}

	// return is ID conflict
	public boolean isOccupied(long id) {
		// True only when another event already holds the block: block id 7 asked about id 5 gives
		// true, while id 7 or an empty block gives false.
		return !((id == this.id) | (ID_EMPTY == this.id));
	}
}
