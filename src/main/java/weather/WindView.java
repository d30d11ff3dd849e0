/*
 * Draws a wind compass: an N/E/S/W ring, an arrow rotated to the wind direction, and the speed
 * with its unit to the right. setWindSpeedDirection stores the values and invalidates the view.
 * onDraw then runs draw() over the whole canvas, which lays out an optional title row, the compass
 * square, the arrow and the speed text in that order, all using the paints inherited from
 * WeatherView.
 */
package weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.telrivo.p103_2.R;

public class WindView extends WeatherView {
    private final int NESW_COLOR = 0xFF7F7FFF;
    private final int ARROW_COLOR = 0xBF3F3F3F;
    private static final int TEXT_COLOR = 0xFF606060;
    private int direction;
    private Path path;
    private String windSpeedTitle;
    private String windDirection;
    private String speedUnit;
    private int windSpeed;
    private boolean hasTitle;
    private boolean twoLineSpeed;
    public WindView(Context context) {
        this(context, null, 0);
    }
    public WindView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public WindView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        path = new Path();
        windDirection = context.getResources().getString(R.string.windDirection);
        windSpeedTitle = context.getResources().getString(R.string.windSpeed);
    }

    public void setWindSpeedDirection(int speed, String unit, int textSize, int direction) {
        windSpeed = speed;
        speedUnit = unit;
        this.direction = direction;
        this.textSize = textSize;
        this.invalidate();
    }
    /**
     * The flags are stored before delegating, so the invalidate in the four-argument overload
     * redraws with them.
     */
    public void setWindSpeedDirection(int speed, String unit, int textSize, int direction, boolean hasTitle, boolean isTwoLineSpeed) {
        this.hasTitle = hasTitle;
        this.twoLineSpeed = isTwoLineSpeed;
        setWindSpeedDirection(speed, unit, textSize, direction);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isInEditMode()) {
            rcTemp.set(0, 0, canvas.getWidth(), canvas.getHeight());
            canvas.drawRect(rcTemp, strokeP);
        } else {
            draw(canvas, 0, 0, canvas.getWidth(), canvas.getHeight());
        }
    }

    public void draw(Canvas canvas, float x, float y, float width, float height) {
        float ah = 0f, bh;
        textP.setTextSize(height * 0.3f);
        textP.setColor(TEXT_COLOR);
        textP.setTextSize(textSize);
        textP.setTextAlign(Paint.Align.CENTER);
        float aw, ww, left, right;
        // With a title, the top fifth is the title row and the remaining 0.8 of the height is the
        // compass square, e.g. height 100 gives ah 20, bh 80 and aw 80. Without a title, the
        // square fills the full height.
        if (hasTitle) {
            ah = height / 5;
            bh = 0.8f * height;
            aw = bh;
            drawTextInRectCenter(canvas, windDirection, 0, 0, aw, ah, 0.8f);
            drawTextInRectCenter(canvas, windSpeedTitle, aw, 0, width - aw, ah, 0.8f);
        } else {
            aw = bh = height;
        }

        // aw equals bh in both branches, so ww is 0. The ring is inset by 10% of bh, e.g. left x +
        // 8 and right x + 72 for bh 80.
        ww = (aw - bh) / 2f;
        left = x + ww + bh * 0.1f;
        right = x + ww + bh * 0.9f;
        drawNESW(canvas, left, y + ah + bh * 0.1f, right, y + height - bh * 0.1f, bh * 0.25f);
        drawArrow(canvas, x + aw / 2, y + ah, bh, direction);
        drawSpeedText(canvas, x + aw, y + ah, width - aw, bh);
    }
    /**
     * In two-line mode, the number and the unit form one block centred in h. The number's baseline
     * sits h1 below the block top y + (h - h1 - h2) / 2, and the unit's baseline is h2 lower.
     * Otherwise a single "speed unit" string is centred on its measured height.
     */
    private void drawSpeedText(Canvas canvas, float x, float y, float w, float h) {
        float x2, y2;
        textP.setColor(TEXT_COLOR);
        textP.setTextSize(textSize);
        textP.setTextAlign(Paint.Align.CENTER);
        x2 = x + w / 2;
        if (twoLineSpeed) {
            String s = String.format("%d", windSpeed);
            textP.getTextBounds(s, 0, s.length(), rcTemp);
            float h1 = rcTemp.height();
            textP.getTextBounds(speedUnit, 0, speedUnit.length(), rcTemp);
            float h2 = rcTemp.height();
            y2 = y + (h + h1 - h2) / 2;
            canvas.drawText(s, x2, y2, textP);

            y2 = y + (h + h1 + h2) / 2;
            canvas.drawText(speedUnit, x2, y2, textP);
        } else {
            String s = String.format("%d %s", windSpeed, speedUnit);
            textP.getTextBounds(s, 0, s.length(), rcTemp);
            y2 = y + (rcTemp.height() + h) / 2;
            canvas.drawText(s, x2, y2, textP);
        }
    }
    /**
     * The circle radius is the half-width minus half the letter size, e.g. a box 64 wide with ts
     * 20 gives 32 - 10 = 22. strokeP is shared, so the circle's stroke width is the last one set:
     * 1 from the constructor on the first draw, then h * 0.05 from drawArrow.
     */
    private void drawNESW(Canvas canvas, float left, float top, float right, float bottom, float ts) {
        String s;
        float cx = (left + right) / 2, cy = (top + bottom) / 2;
        float x, y;

        strokeP.setColor(0xFFBFBFBF);
        canvas.drawCircle(cx, cy, cx - left - ts / 2, strokeP);

        textP.setTextSize(ts);
        textP.setColor(NESW_COLOR);
        //      N
        //  W       E
        //      S
        textP.setTextAlign(Paint.Align.CENTER);
        // The letters sit inside the box edges: the top of N touches top, the baseline of S is
        // bottom, and E and W are inset by half their width and centred vertically.
        s = "N";
        textP.getTextBounds(s, 0, 1, rcTemp);
        x = cx;
        y = top + rcTemp.height();
        canvas.drawText(s, x, y, textP);

        s = "E";
        textP.getTextBounds(s, 0, 1, rcTemp);
        x = right - rcTemp.width() / 2;
        y = (top + bottom + rcTemp.height()) / 2;
        canvas.drawText(s, x, y, textP);

        s = "S";
        textP.getTextBounds(s, 0, 1, rcTemp);
        x = cx;
        y = bottom;
        canvas.drawText(s, x, y, textP);

        s = "W";
        textP.getTextBounds(s, 0, 1, rcTemp);
        x = left + rcTemp.width() / 2;
        y = (top + bottom + rcTemp.height()) / 2;
        canvas.drawText(s, x, y, textP);
    }
    /**
     * centerY is the top of the compass box. Rotation is about its middle, centerY + h / 2, so at
     * 0 degrees the arrow points up toward N and positive angles turn it clockwise. save/restore
     * keeps the rotation off later drawing.
     */
    private void drawArrow(Canvas canvas, float x, float centerY, float h, int degree) {
        strokeP.setStrokeWidth(h * 0.05f);
        strokeP.setColor(ARROW_COLOR);
        fillP.setColor(ARROW_COLOR);
        float w = h * 0.08f;
        float h1 = h * 0.3f, h2 = h * 0.85f;
        float y = centerY + h1;
        canvas.save();
        canvas.rotate(degree, x, centerY + h / 2);
        canvas.drawLine(x, y, x, centerY + h2, strokeP);
        // The triangular head runs from its tip at centerY + 0.15h to a base 0.16h wide at centerY
        // + 0.3h, where the shaft begins and runs on to centerY + 0.85h.
        float ph = h1 / 2;
        path.reset();
        path.moveTo(x, centerY + ph);
        path.lineTo(x + w, y);
        path.lineTo(x - w, y);
        path.lineTo(x, centerY + ph);
        path.close();
        canvas.drawPath(path, fillP);
        canvas.restore();
    }
}
