/*
 * Offers three alarm choices for an all-day event: that day, one day before, or a custom number of
 * days before, reported as a day count by getDayOption. The buttons sit directly in this
 * LinearLayout, not a RadioGroup, so setRadioChecked clears all three before checking one and
 * stores its id in checkedId. Picking the custom choice opens AlldayCustomDialog, whose result
 * sets customDays and relabels that button.
 */
package alarm;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.telrivo.p103_2.R;

import main.MyDimension;

import repeatable.MyRadioGroup;
import repeatable.RepeatOptionDialog;

public class AllDayAlarmOptions extends LinearLayout {
	private Context context;
	
	private RadioButton rbThatDay;
	private RadioButton rbOneDayBefore;
	private RadioButton rbNDaysBefore;
	
	/**
	 * Id of the checked button; its default 0 matches no AO_ constant.
	 */
	private int checkedId;
	
	private AlldayCustomDialog alldayCustomDialog;
	private final String K_DAY_DIALOG = "AllDayAlarmOptions day dialog";
	private final String DAY_DIALOG_TAG = "AllDayAlarmOptions day dialog tag";
	
	/**
	 * Passed as ids to the generated buttons; onClickListener and getDayOption expect view.getId()
	 * to return these values.
	 */
	private final int AO_THAT_DAY = 300;
	private final int AO_ONE_DAY_BEFORE = 301;
	private final int AO_N_DAYS_BEFORE = 302;
	
	private final int DEF_OPTION_BUTTON_WIDTH  = 560;
	private final int DEF_OPTION_BUTTON_HEIGHT = 80;
	private final int DEF_OPTION_TEXT_SIZE = 48;
	
	/**
	 * Day count for the custom choice; starts at 2, the smallest count setData uses it for.
	 */
	private int customDays;
	
	public AllDayAlarmOptions(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		setOrientation(LinearLayout.VERTICAL);
		
		customDays = 2;
		
		int width    = DEF_OPTION_BUTTON_WIDTH;
		int height   = DEF_OPTION_BUTTON_HEIGHT;
		int textSize = DEF_OPTION_TEXT_SIZE;
		
		// In a layout editor preview the dimension lookups are skipped and the fixed defaults
		// above apply.
		if (!isInEditMode()) width    = MyDimension.get(R.dimen.EL_ALLDAY_ALARM_BUTTON_WIDTH);
		if (!isInEditMode()) height   = MyDimension.get(R.dimen.EL_ALLDAY_ALARM_BUTTON_HEIGHT);
		if (!isInEditMode()) textSize = MyDimension.get(R.dimen.EL_DIALOG_BUTTON_TEXT_SIZE);

		String thatText = context.getResources().getString(R.string.allday_alarm_that_day_1);
		String dayBeforeText = context.getResources().getString(R.string.allday_alarm_day_before_1);

		rbThatDay = isInEditMode() ? getEditModeRadioButton(width, height, thatText, textSize) :
			MyRadioGroup.generateRadioButton(context, width, height, AO_THAT_DAY, 0, textSize, onClickListener);

		rbOneDayBefore = isInEditMode() ? getEditModeRadioButton(width, height, dayBeforeText, textSize) :
			MyRadioGroup.generateRadioButton(context, width, height, AO_ONE_DAY_BEFORE, 0, textSize, onClickListener);
			
		rbNDaysBefore = isInEditMode() ? getEditModeRadioButton(width, height, "", textSize) :
			MyRadioGroup.generateRadioButton(context, width, height, AO_N_DAYS_BEFORE, 0, textSize, onClickListener);

		addView(rbThatDay);
		addView(rbOneDayBefore);
		addView(rbNDaysBefore);
		
		rbThatDay.setText(thatText);
		rbOneDayBefore.setText(dayBeforeText);

		setCustomRadioText();
	}


	
	public AllDayAlarmOptions(Context context) {
		this(context, null);
	}
	
	/**
	 * Plain RadioButton used only in the layout editor preview, sized and labelled like the
	 * generated ones.
	 */
	private RadioButton getEditModeRadioButton(int width, int height, String text, int textSize) {
		RadioButton rb = new RadioButton(context);
		rb.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		rb.setText(text);
		
		return rb;
	}

	public void setData(AlarmInfo ai) {
		setData(ai.getAllDayDaysBefore());
	}

	/**
	 * 0 or less checks that day, 1 checks one day before, and above 1 checks the custom choice and
	 * stores the count, e.g. 5 labels it for 5 days.
	 */
	public void setData(int d) {
		uncheckAll();
		if (d > 0) {
			if (d > 1) {
				checkRadio(rbNDaysBefore, true);
				checkedId = AO_N_DAYS_BEFORE;
				customDays = d;
				setCustomRadioText();
			} else {
				checkRadio(rbOneDayBefore, true);
				checkedId = AO_ONE_DAY_BEFORE;
			}
		} else {
			checkRadio(rbThatDay, true);
			checkedId = AO_THAT_DAY;
		}
	}

	private void checkRadio(View view, boolean checked) {
		RadioButton rb = (RadioButton)view;
		
		// Checked state also shows in text color: dark gray when checked, light gray otherwise.
		rb.setTextColor(checked ? Color.DKGRAY : Color.LTGRAY);
		rb.setChecked(checked);
	}
	private void uncheckAll() {
		checkRadio(rbThatDay, false);
		checkRadio(rbOneDayBefore, false);
		checkRadio(rbNDaysBefore, false);		
	}

	private void setRadioChecked(View view) {
		uncheckAll();
		checkRadio(view, true);		
		checkedId = view.getId();
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			setRadioChecked(view);
			if (AO_N_DAYS_BEFORE == view.getId()) showSelectDayDialog();
		}
	};
	
	/**
	 * The dialog labels each interval as interval + 1, so customDays equals the number on the
	 * picked option.
	 */
	private RepeatOptionDialog.OnDialogResultListener onDialogResultListener = new RepeatOptionDialog.OnDialogResultListener() {
		@Override
		public void onDialogResult(int resultCode, RepeatOptionDialog.RepeatOptionTag rot) {
			customDays = rot.interval + 1;
			setCustomRadioText();
		}
	};
	
	private void showSelectDayDialog() {
		Bundle args = new Bundle();
		
		// Preselects the option for the current count, offset by 2; e.g. customDays 5 gives choice
		// 3.
		int choice = customDays - 2;
		
		args.putInt(RepeatOptionDialog.RADIO_ID, 0);
		args.putInt(RepeatOptionDialog.COUNT, 27);
		args.putInt(RepeatOptionDialog.TEXT_INDEX, 0);
		args.putInt(RepeatOptionDialog.TEXT_SIZE, MyDimension.get(R.dimen.EL_DIALOG_BUTTON_TEXT_SIZE));
		args.putInt(RepeatOptionDialog.DEF_CHOICE_2, choice);
		
		// The context must be a FragmentActivity, and the tag lets loadState find this dialog
		// again.
		FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
		alldayCustomDialog = new AlldayCustomDialog();
		alldayCustomDialog.setOnDialogResultListener(onDialogResultListener);
		alldayCustomDialog.setArguments(args);
		alldayCustomDialog.show(fm, DAY_DIALOG_TAG);
	}
	
	private void setCustomRadioText() {
		SpannableString ss = new SpannableString(AlldayCustomDialog.numText(context, customDays));
		ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
		rbNDaysBefore.setText(ss);
	}
	
	/**
	 * Returns 0 for that day, 1 for one day before, or customDays; with nothing checked yet it
	 * returns 0.
	 */
	public int getDayOption() {
		int dd = 0;
		switch (checkedId) {
		case AO_THAT_DAY:
			dd = 0;
			break;
		case AO_ONE_DAY_BEFORE:
			dd = 1;
			break;
		case AO_N_DAYS_BEFORE:
			dd = customDays;
			break;
		}
		
		return dd;
	}
	
	public void saveState(Bundle state) {
		if (null != alldayCustomDialog && null != alldayCustomDialog.getDialog()) {
			state.putBoolean(K_DAY_DIALOG, alldayCustomDialog.getDialog().isShowing());
		}
	}
	
	/**
	 * A dialog restored under the tag is dismissed and a new one shown, wired to this instance's
	 * listener and preselecting customDays, so setData should run first.
	 */
	public void loadState(Bundle state) {
		if (state.getBoolean(K_DAY_DIALOG)) {
			alldayCustomDialog = (AlldayCustomDialog) ((FragmentActivity)context).getSupportFragmentManager().findFragmentByTag(DAY_DIALOG_TAG);
			alldayCustomDialog.dismiss();
			showSelectDayDialog();
		}
	}
}
