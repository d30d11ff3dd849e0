/*
 * Edits the alarm of an all-day event as a day option from AllDayAlarmOptions plus a time of day
 * from a TimePickerDialog. The time lives in a Calendar held as the time button's tag, which
 * onTimeSetListener changes in place and getAlldayAlarmMinutes and saveState read back. saveState
 * and loadState keep the time, day option and open dialogs across recreation.
 */
package alarm;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.telrivo.p103_2.R;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.Calendar;

import main.DialogManager;

public class AlldayAlarmView extends FrameLayout {
	private AllDayAlarmOptions adao;
	private Context context;
	
	private Button alarmTime;
	private AlarmInfo alarmInfo;
	
	private final String K_TIME = "AlldayAlarmView time tag";
	private final String K_TIME_DIALOG = "AlldayAlarmView time dialog tag";
	private final String K_DAY = "AlldayAlarmView day option tag";
	
	private TimePickerDialog timeDialog;
	private final String TIME_DIALOG_TAG = "AlldayAlarmView TimePickerDialog tag";
	
	public AlldayAlarmView(Context context) {
		super(context, null);
	}
	
	/**
	 * Only this constructor builds the content; the other two leave adao and alarmTime null.
	 */
	public AlldayAlarmView(Context context, AlarmInfo ai) {
		super(context, null);
		
		this.context = context;
		alarmInfo = ai;
		
		View view = View.inflate(context, R.layout.layout_allday_alarm, null);
		adao = (AllDayAlarmOptions) view.findViewById(R.id.adao);
		adao.setData(alarmInfo);
		
		alarmTime = (Button) view.findViewById(R.id.alarmTime);
		alarmTime.setOnClickListener(onTimeClick);
		Calendar cal = alarmInfo.getTimeCalendar();
		alarmTime.setTag(cal);
		setTimeText(cal);
		
		addView(view);
	}
	
	public AlldayAlarmView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private OnClickListener onTimeClick = new OnClickListener() {
		@Override
		public void onClick(View view) {
			showTimeDialog((Calendar)view.getTag());
		}
	};

	/**
	 * Joins the lines of the time text with no separator so the button shows one line.
	 */
	private void setTimeText(Calendar cal) {
		String tt = "";
		String[] ss = alarmInfo.getTimeText(cal).split("\n");
		
		for (String t : ss) {
			tt += t;
		}
		
		alarmTime.setText(tt);
	}

	private void showTimeDialog(Calendar cal) {
		showTimeDialog(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	}
	
	private void showTimeDialog(int hour, int minute) {
		// false asks the picker for 12-hour mode; the framework fragment manager used here is also
		// the one loadState searches.
		timeDialog = TimePickerDialog.newInstance(onTimeSetListener, hour, minute, false);
		DialogManager.add(timeDialog);
		timeDialog.show(((FragmentActivity)context).getFragmentManager(), TIME_DIALOG_TAG);
	}
	
	private TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
			Calendar cal = (Calendar) alarmTime.getTag();
			
			cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cal.set(Calendar.MINUTE, minute);
			setTimeText(cal);
		}
	};
	
	public long getAlldayAlarmMinutes() {
		int dayOption = adao.getDayOption();
		Calendar cal = (Calendar) alarmTime.getTag();
		int t = cal.get(Calendar.HOUR_OF_DAY) * AlarmInfo.MINUTES_OF_HOUR + cal.get(Calendar.MINUTE);
		
		// t is the time of day in minutes. Day option 0 gives -t, 1 gives MINUTES_OF_DAY - t, and
		// each further day adds MINUTES_OF_DAY.
		long mm = dayOption > 0 ? (dayOption - 1) * AlarmInfo.MINUTES_OF_DAY +  (AlarmInfo.MINUTES_OF_DAY - t) : -t;
		return mm;
	}
	
	public void saveState(Bundle state) {
		state.putSerializable(K_TIME, (Calendar)alarmTime.getTag());
		state.putInt(K_DAY, adao.getDayOption());
		
		adao.saveState(state);
		if (null != timeDialog && null != timeDialog.getDialog()) {
			state.putBoolean(K_TIME_DIALOG, timeDialog.getDialog().isShowing());
		}
	}
	
	/**
	 * The day option is set before adao.loadState so a reopened day dialog preselects the restored
	 * count.
	 */
	public void loadState(Bundle state) {
		Calendar cal = (Calendar) state.getSerializable(K_TIME);
		alarmTime.setTag(cal);
		setTimeText(cal);
		
		adao.setData(state.getInt(K_DAY));
		adao.loadState(state);
		
		if (state.getBoolean(K_TIME_DIALOG)) {
			timeDialog = (TimePickerDialog) ((FragmentActivity)context).getFragmentManager().findFragmentByTag(TIME_DIALOG_TAG);
			int h = timeDialog.getHour();
			int m = timeDialog.getMinute();
			// Adds 12 hours when getAmPm returns 1, e.g. hour 3 becomes 15.
			h += timeDialog.getAmPm() * 12;
			// Replacing the old dialog makes the new one report to this instance's
			// onTimeSetListener.
			timeDialog.dismiss();
			showTimeDialog(h, m);
		}
	}
}
