/*
 * Fills its box with a background colour and a white border, then draws one title line or a title
 * over a smaller subtitle. set picks the mode from how many strings it gets and queues a redraw,
 * onDraw paints from those fields, and clear drops both strings.
 */
package weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

public class TitleView extends WeatherView {
	public TitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		textP.setColor(Color.WHITE);
		textP.setTextAlign(Paint.Align.CENTER);
		textP.setTextSize(12);
	}

	public TitleView(Context context) {
		this(context, null, 0);
	}

	public TitleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private final int ONE_TIER = 0;
	private final int TWO_TIER = ONE_TIER + 1;
	private int mode;
	private int bkColor;
	private String subText;

	public void set(String text[], int bkColor) {
		// An empty array leaves everything unchanged; entries past the second are ignored.
		if (text.length > 0) {
			this.bkColor = bkColor;
			this.text = text[0];
			this.subText = text.length > 1 ? text[1] : null;
			mode = subText == null ? ONE_TIER : TWO_TIER;
			// post runs invalidate on the view's UI thread, so set can be called from another
			// thread.
			post(new Runnable() {
				@Override
				public void run() {
					invalidate();
				}
			});
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		String text;
		int bkColor;
		// The layout editor shows a fixed colour and label.
		if (isInEditMode()) {
			bkColor = 0xff235d9e;
			text = "TitleView";
		} else {
			bkColor = this.bkColor;
			text = this.text == null ? "" : this.text;
		}
		canvas.drawColor(bkColor);
		drawBorder(canvas, Color.WHITE);
		switch (mode) {
		case ONE_TIER:
			setTextSize(text, canvas.getWidth() * 0.8f,
					canvas.getHeight() * 0.6f);
			int x = canvas.getWidth() / 2;
			// rcTemp still holds the bounds measured in the final setTextSize pass, which centres
			// the text vertically.
			int y = (canvas.getHeight() + rcTemp.height()) / 2;
			canvas.drawText(text, x, y, textP);
			break;
		case TWO_TIER:
			drawTextInRectRatio(canvas, this.text, 0, 0, canvas.getWidth(),
					canvas.getHeight() * 0.6f, 0.5f, 0.6f);
			drawTextInRectRatio(canvas, subText, 0, canvas.getHeight() * 0.6f,
					canvas.getWidth(), canvas.getHeight() * 0.4f, 0.5f, 0.3f);
			break;
		}
	}

	// shrinks the text size from defTextSize until the text fits in width
	private void setTextSize(String s, float width, float defTextSize) {
		// Sizes drop one unit at a time: a 50 px high view starts at 30; if nothing fits, the last
		// size tried above 4 stays set.
		for (float ts = defTextSize; ts > 4; ts--) {
			textP.setTextSize(ts);
			textP.getTextBounds(s, 0, s.length(), rcTemp);
			if (rcTemp.width() < width) {
				break;
			}
		}
	}

	public void clear() {
		text = null;
		subText = null;
		invalidate();
	}
}
