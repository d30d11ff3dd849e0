/*
 * Draws a weather picture at the left of a box and one or two temperature strings to its right, in
 * one of four layouts. The four-argument setImageText chooses a single text, the six-argument one
 * a min and max pair with a layout mode. draw then scales the image, takes its width back from
 * drawImage and places the text in the space after it, using the paints, margin and scratch
 * rectangle from WeatherView.
 */
package weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class TemperatureView extends WeatherView {
	public TemperatureView(Context context) {
		this(context, null, 0);
	}

	public TemperatureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TemperatureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private int mode;
	public final static int MODE_SINGLE = 0;
	public final static int MODE_MIN_MAX_VERT = MODE_SINGLE + 1;
	public final static int MODE_MIN_MAX_HORI_CENTER = MODE_MIN_MAX_VERT + 1;
	public final static int MODE_MIN_MAX_HORI_LEFT = MODE_MIN_MAX_HORI_CENTER
			+ 1;
	private String minT;
	private String maxT;

	public void setImageText(Drawable image, String text, int margin,
			int textSize) {
		super.setImageText(image, text, margin);
		this.textSize = textSize;
		mode = MODE_SINGLE;
	}

	public void setImageText(Drawable image, String minT, String maxT,
			int margin, int textSize, int mode) {
		// The min/max form stores no single text, so MODE_SINGLE would draw nothing after it.
		super.setImageText(image, null, margin);
		this.textSize = textSize;
		this.mode = mode;
		this.minT = minT;
		this.maxT = maxT;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		draw(canvas, 0, 0, canvas.getWidth(), canvas.getHeight());
	}

	// draw image(left), temperature(right)
	public void draw(Canvas canvas, float l, float t, float w, float h) {
		if (image != null) {
			float w2 = drawImage(canvas, l, t, w, h);
			// Midpoint between the image's right edge (margin + w2) and the box's right edge: with
			// w 300, margin 10 and w2 80, cx is l + 195.
			float cx = l + (margin + w + w2) / 2.0f;
			textP.setTextSize(textSize);
			textP.setTextAlign(Paint.Align.CENTER);
			float h2;
			switch (mode) {
			case MODE_SINGLE:
				if (text != null) {
					h2 = getTextHeight(text);
					t = t + (h + h2) / 2.0f;
					canvas.drawText(text, cx, t, textP);
				}
				break;

			case MODE_MIN_MAX_HORI_LEFT:
				String s = String.format("%s - %s", minT, maxT);
				textP.setTextAlign(Paint.Align.LEFT);
				canvas.drawText(s, l + margin + w2 + margin, t + h - margin,
						textP);
				break;
			case MODE_MIN_MAX_HORI_CENTER:
				s = String.format("%s - %s", minT, maxT);
				canvas.drawText(s, (margin + w + w2) / 2 + l, t + h - margin,
						textP);
				break;
			case MODE_MIN_MAX_VERT:
				drawMinMaxVertical(canvas, cx, t, h);
				break;
			}
		}
	}

	// return image width
	private float drawImage(Canvas canvas, float l, float t, float width, float height) {

		BitmapDrawable bitmapDrawable = (BitmapDrawable) image;
		float h = height - margin * 2;
		float w = bitmapDrawable.getBitmap().getWidth() * h
				/ bitmapDrawable.getBitmap().getHeight();
		rcTemp.set((int) (margin + l), (int) (margin + t), (int) (margin + l
				+ w), (int) (margin + t + h));
		// The bitmap must be a BitmapDrawable because its size sets the aspect ratio. Images wider
		// than 40% of the box shrink: a 100x50 bitmap in a 300x120 box with margin 10 first gets h
		// 100, w 200; that exceeds 120, so w becomes 110, h 55, centred from t + 32.
		if (rcTemp.width() > width * 0.4f) {
			w = width * 0.4f - margin;
			h = w * bitmapDrawable.getBitmap().getHeight()
					/ bitmapDrawable.getBitmap().getWidth();
			rcTemp.set((int) (margin + l), (int) (t + (height - h) / 2),
					(int) (margin + l + w), (int) (t + (height + h) / 2));
		}
		image.setBounds(rcTemp);
		image.draw(canvas);
		return w;
	}

	private void drawMinMaxVertical(Canvas canvas, float l, float t, float h) {
		float h1 = getTextHeight(maxT);
		float h2 = h * 0.2f;
		float h3 = getTextHeight(minT);
		// Centres the block maxT, gap, minT vertically with t1 and t3 as baselines: with h 100 and
		// both texts 20 high the gap is 20, t1 = t + 40, t3 = t + 80, and the divider runs from t
		// + 40 + margin to t + 60 - margin.
		float t1 = t + (h + h1 - h2 - h3) / 2;
		float t2 = t1 + h2;
		float t3 = t2 + h3;
		canvas.drawText(maxT, l, t1, textP);
		canvas.drawText(minT, l, t3, textP);
		strokeP.setStrokeWidth(4f);
		strokeP.setColor(Color.GRAY);
		canvas.drawLine(l, t1 + margin, l, t2 - margin, strokeP);
	}

}
