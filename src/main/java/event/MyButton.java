/*
 * Draws a button as a custom View: a background chosen by touch state, an optional square image
 * centered horizontally, and one or more lines of centered text below it. Setters store the image,
 * text and colors in fields, and onDraw lays them out on each redraw. onTouchEvent moves state
 * between normal and pressed and calls performClick on release. setCheck is the only way into the
 * checked state. The drawables come from MyImageCache and are never loaded in the layout editor,
 * where onDraw draws nothing.
 */
package event;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import main.MyImageCache;

/**
 * 這個Button可顯示圖片和文字(單行或多行)
 */

public class MyButton extends View {
	// 顯示 MyButton 架構
	private final boolean SHOW_FRAME = false;
	
	// 觸模點狀態
	private final int STATE_NORMAL = 0;
	private final int STATE_PRESSED = 1;
	private final int STATE_CHECKED = 2;

	private Context context;
	private int[] position;			// 這個元件在螢幕的座標
	private Rect touchRect;			// 這個元件的RECT，檢查觸模事件用

	private Drawable bkImageNormal;			// 背景圖片
	private Drawable bkImagePressed;		// 背景圖片
	private Drawable bkImageChecked;		// 背景圖片
	/**
	 * Read by onDraw to choose the background. Touch sets it to pressed on down and back to normal
	 * on release, cancel or leaving the view. Only setCheck sets checked.
	 */
	private int state;				// 觸模點狀態

	private Paint textP;			// 畫文字用
	/**
	 * Scratch rect that getTextBounds refills in onDraw and drawMultiLineText, so drawing
	 * allocates no new Rect.
	 */
	private Rect textBounds;		// 文字大小
	private Rect textArea;

	private Drawable image;			// 圖
	private int imageSize;			// 圖的長寬
	private int imageMarginTop;		// 圖到這個元件上方的距離

	private ArrayList<String> textArray;	// 多行的文字，一行有一個String物件
	private int textMarginTop;		// 本文到這個元件上方的距離
	private int textSpacing;		// 本文和本文之間的距離(垂直方向)
	
	
	/**
	 * 顯示 MyButton 架構用
	 */
	private Paint strokeP;			



	public MyButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context = context;
		position = new int[2];
		textBounds = new Rect();
		textArea = new Rect();
		touchRect = new Rect();

		textP = new Paint();
		textP.setAntiAlias(true);							// 消除鑑齒
		// With center alignment the x given to drawText is the middle of each line, which is why
		// callers pass half the canvas width.
		textP.setTextAlign(Paint.Align.CENTER);

		// Loads only the normal and pressed backgrounds. Until setBackgroundImage gets a nonzero
		// argument, the checked state has no background to draw.
		setBackgroundImage();

		// 顯示 MyButton 架構用
		strokeP = new Paint();
		strokeP.setAntiAlias(true);
		strokeP.setStyle(Paint.Style.STROKE);
		strokeP.setStrokeWidth(1);
		strokeP.setColor(Color.RED);
	}

	public MyButton(Context context) {
		this(context, null, 0);
	}

	public MyButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public void setCheck(boolean isChecked, int textColor)
	{
		setCheck(isChecked);
		textP.setColor(textColor);
		invalidate();
	}
	
	/**
	 * Does not invalidate, so the change shows at the next redraw. The two-argument overload
	 * invalidates.
	 */
	public void setCheck(boolean isChecked)
	{
		state = isChecked ? STATE_CHECKED : STATE_NORMAL;
	}
	
	
	/**
	 * 給 LinearLayout 用的 鬧鈴小按鈕
	 */
	public static MyButton newLinearAlarmButton(Context context, int width, int height, int imageSize)
	{
		MyButton btn = new MyButton(context);		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		lp.gravity = Gravity.CENTER_VERTICAL;
		btn.setLayoutParams(lp);
		// Gives an alarm image imageSize pixels square, 10 pixels from the top; onDraw centers it
		// horizontally.
		btn.setImage(MyImageCache.getInstance().getAlarmDrawable(), imageSize, 10);
		
		return btn;
	}	
	
	public static MyButton newListAlarmButton(Context context, int width, int height, int imageSize)
	{
		MyButton btn = new MyButton(context);
		
		// Uses AbsListView params, the type a list-style parent expects for its children.
		btn.setLayoutParams(new AbsListView.LayoutParams(width, height));
		btn.setImage(MyImageCache.getInstance().getAlarmDrawable(), imageSize, 10);
		
		return btn;
	}
	

	public void setBackgroundImage() {
		setBackgroundImage(0);
	}

	/**
	 * Any nonzero checked loads the checked background; zero leaves bkImageChecked as it was. In
	 * the layout editor nothing is loaded and onDraw draws nothing.
	 */
	public void setBackgroundImage(int checked) {
		if (!isInEditMode()) {
			// 取得背景圖片
			bkImageNormal = MyImageCache.getInstance()
					.getMyButtonNormalDrawable();
			bkImagePressed = MyImageCache.getInstance()
					.getMyButtonPressedDrawable();
			if (checked != 0) {
				bkImageChecked = MyImageCache.getInstance()
						.getMyButtonCheckedDrawable();
			}

		}
	}

	/**
	 * 設定button的圖
	 * 
	 * @param image
	 * @param size
	 *            圖的長寬，圖為正方形
	 * @param top
	 *            圖和這個button的vertical間距
	 */
	public void setImage(Drawable image, int size, int top) {
		this.image = image;
		imageSize = size;
		imageMarginTop = top;
	}

	/**
	 * 本文有多行
	 * 
	 * @param size
	 *            本文的字型大小
	 * @param color
	 *            本文顏色
	 * @param top
	 *            本文到圖會button上方的距離
	 * @param spacing
	 *            本文和本文的間距
	 * @param text
	 *            網上下排的本文，可有多行
	 */
	public void setText(int size, int color, int top, int spacing,
			String... text) {
		if (textArray == null) {
			textArray = new ArrayList<String>();
		}

		// Clearing first makes each call replace the earlier lines rather than append to them.
		textArray.clear();
		for (String str : text) {
			textArray.add(str);
		}

		textP.setColor(color);
		textP.setTextSize(size);
		textMarginTop = top;
		// Unlike the one-line overload this does not invalidate, so the new text appears at the
		// next redraw.
		textSpacing = spacing;
	}

	/**
	 * 本文只有一行
	 * 
	 * @param size
	 *            本文的字型大小
	 * @param color
	 *            本文顏色
	 * @param text
	 */
	public void setText(int size, int color, String text) {
		if (textArray == null) {
			textArray = new ArrayList<String>();
		}

		textArray.clear();
		textArray.add(text);

		textP.setColor(color);
		textP.setTextSize(size);
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {

		if (!isInEditMode()) {
			float textTop = 0f;
			Drawable bkImage = null;

			switch (state) {
			case STATE_NORMAL:
				bkImage = bkImageNormal;
				break;
			case STATE_PRESSED:
				bkImage = bkImagePressed;
				break;
			case STATE_CHECKED:
				bkImage = bkImageChecked;
				break;

			default:
				break;
			}

			// 畫背景
			if (bkImage != null) {
				// The background is stretched to fill the whole canvas.
				bkImage.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				bkImage.draw(canvas);
			}

			// 畫中間的圖
			if (image != null) {
				// Both operands are ints, so the division truncates before the float conversion;
				// for example width 101 and imageSize 40 give x = 30.
				float x = (canvas.getWidth() - imageSize) / 2;
				image.setBounds((int) x, imageMarginTop, (int) (x + imageSize),
						imageMarginTop + imageSize);
				image.draw(canvas);
				// textTop marks where the image ends, so text is laid out only in the band below
				// it. Without an image it stays 0.
				textTop = image.getBounds().bottom;
			}

			// 畫文字
			float textCenterX = canvas.getWidth() / 2;
			// With an image the one-line center is midway between the image bottom and the canvas
			// bottom; for example height 200 and image bottom 80 give 140.
			float textCenterY = (image == null) ? (canvas.getHeight() / 2)
					: ((canvas.getHeight() + image.getBounds().bottom) / 2);

			if (textArray != null && textArray.size() > 0) {
				if (1 == textArray.size()) {
					// 單元一行本文
					drawMultiLineText(canvas, textArray.get(0), textCenterX,
							textCenterY, textTop);
				} else {
					// 多行本文
					String str = textArray.get(0);
					textP.getTextBounds(str, 0, str.length(), textBounds);
					// Every line is taken to be as tall as the first line's bounds. h is one line
					// plus the spacing.
					float h = textBounds.height() + textSpacing;
					// hh is the gap that centers the block of lines in the band between textTop
					// and the canvas bottom.
					float hh = (canvas.getHeight() - textTop - textArray.size()
							* h + textSpacing) / 2;

					for (int i = 0; i < textArray.size(); i++) {
						str = textArray.get(i);
						int y = (int) (canvas.getHeight() - (textArray.size()
								- i - 1)
								* h - hh);
						canvas.drawText(str, textCenterX, y, textP);
					}
				}
			}

			// 停用時蓋上半透明白色
			if (!isEnabled()) {
				canvas.drawColor(0x7FFFFFFF);
			}
		}
	}

	private void setNormalState() {
		state = STATE_NORMAL;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// A disabled button returns false for every event, so the touch is left to other views.
		boolean ret = false;

		if (isEnabled()) {
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				state = STATE_PRESSED;
				// Returning true on down makes the framework send the rest of the gesture (move,
				// up, cancel) to this view.
				ret = true;
				invalidate();

				// Uses screen coordinates because ACTION_MOVE tests the screen-based
				// getRawX/getRawY against this rect.
				getLocationOnScreen(position);
				touchRect.set(position[0], position[1], position[0]
						+ getWidth(), position[1] + getHeight());
				break;

			case MotionEvent.ACTION_MOVE:
				if (STATE_PRESSED == state
						&& !touchRect.contains((int) e.getRawX(),
								(int) e.getRawY())) {
					// Sliding off cancels the press. A later up then finds state normal and does
					// not click, even if the finger came back.
					setNormalState();
					ret = true;
				}
				break;

			case MotionEvent.ACTION_UP:
				if (STATE_PRESSED == state) {
					setNormalState();
					ret = true;
					// Clicks only when the press lasted until release. State is reset before
					// performClick.
					performClick();
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				if (STATE_PRESSED == state) {
					setNormalState();
					ret = true;
				}
				break;
			}
		}

		return ret;
	}

	/**
	 * 字型太大，超過螢幕時，自動斷行，text MUST 只有一行
	 */
	private void drawMultiLineText(Canvas canvas, String text,
			float textCenterX, float textCenterY, float textTop) {
		textP.getTextBounds(text, 0, text.length(), textBounds);

		float w = textBounds.width();
		// The side margins are each 5% of the width, and the same value separates wrapped lines.
		// For example width 400 gives spacing 20 and a wrap width of 360.
		float spacing = 0.05f * canvas.getWidth();
		float h = textBounds.height() + spacing;
		float width = canvas.getWidth() - 2 * spacing;

		if (w > width) {
			// 太長的text，要斷行
			StaticLayout sl = new StaticLayout(text, new TextPaint(textP),
					(int) width, Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
			int start, end;
			String str;
			// Same centering as the multi-line branch of onDraw, using the wrapped line count.
			float hh = (canvas.getHeight() - textTop - sl.getLineCount() * h + spacing) / 2;

			for (int i = 0; i < sl.getLineCount(); i++) {
				start = sl.getLineStart(i);
				end = sl.getLineEnd(i);
				str = text.substring(start, end);
				float y =(canvas.getHeight() - (sl.getLineCount() - i - 1)
						* h - hh);
				canvas.drawText(str, textCenterX, y, textP);
			}
		} else {
			// Putting the baseline half the text height below textCenterY places the middle of the
			// text near textCenterY.
			canvas.drawText(text, textCenterX, textBounds.height() / 2 + textCenterY, textP);
		}
	}
}
