/*
 * Stands in for the material date/time picker library (com.wdullaer.materialdatetimepicker 1.5.1):
 * only the members this app calls, done through the framework's date picker dialog.
 */
package com.wdullaer.materialdatetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment implements android.app.DatePickerDialog.OnDateSetListener {
	private static final String K_DATE = "date";
	private static final String K_MIN_DATE = "min date";
	private OnDateSetListener listener;

	public interface OnDateSetListener {
		void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth);
	}

	public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
		DatePickerDialog dialog = new DatePickerDialog();
		dialog.listener = listener;
		Bundle args = new Bundle();
		args.putIntArray(K_DATE, new int[] {year, monthOfYear, dayOfMonth});
		dialog.setArguments(args);
		return dialog;
	}

	public void setMinDate(Calendar minDate) {
		getArguments().putSerializable(K_MIN_DATE, minDate);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int[] d = getArguments().getIntArray(K_DATE);
		android.app.DatePickerDialog dialog = new android.app.DatePickerDialog(getActivity(), this, d[0], d[1], d[2]);
		Calendar minDate = (Calendar) getArguments().getSerializable(K_MIN_DATE);
		if (minDate != null) dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
		return dialog;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		if (listener != null) listener.onDateSet(this, year, month, dayOfMonth);
	}
}
