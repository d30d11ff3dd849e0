/*
 * Day picker for the custom all-day alarm choice, labelling each interval as interval + 1 days.
 */
package alarm;

import android.content.Context;

import com.telrivo.p103_2.R;

import repeatable.RepeatOptionDialog;

public class AlldayCustomDialog extends RepeatOptionDialog {

	public AlldayCustomDialog() {
		super.titleResId = R.string.allday_select_dialog_title;
	}
	

	@Override
	protected String getIntervalText(Context context, int textIndex, int interval) {
		
		return context.getResources().getString(R.string.allday_alarm_dialog_option, (interval + 1));
	}
	
	/**
	 * Builds the custom button's label from a day count, e.g. 5 followed by the localized unit.
	 */
	public static String numText(Context context, int num) {
		return String.format("%d %s", num, context.getResources().getString(R.string.allday_alarm_day_before_custom_1));
	}
}
