/*
 * Turns touch gestures on a calendar surface into page-slide animations. onTouchEvent feeds a
 * gesture detector whose scroll callback reports the total offset from the finger-down point along
 * the dominant axis. pan() records the images, direction and distance, and draws both pages
 * composed at that offset. On release, onActionUp decides from speed or distance whether the page
 * turns, animates to the end or back, and notifies OnCompleteListener. scrollHorizontal and
 * scrollDown run the same animation without a gesture. All drawing blocks the calling thread,
 * which sleeps between frames.
 */
package switcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import calendar.BaseCalendarView;

public class PanTask {
	private int width, height;
	public static final int DIR_SCROLL_NONE = 0;
	public static final int DIR_SCROLL_LEFT = 1;
	public static final int DIR_SCROLL_RIGHT = 2;
	public static final int DIR_SCROLL_UP = 3;
	public static final int DIR_SCROLL_DOWN = 4;

	/**
	 * Each animation frame moves MOVE_STEP pixels and then sleeps DELAY ms. FLING_THRESHOLD is in
	 * pixels per millisecond, so 1 means 1000 px/s.
	 */
	private final int DELAY = 5;
	private final int MOVE_STEP = 40;
	private final float FLING_THRESHOLD = 1f;
	/**
	 * isHorizontal, direction, scrollDistance, the images and toCalendarView hold the state of the
	 * latest pan or scroll call, which onActionUp and step reuse when the finger lifts.
	 */
	private boolean isHorizontal, disableHorizontal;
	private boolean isLongPress;
	private int direction;
	private int scrollDistance;
	private int position;
	/**
	 * opImage is the reused offscreen frame; mainImage is the page being left and toImage the page
	 * coming in.
	 */
	private Bitmap mainImage, toImage, opImage;
	private BaseCalendarView toCalendarView;
	private MotionEvent downEvent;
	private long downTime;

	private GestureDetectorCompat gestureDetector;

	public interface OnTaskListener {
		boolean onScroll(int direction, int distance);

		boolean onSingleTapUp(int x, int y);

		boolean onShowMask(int x, int y);

		boolean onHideMask();

		void onPrepareChange();
	}

	public interface OnCompleteListener {
		void onComplete(BaseCalendarView toCalendarView, int direction,
				int position);
	}

	private OnTaskListener taskListener;
	private OnCompleteListener compListener;

	public PanTask(Context ctx, OnTaskListener l1, OnCompleteListener l2) {
		taskListener = l1;
		compListener = l2;
		gestureDetector = new GestureDetectorCompat(ctx, onGestureListener);
	}

	private GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (taskListener != null) {
				// Uses the full offset since the down event rather than the per-callback
				// distanceX/Y, so listeners get an absolute distance. Returning false keeps a
				// scroll from counting as consumed in onTouchEvent.
				int dx = (int) (e2.getX() - e1.getX());
				int dy = (int) (e2.getY() - e1.getY());
				if (Math.abs(dx) > Math.abs(dy)) {
					int dir = dx > 0 ? DIR_SCROLL_RIGHT : DIR_SCROLL_LEFT;
					int dist = dx;
					if (!disableHorizontal)
						taskListener.onScroll(dir, dist);
				} else {
					int dir = dy > 0 ? DIR_SCROLL_DOWN : DIR_SCROLL_UP;
					int dist = dy;
					taskListener.onScroll(dir, dist);
				}
			}
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			Log.d("aaa", "onSingleTapUp");
			if (taskListener != null)
				taskListener.onSingleTapUp((int) e.getX(), (int) e.getY());
			// Returning true marks the tap as consumed, so the matching ACTION_UP in onTouchEvent
			// skips the snap and page-turn logic.
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// Flags the gesture so its ACTION_UP neither snaps back nor turns the page.
			isLongPress = true;
			Log.d("aaa", "onLongPress");
		}
	};

	/**
	 * Must be set before the first frame: opImage is created once at this size and is not resized
	 * later.
	 */
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * 根据滑动距离手工拖放
	 */
	public void pan(SurfaceHolder holder, int direction, int dist,
			Bitmap mainImage, Bitmap toImage, BaseCalendarView toCalendarView,
			int position) {
		scrollDistance = dist;
		this.mainImage = mainImage;
		this.toImage = toImage;
		this.direction = direction;
		this.toCalendarView = toCalendarView;
		this.position = position;
		// Horizontal only for LEFT or RIGHT; any other direction composes vertically.
		isHorizontal = direction == DIR_SCROLL_LEFT
				|| direction == DIR_SCROLL_RIGHT;
		prepareOpImage(dist);
		drawImage(holder, opImage);
	}

	/**
	 * 使SurfaceView 滚动至 toCalendarView 水平
	 */
	public void scrollHorizontal(SurfaceHolder holder, Bitmap mainImage,
			Bitmap toImage, BaseCalendarView toCalendarView, int position,
			int direction, OnCompleteListener l) {
		scrollDistance = 0;
		isHorizontal = true;
		this.mainImage = mainImage;
		this.toImage = toImage;
		this.direction = direction;
		this.toCalendarView = toCalendarView;
		this.position = position;
		// Starts from offset 0 and animates a full page width in the given direction. The listener
		// receives DIR_SCROLL_NONE, and mainImage is recycled afterwards, so the caller must not
		// draw it again.
		prepareOpImage(0);
		drawImage(holder, opImage);
		panHorizontal(holder, 0, direction);
		if (l != null)
			l.onComplete(toCalendarView, DIR_SCROLL_NONE, position);

		// 释放Bitmap
		mainImage.recycle();
	}

	/**
	 * 同上，无监听 监听固定为 compListener
	 */
	public void scrollHorizontal(SurfaceHolder holder, Bitmap mainImage,
			Bitmap toImage, BaseCalendarView toCalendarView, int position,
			int direction) {
		scrollHorizontal(holder, mainImage, toImage, toCalendarView, position,
				direction, compListener);
	}

	/**
	 * 使SurfaceView 向下滚动 toCalendarView
	 */
	public void scrollDown(SurfaceHolder holder, Bitmap mainImage,
			Bitmap toImage, BaseCalendarView toCalendarView, int position) {
		scrollDistance = 0;
		isHorizontal = false;
		this.mainImage = mainImage;
		this.toImage = toImage;
		this.direction = DIR_SCROLL_DOWN;
		this.toCalendarView = toCalendarView;
		this.position = position;
		prepareOpImage(0);
		drawImage(holder, opImage);
		panVertical(holder, 0, DIR_SCROLL_DOWN);
		// The loop stops short of height, so the whole incoming page is drawn once more to finish
		// exactly in place.
		drawImage(holder, toImage);
		if (compListener != null)
			compListener.onComplete(toCalendarView, direction, position);

		// 释放Bitmap
		mainImage.recycle();
	}

	private void drawImage(SurfaceHolder holder, Bitmap img) {
		Canvas c = holder.lockCanvas();
		c.drawBitmap(img, 0f, 0f, null);
		holder.unlockCanvasAndPost(c);
	}

	/**
	 * Strict comparison against half the size, using integer division: with width 480, more than
	 * 240 px is needed.
	 */
	private boolean isOverHalfWay(int dist) {
		boolean ret;
		if (isHorizontal)
			ret = Math.abs(dist) > width / 2;
		else
			ret = Math.abs(dist) > height / 2;
		return ret;
	}

	/**
	 * Example: width 480, direction LEFT, dist -100 draws the current page at x -100 and the
	 * incoming page right beside it at x 380. For RIGHT with dist 100 they sit at 100 and -380.
	 */
	private void prepareOpImage(int dist) {
		if (opImage == null) {
			opImage = Bitmap.createBitmap(width, height,
					Bitmap.Config.RGB_565);
		}
		Canvas c = new Canvas(opImage);
		if (isHorizontal) {
			c.drawBitmap(mainImage, dist, 0f, null);
			c.drawBitmap(toImage, (DIR_SCROLL_LEFT == direction ? width : -width) + dist, 0f, null);
		} else {
			c.drawBitmap(mainImage, 0f, dist, null);
			c.drawBitmap(toImage, 0f, (DIR_SCROLL_UP == direction ? height : -height) + dist, null);
		}
	}

	private void showStep(SurfaceHolder sh, int dist) {
		prepareOpImage(dist);
		drawImage(sh, opImage);
		sleep(DELAY);
	}

	private void sleep(int t) {
		try {
			Thread.sleep(t);
		} catch (Exception e) {
		}
	}

	private void step(SurfaceHolder holder, boolean isFlingPassed) {
		if (isHorizontal) {
			// The XOR picks the animation. A drag to the left (negative) that passed continues
			// LEFT to -width, and one that did not pass goes RIGHT back to 0; drags to the right
			// mirror this. Vertical uses the same rule with DOWN and UP.
			int direction = (scrollDistance < 0) ^ (isFlingPassed | isOverHalfWay(scrollDistance)) ? DIR_SCROLL_RIGHT
					: DIR_SCROLL_LEFT;
			panHorizontal(holder, scrollDistance, direction);
		} else {
			int direction = (scrollDistance < 0) ^ (isFlingPassed | isOverHalfWay(scrollDistance)) ? DIR_SCROLL_DOWN
					: DIR_SCROLL_UP;
			panVertical(holder, scrollDistance, direction);
		}
	}

	/**
	 * 水平滚动，方向为 DIR_SCROLL_LEFT 或 DIR_SCROLL_RIGHT
	 */
	public void panHorizontal(SurfaceHolder holder, int distance, int direction) {
		int dist;
		switch (direction) {
		case DIR_SCROLL_LEFT:
			// The end point is a full page if the drag already points this way, otherwise 0 to
			// snap back. With width 480 and distance -100, the frames are -100, -140 and so on
			// down to -460: ten frames that stop short of -480. Callers draw the final image
			// afterwards.
			for (dist = distance, distance = distance <= 0 ? -width : 0; dist >= distance; dist -= MOVE_STEP) {
				showStep(holder, dist);
			}
			break;
		case DIR_SCROLL_RIGHT:
			for (dist = distance, distance = distance >= 0 ? width : 0; dist <= distance; dist += MOVE_STEP) {
				showStep(holder, dist);
			}
			break;
		}
	}

	/**
	 * 垂直滚动，方向为 DIR_SCROLL_UP 或 DIR_SCROLL_DOWN
	 */
	public void panVertical(SurfaceHolder holder, int distance, int direction) {
		int dist;
		switch (direction) {
		case DIR_SCROLL_UP:
			// Same as panHorizontal, but the strict comparison excludes the end point itself.
			for (dist = distance, distance = distance <= 0 ? -height : 0; dist > distance; dist -= MOVE_STEP) {
				showStep(holder, dist);
			}
			break;
		case DIR_SCROLL_DOWN:
			for (dist = distance, distance = distance >= 0 ? height : 0; dist < distance; dist += MOVE_STEP) {
				showStep(holder, dist);
			}
			break;
		}
	}

	public boolean onTouchEvent(SurfaceHolder holder, MotionEvent me) {
		// Always returns true so the surface keeps receiving the rest of the gesture.
		boolean res = gestureDetector.onTouchEvent(me);
		switch (me.getAction()) {
		case MotionEvent.ACTION_DOWN:
			isLongPress = false;
			// The last down's copy is recycled here, not on the way up, since a tap, long press or
			// blocked drag never reaches onActionUp.
			if (downEvent != null)
				downEvent.recycle();
			downEvent = MotionEvent.obtain(me);
			downTime = SystemClock.uptimeMillis();
			if (taskListener != null)
				taskListener.onShowMask((int) me.getX(), (int) me.getY());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			Log.d("aaa", "ACTION_UP");
			// A release is ignored after a long press, after a tap the detector consumed, or for a
			// mostly horizontal drag while horizontal panning is disabled. Any other release may
			// snap back or turn the page.
			if (!this.isLongPress)
				if (res)
					;
				else if (checkIfDisabled(me))
					;
				else
					onActionUp(holder, me);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			break;
		}
		return true;
	}

	/**
	 * Mirrors onScroll: with horizontal panning off, a release mostly sideways from the down point
	 * was never panned, so it must not snap either.
	 */
	private boolean checkIfDisabled(MotionEvent e) {
		boolean ret = false;
		if (disableHorizontal) {
			int dx = (int) (downEvent.getX() - e.getX());
			int dy = (int) (downEvent.getY() - e.getY());
			ret = Math.abs(dx) > Math.abs(dy) ? true : false;
		}
		return ret;
	}

	private boolean onActionUp(SurfaceHolder holder, MotionEvent me) {
		// Either a fast release or a drag beyond half the page turns it.
		boolean isFlingPassed = isVelocityOverThreshold(me);
		if (!isFlingPassed)
			isFlingPassed = isOverHalfWay(scrollDistance);

		if (isFlingPassed) {
			if (taskListener != null)
				taskListener.onPrepareChange(); // 通知状态机状态改变
		}
		step(holder, isFlingPassed);
		// Covers the last animation frame, which can stop up to MOVE_STEP short of the end.
		drawImage(holder, (isFlingPassed | isOverHalfWay(scrollDistance)) ? toImage
				: mainImage);

		// 清零，等待以后再动
		scrollDistance = 0;

		// 如果被放下，则出发翻页
		if (isFlingPassed)
			if (compListener != null)
				compListener.onComplete(toCalendarView, direction, position);

		return false;
	}

	private boolean isVelocityOverThreshold(MotionEvent me) {
		boolean ret = false;
		long tt = SystemClock.uptimeMillis() - downTime;
		// The tt > 0 guard avoids dividing by zero. For example, 300 px in 200 ms is 1.5 px/ms,
		// which is over the threshold. Only the axis of the current pan counts.
		if (tt > 0) {
			float vx = Math.abs((downEvent.getX() - me.getX()) / tt);
			float vy = Math.abs((downEvent.getY() - me.getY()) / tt);
			if (isHorizontal)
				ret = (vx > FLING_THRESHOLD) ? true : false;
			else
				ret = (vy > FLING_THRESHOLD) ? true : false;
		}
		return ret;
	}

	public void disablePanHorizontal() {
		this.disableHorizontal = true;
	}

	public void enableAll() {
		this.disableHorizontal = false;
	}
}
