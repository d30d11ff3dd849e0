/*
 * Modal editor for one AlarmInfo that hosts either an AlldayAlarmView or an AlarmPickerView and
 * reports the outcome through OnAlarmDialogListener. show must run before saveState or OK, since
 * it creates the picker they read. OK reports the picked minutes, Delete and a timed pick of zero
 * mark the entry deleted, and Cancel only closes.
 */
package alarm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.telrivo.p103_2.R;

import main.DialogManager;

public class AlarmDialog extends AlertDialog {

	private AlldayAlarmView aav;
	private AlarmPickerView apv;
	private FrameLayout containerView;
	private Context context;
	/**
	 * Public so the adapter can retarget the reused dialog to another entry.
	 */
	public AlarmInfo alarmInfo;
	private OnAlarmDialogListener listener;
	/**
	 * Set by show; decides which picker the OK handler and saveState read.
	 */
	private boolean isAllday;

	public interface OnAlarmDialogListener {
		public void onAlarmResult(AlarmInfo ai, long minutes, boolean delete);
	}
	
	public AlarmDialog(Context context, AlarmInfo ai, OnAlarmDialogListener l) {
		super(context);
		
		this.context = context;
		alarmInfo = ai;
		listener = l;
		setTitle(context.getResources().getString(R.string.ad_set_alarm));
		setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(android.R.string.ok), onOK);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getResources().getString(android.R.string.cancel), onCancel);
		setButton(DialogInterface.BUTTON_NEUTRAL, context.getResources().getString(R.string.ad_delete), onDelete);
		containerView = new FrameLayout(context);
		setView(containerView);
		
		DialogManager.add(this);
	}
	
	private final DialogInterface.OnClickListener onOK = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface di, int which) {
			dismiss();
			if (null != listener) {
				long mm;
				if (isAllday) {
					listener.onAlarmResult(alarmInfo, aav.getAlldayAlarmMinutes(), false);
				} else {
					mm = apv.getMinutes();
					// A timed pick of zero minutes counts as a delete: the entry is marked and
					// reported with delete true.
					if (0 == mm) {
						// delete
						alarmInfo.action = AlarmInfo.ACTION_DELETE;
						listener.onAlarmResult(alarmInfo, 0, true);
					} else {
						listener.onAlarmResult(alarmInfo, mm, false);
					}
				}
			}
		}
	};
	
	private final DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface di, int which) {
			// The entry is left untouched and no callback runs.
			dismiss();
		}
	};

	private final DialogInterface.OnClickListener onDelete = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface di, int which) {
			dismiss();
			if (null != listener) {
				alarmInfo.action = AlarmInfo.ACTION_DELETE;
				listener.onAlarmResult(alarmInfo, 0, true);
			}
		}
	};
	
	public void show(boolean isAllDay, Bundle state) {
		isAllday = isAllDay;
		this.containerView.removeAllViews();
		// The content is rebuilt on every show so the new picker starts from the current
		// alarmInfo.
		containerView.addView(isAllDay?(aav = new AlldayAlarmView(context, alarmInfo)):(apv = new AlarmPickerView(context, alarmInfo.minutes)));
		// A non-null state restores the values the picker had before the Bundle was saved.
		if (null != state) {
			if (isAllDay) {
				aav.loadState(state);
			} else {
				apv.loadState(state);
			}
		}
		super.show();
	}
	
	public void saveState(Bundle state) {
		if (isAllday) {
			aav.saveState(state);
		} else {
			apv.saveState(state);
		}
	}
}
