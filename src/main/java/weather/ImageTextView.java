/*
 * Draws a drawable in a centred square with a caption either over its middle or along the bottom
 * edge, using the image, text, margin, paints and scratch rectangle it shares with WeatherView.
 * setImageText stores what to draw, and onDraw hands the whole canvas to draw, which can also
 * paint into a given rectangle of another canvas.
 */
package weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

public class ImageTextView extends WeatherView {
	private int mode = MODE_TEXT_MIDDLE;
	public final static int MODE_TEXT_MIDDLE = 0;
	public final static int MODE_TEXT_BOTTOM = MODE_TEXT_MIDDLE + 1;

	public ImageTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ImageTextView(Context context) {
		this(context, null, 0);
	}

	public ImageTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Unlike TemperatureView, the text size comes before the margin here.
	 */
	public void setImageText(Drawable image, String text, int textSize,
			int margin, int mode) {
		super.setImageText(image, text, margin);
		this.textSize = textSize;
		this.mode = mode;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		draw(canvas, 0, 0, canvas.getWidth(), canvas.getHeight());
	}

	public void draw(Canvas canvas, float l, float t, float w, float h) {
		// draw image
		int size = Math.min((int) w, (int) h);
		// Without an image nothing is drawn, caption included.
		if (image != null) {
			float dw = (w - size) / 2.0f;
			float dh = (h - size) / 2.0f;
			image.setBounds((int) (margin + l + dw), (int) (margin + t + dh),
					(int) (size + l + dw - margin),
					(int) (size + t + dh - margin));
			image.draw(canvas);

			// draw text
			if (text != null) {
				textP.setTextAlign(Paint.Align.CENTER);
				int h2 = getTextHeight(text);

				switch (mode) {
				case MODE_TEXT_MIDDLE:
					textP.setTextSize(size / 3);
					canvas.drawText(text, w / 2 + l, (h + h2) / 2 + t, textP);
					break;
				case MODE_TEXT_BOTTOM:
					drawBottomText(canvas, l, t, w, h);
					break;
				}

			}
		}
	}

	private void drawBottomText(Canvas canvas, float l, float t, float w, float h) {
		textP.setTextSize(textSize);
		textP.getTextBounds(text, 0, text.length(), rcTemp);
		int cx = rcTemp.width();
		int cy = rcTemp.height();

		// text too wide for one line: wrap it and stack the lines upward from the bottom
		if (cx > w - margin * 2) {
			// Lines break at the full width w and are drawn left-aligned at the margin, each one
			// cy above the next, where cy is the height of the unwrapped text; with three lines
			// the first baseline sits 2 * cy above t + h - margin.
			StaticLayout layout = new StaticLayout(text, new TextPaint(textP),
					(int) w, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
			textP.setTextAlign(Paint.Align.LEFT);
			for (int i = 0; i < layout.getLineCount(); i++) {
				int start = layout.getLineStart(i);
				int end = layout.getLineEnd(i);
				String s = text.substring(start, end);
				canvas.drawText(s, margin + l, t + h - margin
						- (layout.getLineCount() - i - 1) * cy, textP);
			}
		} else {
			textP.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(text, w / 2 + l, t + h - margin, textP);
		}

	}

}
