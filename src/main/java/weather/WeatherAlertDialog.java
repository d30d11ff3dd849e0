/*
 * Builds a dialog view on the dialog_weather_alert layout telling the user that location services
 * or the internet connection are off. The constructor taking a parent sizes the outer and inner
 * frames from dimension resources, makes a click on the whole view run onDismissListener, and then
 * sets up the title and the turn-on button for the given type.
 */
package weather;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telrivo.p103_2.R;

import event.MyButton;
import event.ZoomableLayout;

import main.MyDimension;

public class WeatherAlertDialog extends ZoomableLayout {
	/**
	 * TYPE_NONE, like any value other than the two below, matches no case, so the title text and
	 * button keep the layout's own settings.
	 */
	public static final int TYPE_NONE = -1;
	public static final int TYPE_NO_LOCATION_SERVICE = 0;
	public static final int TYPE_NO_INTERNET_CONNECTION = TYPE_NO_LOCATION_SERVICE + 1;

	public WeatherAlertDialog(Context context) {
		super(context, null, 0);
	}

	public WeatherAlertDialog(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WeatherAlertDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WeatherAlertDialog(final Context context, ViewGroup parent, int type) {
		super(context, parent, R.layout.dialog_weather_alert, null);
		MyDimension.setMargins(findViewById(R.id.outerFrame), ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER,
				MyDimension.get(R.dimen.ED_OUTER_LEFT_MARGIN), MyDimension.get(R.dimen.ED_OUTER_TOP_MARGIN),
				MyDimension.get(R.dimen.ED_OUTER_RIGHT_MARGIN),
				MyDimension.get(R.dimen.ED_OUTER_BOTTOM_MARGIN));

		MyDimension.setMargins(findViewById(R.id.innerFrame), ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER,
				MyDimension.get(R.dimen.ED_INNER_LEFT_MARGIN), MyDimension.get(R.dimen.ED_INNER_TOP_MARGIN),
				MyDimension.get(R.dimen.ED_INNER_RIGHT_MARGIN),
				MyDimension.get(R.dimen.ED_INNER_BOTTOM_MARGIN));
		setOnClickListener(onDismissListener);

		MyButton btn = (MyButton) findViewById(R.id.turnOn);
		TextView title = (TextView) findViewById(R.id.title);
		switch (type) {
		case TYPE_NO_LOCATION_SERVICE:
			int width = MyDimension.get(R.dimen.NLD_BUTTON_WIDTH);
			int height = MyDimension.get(R.dimen.NLD_BUTTON_HEIGHT);
			int textSize = MyDimension.get(R.dimen.NLD_BUTTON_TEXT_SIZE);
			MyDimension.setWidthHeight(btn, width, height);
			btn.setText(textSize, Color.DKGRAY, context.getResources()
					.getString(R.string.turn_on));
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The dialog is closed before the system location settings screen is started
					// from the context.
					close(OnCloseListener.ACTION_NONE);
					context.startActivity(new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			});
			title.setText(R.string.no_location_service);
			title.setGravity(Gravity.CENTER);
			break;
		case TYPE_NO_INTERNET_CONNECTION:
			// The button is hidden for this type and the message is left-aligned instead of
			// centred.
			btn.setVisibility(View.GONE);
			title.setText(R.string.no_internet_connection);
			title.setGravity(Gravity.LEFT);
			break;
		}
		// Runs for every type, sizing the title in raw pixels from the dimension value.
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				MyDimension.get(R.dimen.NLD_TITLE_TEXT_SIZE));
	}

	@Override
	public void saveState(Bundle savedInstanceState) {
	}

}
