/*
 * Keeps the user's temperature unit in a private preferences file and uses it both to draw a
 * two-symbol toggle on a title bar button and to format weather values. The constructor stores
 * Fahrenheit when nothing is saved yet, onClickListener flips the stored unit and notifies the
 * optional listener, and onDrawListener paints the current unit large with the other unit small
 * behind a slash. Every formatting method reads the preference again on each call, so a switch
 * shows up on the next redraw without other state to update.
 */
package weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.telrivo.p103_2.R;

import titlebar.TitleBarButton;

public class DegreeDrawer {
	private final String K_SP_NAME = "weather";
	private final String K_DEGREE = "degree";
	/**
	 * Stored unit codes; any other saved value makes the text methods below return an empty string
	 * and getSpeed return zero.
	 */
	public static final int DEGREE_F = 10;
	public static final int DEGREE_C = DEGREE_F + 1;
	private final String SYMBOL_C = "\u00B0C";
	private final String SYMBOL_F = "\u00B0F";

	private final float FONT_SIZE_FRONT = 0.35f;
	private final float FONT_SIZE_BACK = 0.15f;
	private final float SLASH_WIDTH = 0.03f;
	private final int COLOR_FRONT = Color.WHITE;
	private final int COLOR_BACK = 0xffbfbfbf;

	private SharedPreferences sharedPreferences;
	private Context context;
	public interface OnSwitchChangedListener {
		public void onSwitchChanged();
	}
	private OnSwitchChangedListener listener;

	public DegreeDrawer(Context context) {
		this.context = context;
		sharedPreferences = context.getSharedPreferences(K_SP_NAME,
				Context.MODE_PRIVATE);
		// A missing key reads as -1, so only a first run writes the default.
		if (getTemperatureUnit() < 0) {
			writeDegree(DEGREE_F);
		}
	}

	public DegreeDrawer(Context context, OnSwitchChangedListener listener) {
		this(context);
		this.listener = listener;
	}

	private void writeDegree(int degree) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(K_DEGREE, degree);
		// commit writes synchronously, so the new value is in place before the listener is told.
		editor.commit();
	}

	public TitleBarButton.OnCustomDrawListener onDrawListener = new TitleBarButton.OnCustomDrawListener() {

		@Override
		public void onCustomDraw(Canvas canvas, int color, Paint textP,
				Paint frameP) {
			textP.setTextAlign(Paint.Align.CENTER);
			drawFront(canvas, textP);
			drawBack(canvas, textP);
			// All sizes scale with the canvas: on a 100 by 100 px canvas the front symbol is 35
			// px, the back 15 px and the slash 3 px wide, running from (70, 50) down-left to (50,
			// 70).
			frameP.setStrokeWidth(SLASH_WIDTH * canvas.getWidth());
			float x1 = 0.7f * canvas.getWidth();
			float y1 = 0.5f * canvas.getHeight();
			float x2 = 0.5f * canvas.getWidth();
			float y2 = 0.7f * canvas.getHeight();
			canvas.drawLine(x1, y1, x2, y2, frameP);

		}
	};

	private void drawFront(Canvas canvas, Paint textP) {
		textP.setColor(COLOR_FRONT);
		textP.setTextSize(FONT_SIZE_FRONT * canvas.getWidth());
		float x = 0.4f * canvas.getWidth();
		float y = 0.55f * canvas.getHeight();
		canvas.drawText(getFront(), x, y, textP);
	}

	private void drawBack(Canvas canvas, Paint textP) {
		textP.setColor(COLOR_BACK);
		textP.setTextSize(FONT_SIZE_BACK * canvas.getWidth());
		float x = 0.7f * canvas.getWidth();
		float y = 0.8f * canvas.getHeight();
		canvas.drawText(getBack(), x, y, textP);
	}

	public View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// An unrecognized stored value is left as it is, but the view is still redrawn and the
			// listener still called.
			switch (getTemperatureUnit()) {
			case DEGREE_F:
				writeDegree(DEGREE_C);
				break;
			case DEGREE_C:
				writeDegree(DEGREE_F);
				break;
			}
			view.invalidate();
			if (listener != null)
				listener.onSwitchChanged();
		}
	};

	public int getTemperatureUnit() {
		return sharedPreferences.getInt(K_DEGREE, -1);
	}

	// get text above
	private String getFront() {
		String s = "";
		switch (getTemperatureUnit()) {
		case DEGREE_F:
			s = SYMBOL_F;
			break;
		case DEGREE_C:
			s = SYMBOL_C;
			break;
		}
		return s;
	}

	// get text behind
	private String getBack() {
		String s = "";
		switch (getTemperatureUnit()) {
		case DEGREE_F:
			s = SYMBOL_C;
			break;
		case DEGREE_C:
			s = SYMBOL_F;
			break;
		}
		return s;
	}

	// t: Fahrenheit
	public String getTemperatureText(double t) {
		String s = "";
		switch (getTemperatureUnit()) {
		case DEGREE_F:
			// Math.round of a double returns a long, which matches %d; 71.6 becomes "72°".
			s = String.format("%d\u00B0", Math.round(t));
			break;
		case DEGREE_C:
			s = String.format("%d\u00B0", WeatherBase.F2C(t));
			break;
		}
		return s;
	}

	// speed: mile
	public int getSpeed(double speed) {
		int ret = 0;
		switch (getTemperatureUnit()) {
		case DEGREE_F:
			ret = (int) Math.round(speed);
			break;
		case DEGREE_C:
			// Kilometres per hour use mile2Km, so 10 becomes 16.
			ret = WeatherBase.mile2Km(speed);
			break;
		}
		return ret;
	}

	public String getSpeedUnitText() {
		String s = "";
		switch (getTemperatureUnit()) {
		case DEGREE_F:
			s = context.getResources().getString(R.string.speed_unit_mph);
			break;
		case DEGREE_C:
			s = context.getResources().getString(R.string.speed_unit_kph);
			break;
		}
		return s;
	}
}
