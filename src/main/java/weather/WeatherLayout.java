/*
 * Shows the weather screen for the forecast cached in WeatherManager: a title bar with the place
 * name and a temperature-unit button, the current conditions, and a horizontal row with one view
 * per hourly forecast entry. The constructor inflates the layout through the parent and then calls
 * load. load runs setTitleBar first, so the DegreeDrawer exists before any temperature or speed
 * text is formatted. DegreeDrawer does all unit conversion. When its unit switch fires, load runs
 * again on the latest cached data and rebuilds every text and the forecast row.
 */
package weather;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrivo.p103_2.R;

import event.ZoomableLayout;

import java.text.SimpleDateFormat;

import main.DialogManager;
import main.MyDimension;
import main.MyImageCache;

import titlebar.TitleBarButton;

public class WeatherLayout extends ZoomableLayout {
	private View searchView;
	private DegreeDrawer degreeDrawer;

	public WeatherLayout(Context context, ViewGroup parent, OnCloseListener listener) {
		super(context, parent, R.layout.layout_weather, listener);

		// getWeatherData returns static shared state filled by WeatherManager, and it must be
		// non-null here because load reads its fields without a check.
		load(WeatherManager.getWeatherData());
	}

	/**
	 * Fills every view from wo. It can be called again, because each text is overwritten and the
	 * forecast row is cleared before it is refilled.
	 */
	private void load(WeatherObject wo) {
		int tsCurrently = MyDimension.get(R.dimen.WE_CURRENTLY_TEXT_SIZE);
		int tsCurrentlyBig = MyDimension.get(R.dimen.WE_CURRENTLY_BIG_TEXT_SIZE);
		// Must stay first: on the first call it creates degreeDrawer, and the temperature, dew
		// point and wind lines below all format through it.
		setTitleBar(WeatherManager.getAddressText());
		// summary and icon
		String summary = String.format("%s : %s", context.getResources().getString(R.string.right_now), wo.currently.summary);
		setTextViewText(this, R.id.description, summary, MyDimension.get(R.dimen.WE_CURRENTLY_SUMMARY_TEXT_SIZE));
		// Sizes the icon once the outer frame has real dimensions; see onIconChangeListener.
		findViewById(R.id.iconOutter).addOnLayoutChangeListener(onIconChangeListener);
		ImageView iconView = (ImageView)findViewById(R.id.icon);
		iconView.setImageDrawable(wo.currently.getDrawable());
		// temperature
		setTextViewText(this, R.id.temperature, degreeDrawer.getTemperatureText(wo.currently.temperature), tsCurrentlyBig);
		setTextViewText(this, R.id.feelLike, String.format("%s : %s", context.getResources().getString(R.string.feelLike), degreeDrawer.getTemperatureText(wo.currently.apparentTemperature)), tsCurrently);
		// cloud cover, humidity, dew point and pressure
		setTextViewText(this, R.id.cloudCover, String.format("%s : %.0f%%", context.getResources().getString(R.string.cloudCover), wo.currently.cloudCover * 100), tsCurrently);
		setTextViewText(this, R.id.humidity, String.format("%s : %.0f%%", context.getResources().getString(R.string.humidity), wo.currently.humidity * 100), tsCurrently);
		setTextViewText(this, R.id.dewPoint, String.format("%s : %s", context.getResources().getString(R.string.dewPoint), degreeDrawer.getTemperatureText(wo.currently.dewPoint)), tsCurrently);
		setTextViewText(this, R.id.pressure, String.format("%s : %.0f %s", context.getResources().getString(R.string.pressure), wo.currently.pressure, context.getResources().getString(R.string.pressureUnit)), tsCurrently);
		// rain probability
		ImageTextView rainP = (ImageTextView)findViewById(R.id.rainP);
		rainP.setImageText(MyImageCache.getInstance().getUnbrellaDrawable(), wo.currently.getPrecipProbabilityText(), 0);
		// wind (speed, direction)
		setWindView(this, R.id.windView, MyDimension.get(R.dimen.WL_WIND_VIEW_HEIGHT), wo.currently.windSpeed, tsCurrently, wo.currently.windBearing, true, false);
		// hourly forecast
		LinearLayout ll = (LinearLayout)findViewById(R.id.forecast);
		// Without this, a unit switch would append a second set of hourly views after the first.
		ll.removeAllViews();
		int textSize = MyDimension.get(R.dimen.WE_HOURLY_TEXT_SIZE);
		int width = MyDimension.get(R.dimen.WE_HOURLY_WIDTH);
		int height = MyDimension.get(R.dimen.WE_HOURLY_HEIGHT);
		int iconHeight = MyDimension.get(R.dimen.WE_HOURLY_ICON_HEIGHT);
		int index = 0;
		// index counts from 0 so newForecastView can highlight only the first hourly entry.
		for (WeatherFoundation wf: wo.hourlyInfo.data) {
			ll.addView(newForecastView(wf, index++, width, height, iconHeight, textSize));
		}
	}

	/**
	 * Builds one hourly cell of the given width, with its height wrapping the content; margin is
	 * the pixel gap passed to the image-and-text views.
	 */
	private View newForecastView(WeatherFoundation wf, int index, int width, int height, int iconHeight, int textSize) {
		int margin = 4;
		View view = View.inflate(context, R.layout.layout_forecast, null);
		view.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));		
		// Only the first entry, index 0, gets the NOW_COLOR resource as its background; every
		// later entry is white.
		int color = index == 0 ? getNowColor() : Color.WHITE;
		view.findViewById(R.id.container).setBackgroundColor(color);
		// time and description
		SimpleDateFormat sdf = new SimpleDateFormat("M/d h a");
		setTextViewText(view, R.id.time, sdf.format(wf.time.getTime()), textSize);
		setTextViewText(view, R.id.hourDesc, wf.summary, textSize);
		// wind (speed, direction)
		setWindView(view, R.id.windView, MyDimension.get(R.dimen.WL_FORECAST_WIND_VIEW_HEIGHT), wf.windSpeed, textSize, wf.windBearing, false, true);
		ImageTextView rainP = (ImageTextView)view.findViewById(R.id.rainP);
		rainP.setImageText(MyImageCache.getInstance().getUnbrellaDrawable(), wf.getPrecipProbabilityText(), margin);
		TemperatureView tempView = (TemperatureView)view.findViewById(R.id.temperature);
		tempView.setImageText(MyImageCache.getInstance().getTemperatureDrawable(), degreeDrawer.getTemperatureText(wf.temperature), margin, textSize);
		ImageView iv = (ImageView)view.findViewById(R.id.icon);
		iv.setImageDrawable(wf.getDrawable());
		view.findViewById(R.id.tempNRain).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, MyDimension.get(R.dimen.WE_TEMP_RAIN_HEIGHT)));
		return view;
	}

	/**
	 * Gives the wind view full width and the given pixel height, then passes it the speed already
	 * converted to the chosen unit, the unit label, and the bearing unchanged.
	 */
	private void setWindView(View parent, int id, int height, double speed, int textSize, int direction, boolean hasTitle, boolean twoLineSpeed) {
		WindView wv = (WindView)parent.findViewById(id);
		wv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		wv.setWindSpeedDirection(degreeDrawer.getSpeed(speed), degreeDrawer.getSpeedUnitText(), textSize, direction, hasTitle, twoLineSpeed);
	}

	private int getNowColor() {
		return context.getResources().getInteger(R.integer.NOW_COLOR);
	}

	/**
	 * Text sizes from MyDimension are pixel values, hence COMPLEX_UNIT_PX rather than scaled
	 * units.
	 */
	private void setTextViewText(View parent, int id, String s, int textSize) {
		TextView tv = (TextView)parent.findViewById(id);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		tv.setText(s);
	}

	/**
	 * Also wires the title bar buttons: cancel dismisses the screen, delete is hidden, and the
	 * save button is reused as the temperature-unit toggle.
	 */
	public void setTitleBar(String title) {
		int barHeight = MyDimension.get(R.dimen.TBB_HEIGHT);
		int tolerance = MyDimension.get(R.dimen.TB_TOLERANCE);
		int color = 0xff235d9e;
		ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.MATCH_PARENT, barHeight);
		// The negative top margin pulls the bar up by the tolerance dimension, overlapping what
		// sits above it.
		lp.topMargin = -tolerance;
		findViewById(R.id.eventTitleBar).setLayoutParams(new LinearLayout.LayoutParams(lp));
		TitleView titleView = (TitleView)findViewById(R.id.title);
		titleView.set(new String[] { title }, color);

		TitleBarButton leftButton = (TitleBarButton)findViewById(R.id.cancel);
		leftButton.setBackgroundColor(color);
		leftButton.setImage(MyImageCache.getInstance().getCancelDrawable(), true);
		leftButton.setOnClickListener(onDismissListener);
		findViewById(R.id.delete).setVisibility(View.GONE);
		TitleBarButton btnDegree = (TitleBarButton)findViewById(R.id.save);
		// degreeDrawer is created only once, so later calls from load after a unit switch keep the
		// same drawer and its unit state.
		if (degreeDrawer == null)			
			degreeDrawer = new DegreeDrawer(context, new DegreeDrawer.OnSwitchChangedListener() {
				@Override
				public void onSwitchChanged() {
					// Sets the inherited needUpdate flag, then reloads every text in the newly
					// chosen unit.
					needUpdate = true;
					load(WeatherManager.getWeatherData());
				}
			});
		btnDegree.setBackgroundColor(color);
		btnDegree.setOnClickListener(degreeDrawer.onClickListener);
		// The button's index shows the current temperature unit and is drawn through the drawer's
		// draw listener.
		btnDegree.setIndex(degreeDrawer.getTemperatureUnit(), degreeDrawer.onDrawListener);
	}

	@Override
	public void saveState(Bundle outState) {
		// Records this layout as the weather dialog so it can be restored.
		outState.putInt(DIALOG_INDEX, DIALOG_WEATHER);
	}

	/**
	 * Resizes the inner icon only when both width and height changed. Going from 0x0 to 300x200
	 * gives a square of min(WL_ICON_SIZE, 200), centred in the frame. A change in just one
	 * dimension leaves the icon as it was.
	 */
	private View.OnLayoutChangeListener onIconChangeListener = new View.OnLayoutChangeListener() {
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			int w = right - left;
			int h = bottom - top;
			int oldw = oldRight - oldLeft;
			int oldh = oldBottom - oldTop;
			if (w != oldw && h != oldh) {
				int size = Math.min(MyDimension.get(R.dimen.WL_ICON_SIZE), h);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size);
				lp.gravity = Gravity.CENTER;
				v.findViewById(R.id.iconInner).setLayoutParams(lp);
			}
		}
	};
	
	// ===============================
	// search
	// ===============================
	private View.OnClickListener onSearchListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Builds a dialog with latitude and longitude fields; OK runs onStartSearchListener,
			// which reads the inflated view kept in searchView.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			searchView = View.inflate(context, R.layout.dialog_location, null);
			builder.setView(searchView)
			.setTitle("Input Latitude and Longitude")
			.setPositiveButton("OK", onStartSearchListener)
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			
			// DialogManager builds the dialog from the builder and returns it, and it is shown
			// here.
			DialogManager.addAlertDialog(builder).show();
		}
	};

	private DialogInterface.OnClickListener onStartSearchListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int id) {
			// searchView is null only until the search dialog has been opened once;
			// Double.parseDouble throws NumberFormatException for empty or non-numeric text.
			if (searchView != null) {
				EditText et = (EditText)searchView.findViewById(R.id.latitude);
				Double.parseDouble(et.getText().toString());
				et = (EditText)searchView.findViewById(R.id.longitude);
				Double.parseDouble(et.getText().toString());
			}
		}
	};

	/**
	 * A Runnable that reloads this screen with the forecast object it was given.
	 */
	private class SearchCompletion implements Runnable {
		private WeatherObject weatherObject;
		public SearchCompletion(WeatherObject wo) {
			weatherObject = wo;
		}
		@Override
		public void run() {
			load(weatherObject);
		}
	}
}
