/*
 * Draws one of four button contents: nothing, one or two centered text lines in a rounded frame,
 * an image centered in the largest square that fits, or listener-drawn content with an index
 * inside the frame. Each setter stores the content, switches the mode and posts an invalidate, so
 * the next onDraw picks the matching branch. Frame, text sizes and gaps are fractions of the
 * canvas size. drawWidgetButton reuses the frame and two-line drawing on any canvas with paints
 * the caller supplies.
 */
package titlebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.telrivo.p103_2.R;

import main.MyDimension;

public class TitleBarButton extends View {
	public interface OnCustomDrawListener {
		public void onCustomDraw(Canvas canvas, int index,
						Paint textPaint, Paint boxPaint);
	}
	private static final int TEXT_COLOR = 0xFFffffff;
	/**
	 * The frame width and text sizes are fractions of the canvas height; the frame margin is a
	 * fraction of the width.
	 */
	private static final float FRAME_WIDTH_PERCENTAGE = 0.05f;
	private static final float FRAME_MARGIN_PERCENTAGE = 0.1f;
	private static final float SINGLE_TEXT_SIZE_PERCENTAGE = 0.25f;
	private static final float DOUBLE_TEXT_GAP_PERCENTAGE = 0.06f;
	private static final float DOUBLE_MAIN_TEXT_SIZE_PERCENTAGE = 0.20f;
	private static final float DOUBLE_SUB_TEXT_SIZE_PERCENTAGE = 0.25f;
	/**
	 * Half-alpha white, used for text when the button is disabled.
	 */
	private static final int GRAY_TEXT = 0x7fffffff;

	/**
	 * Selects the branch onDraw takes; MODE_CLEAR draws nothing.
	 */
	private final int MODE_CLEAR = 0;
	private final int MODE_TEXT = 1;
	private final int MODE_IMAGE = 2;
	private final int MODE_INDEX = 3;
	private int mode;
	private Paint framePaint;
	private Paint textPaint;
	private Drawable image;
	private String mainText;
	private String subText;
	private Rect textBounds;
	/**
	 * Set by setText and setIndex; onMeasure then reuses the height spec as the width spec.
	 */
	private boolean isSquare;
	/**
	 * Public flag; when it is false, the frame and image are drawn at alpha 128 and the text uses
	 * GRAY_TEXT.
	 */
	public boolean enabled;
	private int frameButtonRadius;
	private int index;
	private OnCustomDrawListener onCustomDrawListener;
	private final int DEF_STROKE_WIDTH = 8;
	private final int DEF_RADIUS = 24;
	private final int DEF_BUTTON_WIDTH = 200;

	public TitleBarButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		frameButtonRadius = isInEditMode() ? DEF_RADIUS: MyDimension.get(R.dimen.TB_FRAME_BUTTON_RADIUS);

		framePaint = new Paint();
		framePaint.setAntiAlias(true);
		framePaint.setStyle(Paint.Style.STROKE);
		// drawRoundFrame replaces this stroke width with a height-based one on every draw.
		framePaint.setStrokeWidth(isInEditMode() ? DEF_STROKE_WIDTH: MyDimension.get(R.dimen.TB_FRAME_BUTTON_STROKE_WIDTH));
		framePaint.setColor(TEXT_COLOR);

		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTypeface(Typeface.create("Eras Bold ITC", Typeface.BOLD));
		textPaint.setTextAlign(Paint.Align.LEFT);
		textBounds = new Rect();
	}

	public TitleBarButton(Context context) {
		this(context, null);
	}

	public TitleBarButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		switch (mode) {
		case MODE_TEXT:
			// A null subText selects the single-line layout; otherwise both lines are drawn.
			if (null == subText)
				drawSingleText(canvas);
			else
				drawDoubleText(canvas);
			break;
		case MODE_IMAGE:
			drawImage(canvas);
			break;
		case MODE_INDEX:
			drawIndex(canvas);
			break;
		default:
			break;
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthSize;
		if (isSquare) {
			// A square button takes the height spec as its width, so its width follows the space
			// it is given vertically.
			widthSize = heightMeasureSpec;
		} else {
			// Otherwise the width is capped at the button-width dimension through AT_MOST.
			widthSize = MeasureSpec.makeMeasureSpec(isInEditMode()? DEF_BUTTON_WIDTH: MyDimension.get(R.dimen.TB_BUTTON_WIDTH), MeasureSpec.AT_MOST);
		}
		// the layout editor preview gets a fixed width spec
		super.onMeasure(isInEditMode()? 100: widthSize, heightMeasureSpec);
	}

	private void invalidateView() {
		// Posting the invalidate makes the setters callable from threads other than the UI thread.
		post(new Runnable() {
			public void run() {
				invalidate();
			}
		});
	}

	public void setText(String mainText, boolean enabled) {
		setText(mainText, null, enabled);
	}

	/**
	 * mainText, and subText when present, must be non-null, because drawing calls length() on
	 * them.
	 */
	public void setText(String mainText, String subText, boolean enabled) {
		this.enabled = enabled;
		mode = MODE_TEXT;
		this.mainText = mainText;
		this.subText = subText;
		isSquare = true;
		invalidateView();
	}
	
	/**
	 * The image must be non-null before the next draw in this mode.
	 */
	public void setImage(Drawable image, boolean enabled) {
		this.enabled = enabled;
		mode = MODE_IMAGE;
		this.image = image;
		invalidateView();
	}
	
	/**
	 * With a null listener, drawIndex draws nothing, not even the frame.
	 */
	public void setIndex(int index, OnCustomDrawListener l) {
		enabled = true;
		mode = MODE_INDEX;
		this.index = index;
		onCustomDrawListener = l;
		isSquare = true;
		invalidateView();
	}
	
	public void clear() {
		mode = MODE_CLEAR;
		invalidateView();
	}
	
	private void drawRoundFrame(Canvas canvas) {
		drawRoundFrame(canvas, enabled, frameButtonRadius, framePaint);
	}

	/**
	 * Example: on a 200x100 canvas the margin is 20, the rect is (20,20)-(180,80) and the stroke
	 * is 5.
	 */
	private static void drawRoundFrame(Canvas canvas, boolean enabled, int radius, Paint framePaint) {
		RectF rc = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
		float margin = canvas.getWidth() * FRAME_MARGIN_PERCENTAGE;
		rc.inset(margin, margin);
		framePaint.setAlpha(enabled? 255: 128);
		framePaint.setStrokeWidth(canvas.getHeight() * FRAME_WIDTH_PERCENTAGE);
		canvas.drawRoundRect(rc, radius, radius, framePaint);
	}

	// for use by external widget routine
	public static void drawWidgetButton(Canvas canvas, String mainText, String subText,
			int radius, Paint framePaint, Paint textPaint) {
		// Always drawn in the enabled style, with a fresh Rect so the caller's state is untouched.
		drawRoundFrame(canvas, true, radius, framePaint);
		drawDoubleText(canvas, mainText, subText, true, new Rect(), textPaint);
	}

	private void drawSingleText(Canvas canvas) {
		drawRoundFrame(canvas);
		// Example: height 100 gives size 25. x centers the text bounds horizontally, and y puts
		// the baseline half the bounds height below the middle.
		float textSize = canvas.getHeight() * SINGLE_TEXT_SIZE_PERCENTAGE;
		textPaint.setTextSize(textSize);
		textPaint.getTextBounds(mainText, 0, mainText.length(), textBounds);

		textPaint.setColor(getTextColor());
		int x = (canvas.getWidth() - textBounds.width()) / 2;
		int y = (canvas.getHeight() + textBounds.height()) / 2;

		canvas.drawText(mainText, x, y, textPaint);
	}

	private void drawDoubleText(Canvas canvas) {
		drawRoundFrame(canvas);
		drawDoubleText(canvas, mainText, subText, enabled, textBounds, textPaint);
	}

	private static void drawDoubleText(Canvas canvas, String mainText, String subText,
			boolean enabled, Rect textBounds, Paint textPaint) {
		// Example: height 100 gives a main size of 20, a sub size of 25 and a gap of 6. The main
		// baseline sits at 47, and the sub baseline at 53 plus the sub text height, so the two
		// lines sit just above and below the middle.
		float tsMain = canvas.getHeight() * DOUBLE_MAIN_TEXT_SIZE_PERCENTAGE;
		float tsSub = canvas.getHeight() * DOUBLE_SUB_TEXT_SIZE_PERCENTAGE;

		float gap = canvas.getHeight() * DOUBLE_TEXT_GAP_PERCENTAGE;
		// draw main text
		textPaint.setColor(getTextColor(enabled));
		textPaint.setTextSize(tsMain);
		textPaint.getTextBounds(mainText, 0, mainText.length(), textBounds);
		float x = (canvas.getWidth() - textBounds.width()) / 2;
		float y = (canvas.getHeight() - gap) / 2;
		canvas.drawText(mainText, x, y,textPaint);

		// draw sub text
		textPaint.setTextSize(tsSub);
		textPaint.getTextBounds(subText, 0, subText.length(), textBounds);
		x = (canvas.getWidth() - textBounds.width()) / 2;
		y = textBounds.height() + (canvas.getHeight() + gap) / 2;
		canvas.drawText(subText, x, y,textPaint);
	}
	
	private static int getTextColor(boolean enabled) {
		return (enabled? TEXT_COLOR: GRAY_TEXT);
	}

	private int getTextColor() {
		return getTextColor(enabled);
	}

	private void drawImage(Canvas canvas) {
		Rect rc;
		if (canvas.getWidth() > canvas.getHeight()) {
			// Example: a 200x100 canvas gives x = 50 and the square (50,0)-(150,100).
			int x = (canvas.getWidth() - canvas.getHeight()) / 2;
			rc = new Rect(x, 0, canvas.getHeight() + x, canvas.getHeight());
		} else {
			int y = (canvas.getHeight() - canvas.getWidth()) / 2;
			rc = new Rect(0, y, canvas.getWidth(), canvas.getWidth() + y);
		}
		image.setAlpha(enabled? 255: 128);
		image.setBounds(rc);
		image.draw(canvas);
	}
	
	private void drawIndex(Canvas canvas) {
		if (null != onCustomDrawListener) {
			drawRoundFrame(canvas);
			// The listener receives this view's own paints, so any changes it makes to them carry
			// over to later draws.
			onCustomDrawListener.onCustomDraw(canvas, index, textPaint, framePaint);
		}
	}
	
	private void drawBorder(Canvas canvas) {
		int lightGray = 0x7fffffff;
		framePaint.setColor(lightGray);
		framePaint.setStrokeWidth(4);
		Rect rc = new Rect(2, 2, canvas.getWidth() - 4, canvas.getHeight() - 4);
		canvas.drawRect(rc, framePaint);
		framePaint.setStrokeWidth(2);
		canvas.drawLine(0, canvas.getHeight() / 2, canvas.getWidth(), canvas.getHeight() / 2, framePaint);
		canvas.drawLine(canvas.getWidth() / 2, 0, canvas.getWidth() / 2, canvas.getHeight(), framePaint);

	}

}
