/*
 * Builds the title bar by inflating its layout, pinning the bar area to the bottom at a
 * dimension-based height and placing the board text above it. It gives access to the four buttons,
 * the progress spinner and the title view. setTitle picks a color from the sign of an indicator
 * and paints the title and every button with it. Once the board is unlocked, a mostly vertical
 * fling asks the listener for permission and then runs a TitleBarAnimation down or up;
 * animationOnGoing stops a second animation from starting while one runs. The last instance built
 * is kept in a static field for getInstance.
 */
package titlebar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrivo.p103_2.R;

import main.MyDimension;

import weather.TitleView;

public class TitleBar extends FrameLayout {
	private TextView boardText;
	/**
	 * Background colors chosen by setTitle: PASS for a negative indicator, CURRENT for zero,
	 * FUTURE for a positive one.
	 */
	private final int PASS_COLOR = 0xFF7f7f7f;
	private final int CURRENT_COLOR = 0xFF007f00;
	private final int FUTURE_COLOR = 0xFF7fbfbf;

	public interface BulletinBoardListener {
		public boolean onPrepareOpen();
	}
	public interface BringToFrontListener {
		public void onBringToFront();
	}

	/**
	 * Holds the most recently constructed TitleBar; it is null until the first constructor runs.
	 */
	private static TitleBar _titleBar;
	private BulletinBoardListener bulletinBoardListener;
	/**
	 * Holds the state last requested through openBulletinBoard; it is set when the animation
	 * starts, not when it finishes.
	 */
	private boolean isOpen;
	private GestureDetectorCompat gdc;
	/**
	 * Flings are ignored while this is true; only unlockBulletinBoard clears it.
	 */
	private boolean lockBulletinBoard = true;
	/**
	 * Set when an animation starts and cleared by its completion callback; while it is true,
	 * openBulletinBoard does nothing.
	 */
	private boolean animationOnGoing;

	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Kept so openBulletinBoard can build a TitleBarAnimation later; the field is declared
		// further down.
		this.context = context;

		View view = View.inflate(context, R.layout.layout_titlebar, null);

		// The layout editor preview uses a fixed 100 instead of the dimension lookup.
		int height = isInEditMode()? 100: MyDimension.get(R.dimen.TBB_HEIGHT);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		view.findViewById(R.id.barArea).setLayoutParams(params);

		// Called with the same height so the board text's bottom margin matches the bar area.
		adjustBoardText(view, height);

		addView(view);
		// Each new instance replaces the one getInstance returns.
		_titleBar = this;

		if (!isInEditMode()) {
			ProgressBar pb = getProgress();
			pb.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF,  PorterDuff.Mode.MULTIPLY);
			// These are FrameLayout params: the spinner wraps its width, fills the height and is
			// inset by the same margin on all four sides.
			LayoutParams pbParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			int margin = MyDimension.get(R.dimen.TB_FRAME_BUTTON_MARGIN);
			pbParams.setMargins(margin, margin, margin, margin);
			pb.setLayoutParams(pbParams);
		}

		// gesture detector
		gdc = new GestureDetectorCompat(context, gestureListener);

	}

	public TitleBar(Context context) {
		this(context, null);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void adjustBoardText(View view, int height) {
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.leftMargin = lp.rightMargin = 10;
		// A bottom margin equal to the bar height keeps the text in the space above the
		// bottom-aligned bar.
		lp.bottomMargin = height;
		boardText = (TextView) view.findViewById(R.id.boardText);
		boardText.setLayoutParams(lp);
	}

	public static TitleBar getInstance() {
		return _titleBar;
	}

	public TitleBarButton getLeftButton() {
		return (TitleBarButton) findViewById(R.id.previous);
	}

	public TitleBarButton getRightButton() {
		return (TitleBarButton) findViewById(R.id.next);
	}

	public TitleBarButton getBarButton1() {
		return (TitleBarButton) findViewById(R.id.tbb1);
	}

	public TitleBarButton getBarButton2() {
		return (TitleBarButton) findViewById(R.id.tbb2);
	}

	public ProgressBar getProgress() {
		return (ProgressBar) findViewById(R.id.progress);
	}

	public void addBulletinBoardListener(BulletinBoardListener listener) {
		bulletinBoardListener = listener;
	}
	
	/**
	 * Example: an indicator of 3 gives FUTURE_COLOR, 0 gives CURRENT_COLOR and -1 gives
	 * PASS_COLOR. The listener is notified only after the colors are applied, and it may be null.
	 */
	public void setTitle(String[] titles, int indicator, BringToFrontListener listener) {
		int bkColor;
		if (indicator > 0) {
			bkColor = FUTURE_COLOR;
		} else if (indicator == 0) {
			bkColor = CURRENT_COLOR;
		} else {
			bkColor = PASS_COLOR;
		}
		setTitleAndColor(titles, bkColor);
		
		if (listener != null) {
			listener.onBringToFront();
		}
	}
	
	/**
	 * Requires the title, previous, next, tbb1, tbb2 and buttonContainer views all to be present
	 * in the inflated layout.
	 */
	public void setTitleAndColor(String[] text, int bkColor) {
		((TitleView) findViewById(R.id.title)).set(text, bkColor);

		getLeftButton().setBackgroundColor(bkColor);
		getRightButton().setBackgroundColor(bkColor);
		getBarButton1().setBackgroundColor(bkColor);
		getBarButton2().setBackgroundColor(bkColor);
		findViewById(R.id.buttonContainer).setBackgroundColor(bkColor);
	}

	public void openBulletinBoard(boolean isOpen) {
		// A request matching the current state is dropped, as is any request made while an
		// animation runs; for example, a second open(true) is ignored.
		if (this.isOpen != isOpen && !animationOnGoing) {
			// Moves the bar above its siblings so the sliding bar draws over them.
			bringToFront();
			animationOnGoing = true;
			startAnimation(new TitleBarAnimation(context, this, isOpen, new TitleBarAnimation.OnAnimationCompleteListener() {
				public void onComplete() {
					animationOnGoing = false;
				}
			}));
			// Updated right away, so a repeated request during the animation already counts as a
			// no-op.
			this.isOpen = isOpen;
		}
	}

	private Context context;

	/**
	 * Empties the title and the four buttons but leaves their background colors unchanged.
	 */
	public void clear() {
		((TitleView) findViewById(R.id.title)).clear();
		getLeftButton().clear();
		getRightButton().clear();
		getBarButton1().clear();
		getBarButton2().clear();
	}

	public void showBusy() {
		// Posted to the view's queue so it can be called from any thread; the spinner takes the
		// place of button 2 until stopBusy runs.
		post(new Runnable() {
			public void run() {
				TitleBar.this.getProgress().setVisibility(VISIBLE);
				TitleBar.this.getBarButton2().setVisibility(GONE);
			}
		});
	}
	
	public void stopBusy() {
		post(new Runnable() {
			public void run() {
				TitleBar.this.getProgress().setVisibility(GONE);
				TitleBar.this.getBarButton2().setVisibility(VISIBLE);
			}
		});
	}

	/**
	 * Unlocking works in one direction only; nothing here sets the lock back.
	 */
	public void unlockBulletinBoard(String text) {
		lockBulletinBoard = false;
		boardText.setText(text);
	}


	// gesture detector listener
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		public boolean onDown(MotionEvent e) {
			// Returning true lets the detector keep tracking the gesture, and it needs that to
			// report onFling.
			return true;
		}
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean consumed = false;
			if (!lockBulletinBoard) {
				// use the fling displacement rather than the velocity
				velocityX = (int) (e2.getX() - e1.getX());
				velocityY = (int) (e2.getY() - e1.getY());
				// A tie between the two displacements counts as vertical. The listener is
				// consulted only for vertical flings, and it can veto by returning false.
				if (Math.abs(velocityX) <= Math.abs(velocityY)
								&& bulletinBoardListener != null && bulletinBoardListener.onPrepareOpen()) {
					openBulletinBoard(velocityY > 0);
					consumed = true;
				}
			}
			return consumed;
		}
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}
		public void onShowPress(MotionEvent e) {}
		public boolean onSingleTapUp(MotionEvent e) {return false;}
		public void onLongPress(MotionEvent e) {}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children still receive every event, but the value returned is the gesture detector's,
		// not the children's.
		super.dispatchTouchEvent(ev);
		return gdc.onTouchEvent(ev);
	}

}
