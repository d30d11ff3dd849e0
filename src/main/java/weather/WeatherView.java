/*
 * Base custom view that holds shared paints and a scratch Rect for weather drawing in subclasses
 * such as WindView. drawTextInRectCenter and drawTextInRectRatio centre a string horizontally in a
 * box and shrink the font until it fits. All measuring reuses rcTemp, so its contents reflect only
 * the latest getTextBounds call.
 */
package weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class WeatherView extends View {
    protected final boolean SHOW_FRAME = false;
    protected Paint strokeP, textP, fillP;
    protected Rect rcTemp;
    protected Drawable image;
    protected String text;
    protected int margin;
    protected int textSize;
    public WeatherView (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        strokeP = new Paint();
        strokeP.setAntiAlias(true);
        strokeP.setStrokeWidth(1);
        strokeP.setStyle(Paint.Style.STROKE);
        strokeP.setColor(0xFF7F7F7F);
        fillP = new Paint();
        fillP.setAntiAlias(true);
        fillP.setStyle(Paint.Style.FILL);
        textP = new Paint();
        textP.setAntiAlias(true);
        rcTemp = new Rect();
    }

    public void setImageText(Drawable img, String s, int margin) {
        image = img;
        text = s;
        this.margin = margin;
    }

    protected int getTextHeight(String s) {
        textP.getTextBounds(s, 0, s.length(), rcTemp);
        return rcTemp.height();
    }
    public void drawBorder(Canvas canvas, int color) {
    }

    public void drawTextInRectCenter(Canvas canvas, String s, float x, float y, float w, float h, float textRatio) {
        drawTextInRectRatio(canvas, s, x, y, w, h, textRatio, 0.5f);
    }
    /**
     * The text size starts at h * textRatio, e.g. h 40 and textRatio 0.8 give 32. ratio picks the
     * vertical centre line as a fraction of h, and 0.5 is the middle of the box.
     */
    public void drawTextInRectRatio(Canvas canvas, String s, float x, float y, float w, float h, float textRatio, float ratio) {
        if (null != s) {
            float ts = h * textRatio;
            textP.setTextSize(ts);
            textP.getTextBounds(s, 0, s.length(), rcTemp);
            if (rcTemp.width() > w) {
                findAppropriateTextSize(s, w, ts, textP);
            }
            textP.setTextAlign(Paint.Align.CENTER);
            x += w / 2;
            // rcTemp still holds the bounds at the final size, so adding half the text height puts
            // the middle of the glyphs on that centre line.
            y += ratio * h + rcTemp.height() / 2;
            canvas.drawText(s, x, y, textP);
        }
    }

    /**
     * The increment followed by the pre-decrement makes the given size the first one tried. It
     * then steps down by 1 until the width fits, and stops at 5 even if the text is still too
     * wide.
     */
    private void findAppropriateTextSize(String s, float width, float textSize, Paint p) {
        textSize += 1f;
        do {
            textP.setTextSize(--textSize);
            textP.getTextBounds(s, 0, s.length(), rcTemp);
            if (textSize - 1f < 5f || rcTemp.width() <= width) {
                break;
            }
        } while (true);
    }
}
