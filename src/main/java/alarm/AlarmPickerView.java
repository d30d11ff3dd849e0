/*
 * Lets the user pick a reminder lead time in minutes, either from preset values in a grid or as
 * custom days, hours and minutes typed into three fields. radioIndex holds the checked preset's
 * position in minuteArray, or -1 for custom, and getMinutes reads whichever is active. Clicking a
 * preset clears the fields, while clicking the custom button or focusing a field switches to -1.
 */
package alarm;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telrivo.p103_2.R;

import java.util.ArrayList;

import main.MyDimension;

public class AlarmPickerView extends FrameLayout {
	
	/**
	 * Caps for the custom fields, enforced by MyInputFilter while typing and by AlarmTime when
	 * splitting a stored value.
	 */
	private static final int MAX_DAYS    = 30;
	private static final int MAX_HOURS   = 168;
	private static final int MAX_MINUTES = 1440;

	private MyRadioButton rbCustom;
	private AlarmGridView agv;
	private EditText etDays;
	private EditText etHours;
	private EditText etMinutes;

	private int[] minuteArray;	// alarm 按键选项所对应分钟数
	/**
	 * Index into minuteArray of the checked preset; -1 means the custom fields are in use.
	 */
	private int radioIndex;

	public AlarmPickerView(Context context) {
		this(context, null);
	}
	public AlarmPickerView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}
	/**
	 * Only this constructor inflates the layout and finds the child views, and minuteArray must be
	 * loaded before minutesToIndex runs.
	 */
	public AlarmPickerView(Context context, long initMinutes) {
		this(context, null);
		
		minuteArray = context.getResources().getIntArray(R.array.alarm_minutes);
		
		View view = View.inflate(context, R.layout.layout_alarm, null);
		addView(view);
		
		radioIndex = minutesToIndex(initMinutes);

		agv = (AlarmGridView) view.findViewById(R.id.alarmGrid);
		agv.setOnRadioClickListener(onRadioClick);
		agv.checkRadio(radioIndex);
		
		rbCustom = (MyRadioButton) view.findViewById(R.id.rbCustom);
		// Gives the custom button the same -1 that radioIndex uses for custom mode.
		rbCustom.index = -1;
		rbCustom.setOnClickListener(onCustomClick);

		int textSize = MyDimension.get(R.dimen.EL_DIALOG_ALARM_TEXT_SIZE);

		etDays = initEditText(view, R.id.etDays, MAX_DAYS, textSize);
		etHours = initEditText(view, R.id.etHours, MAX_HOURS, textSize);
		etMinutes = initEditText(view, R.id.etMinutes, MAX_MINUTES, textSize);
		
		((TextView) view.findViewById(R.id.tvDays)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		((TextView) view.findViewById(R.id.tvHours)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		((TextView) view.findViewById(R.id.tvMinutes)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		((TextView) view.findViewById(R.id.tvBefore)).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		
		setCustom(radioIndex, initMinutes);
	}

	private EditText initEditText(View view, int id, int maxValue, int textSize) {
		EditText et = (EditText) view.findViewById(id);
		et.setOnFocusChangeListener(onFocusChangeListener);
		et.setFilters(new InputFilter[]{new MyInputFilter(maxValue, 0)});
		et.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);	
		return et;
	}

	/**
	 * Linear search for an exact match; returns -1 when no preset equals minutes, which puts the
	 * view in custom mode.
	 */
	private int minutesToIndex(long minutes) {
		int ret = -1;
		for (int i = 0; i < minuteArray.length; i++) {
			if (minutes == minuteArray[i]) {
				ret = i;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Zero parts are left blank; e.g. 1500 minutes gives days 1, hours 1, minutes 0, so only the
	 * days and hours fields get text.
	 */
	private void setCustom(int index, long minutes) {
		if (-1 == index) {
			AlarmTime at = new AlarmTime(minutes);
			rbCustom.setChecked(true);
			
			if (at.minutes > 0) etMinutes.setText(Integer.toString(at.minutes));
			if (at.hours > 0) etHours.setText(Integer.toString(at.hours));
			if (at.days > 0) etDays.setText(Integer.toString(at.days));
		}
	}
	
	public long getMinutes() {
		long ret;
		
		if (radioIndex >= 0) {
			ret = minuteArray[radioIndex];
		} else {
			int dd = getInt(etDays);
			int hh = getInt(etHours);
			int mm = getInt(etMinutes);
			
			// Blank fields count as 0; e.g. 2 days, 3 hours, 15 minutes gives (2 * 24 + 3) * 60 +
			// 15 = 3075.
			ret = (dd * 24 + hh) * 60 + mm;
		}

		return ret;
	}

	private int getInt(EditText et) {
		int ret = 0;
		
		Editable ed = et.getText();
		if (null != ed) {
			String s = ed.toString();
			if (null != s && s.length() > 0) ret = Integer.parseInt(s);
		}
		return ret;
	}
	
	
	public void saveState(Bundle state) {
	}
	
	public void loadState(Bundle state) {
	}
	
	private OnClickListener onCustomClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			radioIndex = -1;
			agv.checkRadio(radioIndex);
		}
	};

	/**
	 * Focusing any field switches to custom mode, so typed values are what getMinutes returns.
	 */
	private OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				radioIndex = -1;
				agv.checkRadio(radioIndex);
				rbCustom.setChecked(true);
			}
		}
	};
	
	/**
	 * Takes the index carried by the clicked grid button and blanks the custom fields.
	 */
	private OnClickListener onRadioClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			radioIndex = ((MyRadioButton)v).index;
			agv.checkRadio(radioIndex);
			
			rbCustom.setChecked(false);

			etDays.setText("");
			etHours.setText("");
			etMinutes.setText("");
		}
	};

	/**
	 * Splits a minute count into days, hours and minutes, pushing any part above its cap down into
	 * the next smaller unit.
	 */
	public static class AlarmTime {
		
		public int minutes;
		public int hours;
		public int days;

		public AlarmTime(long minutes) {
			this.minutes = (int) (minutes % 60);
			long tmp = minutes / 60;
			hours = (int) (tmp % 24);
			days = (int) (tmp / 24);
			
			// Example: 31 days and 2 hours moves 24 hours down, leaving days 30 and hours 26;
			// excess hours then move into minutes the same way.
			if (days > MAX_DAYS) {
				hours += (days - MAX_DAYS) * 24;
				days = MAX_DAYS;
			}
			
			if (hours > MAX_HOURS) {
				this.minutes += (hours - MAX_HOURS) * 60;
				hours = MAX_HOURS;
			}
		}
		
		
		public String[] toStringArray(Context context) {
			ArrayList<String> al = new ArrayList<String>();
			
			if (days > 0) {
				al.add(String.format("%d %s", days, context.getResources().getString(R.string.ad_days_short)));
			}

			if (hours > 0) {
				al.add(String.format("%d %s", hours, context.getResources().getString(R.string.ad_hours_short)));
			}

			if (minutes > 0) {
				al.add(String.format("%d %s", minutes, context.getResources().getString(R.string.ad_minutes_short)));
			}
						
			// When every part is zero or less, one minutes label is still added so the array is
			// never empty.
			if (al.size() == 0) {
				al.add(String.format("%d %s", minutes, context.getResources().getString(R.string.ad_minutes_short)));
			}
			
			String[] aa = new String[al.size()];
			al.toArray(aa);
			return aa;
		}
	}
}
