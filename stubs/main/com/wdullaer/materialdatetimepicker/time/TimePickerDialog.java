/*
 * Stands in for the material date/time picker library (com.wdullaer.materialdatetimepicker 1.5.1):
 * only the members this app calls, done through the framework's time picker dialog. The library
 * has no getHour/getMinute/getAmPm; here they give the time shown, as a 12-hour hour and 0 (AM)
 * or 1 (PM), so hour + 12 * amPm is the hour of day.
 */
package com.wdullaer.materialdatetimepicker.time;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.TimePicker;

public class TimePickerDialog extends DialogFragment implements android.app.TimePickerDialog.OnTimeSetListener {
	private static final String K_HOUR = "hour of day";
	private static final String K_MINUTE = "minute";
	private static final String K_24_HOUR = "24 hour mode";
	private OnTimeSetListener listener;

	public interface OnTimeSetListener {
		void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
	}

	public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
		TimePickerDialog dialog = new TimePickerDialog();
		dialog.listener = listener;
		Bundle args = new Bundle();
		args.putInt(K_HOUR, hourOfDay);
		args.putInt(K_MINUTE, minute);
		args.putBoolean(K_24_HOUR, is24HourMode);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle args = getArguments();
		return new android.app.TimePickerDialog(getActivity(), this,
				args.getInt(K_HOUR), args.getInt(K_MINUTE), args.getBoolean(K_24_HOUR)) {
			// The arguments follow the picker, so the getters below still work after a restore.
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				args.putInt(K_HOUR, hourOfDay);
				args.putInt(K_MINUTE, minute);
			}
		};
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Unlike the library, which hands over its RadialPickerLayout, this always passes null as
		// the view.
		if (listener != null) listener.onTimeSet(null, hourOfDay, minute);
	}

	public int getHour() {
		return getArguments().getInt(K_HOUR) % 12;
	}

	public int getMinute() {
		return getArguments().getInt(K_MINUTE);
	}

	public int getAmPm() {
		return getArguments().getInt(K_HOUR) / 12;
	}
}
