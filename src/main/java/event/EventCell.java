/*
 * Stores a day cell's event blocks as a flat list read as a grid numX blocks wide, so row r starts
 * at index r × numX. Reading past the end appends hidden blocks. occupyLine claims a block and
 * every later block in its row for one event, and returns the area covered.
 */
package event;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

import widget.WidgetDayCell;

public class EventCell extends ArrayList<EventBlock> {
	public WidgetDayCell dayCell;
	
	private int numX;
	private int blockDimension;

	private int blockCount = 0;

	public EventCell(int num_x, int blockDimension) {
		this.numX = num_x;
		this.blockDimension = blockDimension;
	}

	@Override
	public EventBlock get(int index) {
		EventBlock eb;

		// Past the end, one hidden block carrying the requested index is appended and returned.
		if (index >= size()) {
			eb = new EventBlock(this, index, this.blockDimension);
			eb.hidden = true;
			this.add(eb);
		} else {
			eb = super.get(index);
		}

		return eb;
	}

	public Rect occupyLine(long id, int from) {
		int right = 0;
		Rect rc = null;
		
		EventBlock eb = get(from);

		// Only the first block is checked; later blocks in the row are taken over even if another
		// id holds them.
		if (!eb.isOccupied(id)) {
			rc = get(from).getRect();
			
			// With numX 7 and from 9, the row ends before (9/7+1)×7 = 14, so blocks 9 to 13 are
			// claimed. The rectangle then stretches to block 13's borderRight.
			for (int i = from; i < ((from / numX + 1) * numX); i++) {
				eb = get(i);
				eb.occupy(id);
				right = eb.borderRight;
			}
			
			rc.right = right;
		}

		return rc;
	}

	public void newBlock() {
		// blockCount counts only blocks added here, not hidden blocks appended by get.
		this.add(new EventBlock(this, blockCount++, blockDimension));
	}

	public EventBlock getNextRowBlock(EventBlock eb) {
		int i = eb.index + numX;
		EventBlock ret = null;
		// Checks size first, so unlike get this never creates a block and returns null past the
		// end.
		if (i < this.size()) {
			ret = this.get(i);
		}
		return ret;
	}

	public EventBlock getRowFirstBlock(EventBlock eb) {
		// eb.index / numX is already integer division; with numX 7 and index 10 this gives 7.
		int i = (int) (numX * Math.floor(eb.index / numX));
		return this.get(i);
	}

	public void drawFrame(Canvas canvas, Paint p) {
		for (EventBlock bb : this) {
			bb.drawFrame(canvas, p);
		}
	}
	
	@Override
	public String toString() {
		String s = "";
		
		int i = 0;
		for (EventBlock eb : this) {
			s += String.format("[%d]", eb.id);
			// Starts a new line after every numX blocks.
			if (numX - 1 == i++ % numX) {
				s += "\n";
			}
		}
		
		return s;
	}
	
	public int getLineFirstNum(int index) {
		return numX * (index / numX);
	}
}
