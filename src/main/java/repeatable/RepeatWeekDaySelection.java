/*
 * Builds a horizontal row of seven toggle buttons, Sunday to Saturday, each a CheckBox whose view
 * id is the matching Calendar.DAY_OF_WEEK value, so days are looked up by that number. setData
 * checks the days of a RepeatableEvents and stores the listener. The shared change listener
 * recolours the text, and when the last checked day is unchecked it re-checks that day, hides the
 * row and notifies the listener. saveState and loadState carry the checked flags through a Bundle
 * by child order, and the no-argument getWeekDayString turns the checked days into a BYDAY=
 * string.
 */
package repeatable;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.telrivo.p103_2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import main.MyDimension;
import main.MyImageCache;

public class RepeatWeekDaySelection extends LinearLayout {
	public interface UncheckAllListener {
		public void onUncheckAll();
	}

	private final int COLOR_CHECKED = 0xff444444;
	private final int COLOR_UNCHECKED = 0xffcccccc;
	private final String K_CHECK_LIST = "check list";
	private final String K_CHECK_TEXT = "check text";
	/**
	 * Pixel fallbacks used only when isInEditMode is true, as in a layout preview, where
	 * MyDimension and MyImageCache are not consulted.
	 */
	private final int DEF_WEEK_DAY_HEIGHT = 540;
	private final int DEF_WEEK_DAY_BUTTON_WIDTH = 400;
	private final int DEF_WEEK_DAY_TEXT_SIZE = 52;
	private final int DEF_CHECK_BOX_SIZE = 160;
	private Context context;
	private UncheckAllListener listener;

	public RepeatWeekDaySelection(Context context) {
		this(context, null);
	}

	public RepeatWeekDaySelection(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

		setOrientation(HORIZONTAL);

		int hWeekDay;
		if (isInEditMode()) {
			hWeekDay = DEF_WEEK_DAY_HEIGHT;
		} else {
			hWeekDay = MyDimension.get(R.dimen.EL_WEEK_DAY_HEIGHT);
		}

		// Adding in Sunday-first order makes child index i hold day i+1; saveState, loadState and
		// isAllUnchecked rely on exactly these seven children.
		addView(generateCheckBox(getWeekDayString(Calendar.SUNDAY), Calendar.SUNDAY, hWeekDay));
		addView(generateCheckBox(getWeekDayString(Calendar.MONDAY), Calendar.MONDAY, hWeekDay));
		addView(generateCheckBox(getWeekDayString(Calendar.TUESDAY), Calendar.TUESDAY, hWeekDay));
		addView(generateCheckBox(getWeekDayString(Calendar.WEDNESDAY), Calendar.WEDNESDAY, hWeekDay));
		addView(generateCheckBox(getWeekDayString(Calendar.THURSDAY), Calendar.THURSDAY, hWeekDay));
		addView(generateCheckBox(getWeekDayString(Calendar.FRIDAY), Calendar.FRIDAY, hWeekDay));
		addView(generateCheckBox(getWeekDayString(Calendar.SATURDAY), Calendar.SATURDAY, hWeekDay));
	}

	private CheckBox generateCheckBox(String text, int id, int height) {
		Drawable img = null;
		if (isInEditMode()) {
			img = context.getDrawable(R.drawable.btn_check_holo_light);
		} else {
			img = MyImageCache.getInstance().getCheckBoxDrawable();
		}
		int imageSize;
		if (isInEditMode()) {
			imageSize = DEF_CHECK_BOX_SIZE;
		} else {
			imageSize = MyDimension.get(R.dimen.EL_CHECK_BOX_SIZE);
		}
		// The check image is drawn as the bottom compound drawable, which needs explicit bounds,
		// here a square of imageSize pixels.
		img.setBounds(0, 0, imageSize, imageSize);

		CheckBox cb = new CheckBox(context);

		cb.setId(id);
		cb.setLayoutParams(new LinearLayout.LayoutParams((isInEditMode() ? DEF_WEEK_DAY_BUTTON_WIDTH: MyDimension.get(R.dimen.EL_WEEK_DAY_BUTTON_WIDTH)),
													height,
													1));

		cb.setChecked(false);
		cb.setBackground(isInEditMode() ? context.getDrawable(R.drawable.btn_default) : MyImageCache.getInstance().getButtonDefault());
		// The native box is hidden; the state shows through the bottom image and the text colour
		// instead.
		cb.setButtonDrawable(android.R.color.transparent);
		cb.setCompoundDrawables(null, null, null, img);
		cb.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		cb.setTextSize(TypedValue.COMPLEX_UNIT_PX, isInEditMode() ? DEF_WEEK_DAY_TEXT_SIZE : MyDimension.get(R.dimen.EL_WEEK_DAY_TEXT_SIZE));
		cb.setTextColor(COLOR_UNCHECKED);
		cb.setText(text);

		cb.setOnCheckedChangeListener(onCheckedChangeListener);

		return cb;
	}

	/**
	 * 指定した曜日 (Calendar.DAY_OF_WEEK) の CheckBox を checkする
	 * @param id
	 */
	public void check(int id) {
		// A Calendar day constant from 1 to 7 finds the box that was built with that id.
		CheckBox cb = (CheckBox) findViewById(id);
		cb.setChecked(true);
		cb.setTextColor(COLOR_CHECKED);
	}

	/**
	 * 全部 Uncheckの場合はtrue
	 * @return
	 */
	private boolean isAllUnchecked() {
		int count = 0; // UncheckCount しか使わないから
		for (int i = 0; i < getChildCount(); i++) {
			CheckBox cb = (CheckBox) getChildAt(i);
			if (cb.isChecked() == false) {
				count++;
			} else
				break;
		}
		// The loop stops at the first checked box, so count reaches 7 only when all seven children
		// are unchecked.
		return (7 == count) ? true : false;
	}

	public void setData(RepeatableEvents re, UncheckAllListener listener) {
		if (re.byWeekDays == null || re.byWeekDays.days.size() == 0) {
			// With no byWeekDays days, the start date's weekday is checked, so at least one box is
			// set.
			check(re.dtStart.get(Calendar.DAY_OF_WEEK));
		} else {
			for (int n: re.byWeekDays.days) {
				check(n);
			}
		}
		this.listener = listener;
	}

	/**
	 * get week day string. ex)Sunday, Monday, Tuesday, ...
	 * @param id
	 * calendar.get(Calendar.DAY_OF_WEEK) <- そのまま使ってね
	 * @return
	 * Sunday, Monday, Tuesday ...
	 */
	private String getWeekDayString (int id) {
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
        // From 1 January 2000, a Saturday, at most seven one-day steps cover every weekday;
        // Calendar.MONDAY stops after two steps, at 3 January. The name comes from the EEEE
        // pattern in the default locale.
        Calendar cal = new GregorianCalendar(2000, Calendar.JANUARY, 1);
        for (int i = 0; i < 7; i++) {
            if (id == cal.get(Calendar.DAY_OF_WEEK)) {
            	break;
            }
            cal.add(Calendar.DATE, 1);
        }
        return sdf.format(cal.getTime());
	}

	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton view, boolean isChecked) {
			view.setTextColor(isChecked ? COLOR_CHECKED : COLOR_UNCHECKED);

			if (isAllUnchecked()) {
				// Re-checking the cleared box re-enters this listener with isChecked true, where
				// isAllUnchecked is false, so the recursion ends after one level and the hidden
				// row keeps that day checked.
				check(view.getId());
				setVisibility(View.GONE);
				if (listener != null) {
					listener.onUncheckAll();
				}
			}
		}
	};

	public void saveState(Bundle outState) {
		ArrayList<Boolean> list = new ArrayList<Boolean>();
		for (int i = 0; i < getChildCount(); i++) {
			CheckBox cb = (CheckBox) getChildAt(i);
			list.add(cb.isChecked());
		}
		// Stored by child index, Sunday first; loadState reads it back in the same order.
		outState.putSerializable(K_CHECK_LIST, list);
	}

	public void loadState(Bundle savedInstanceState) {
		@SuppressWarnings("unchecked")
		ArrayList<Boolean> list = (ArrayList<Boolean>) savedInstanceState.getSerializable(K_CHECK_LIST);
		if (list != null) {
			// The saved boxes are checked first, so unchecking the others below never leaves
			// none checked.
			for (int i = 0; i < getChildCount(); i++) {
				if (list.get(i)) check(getChildAt(i).getId());
			}
			for (int i = 0; i < getChildCount(); i++) {
				CheckBox cb = (CheckBox) getChildAt(i);
				// Expects an entry for each of the seven children, as saveState writes.
				cb.setChecked(list.get(i));
			}
		}
	}

	public String getWeekDayString () {
		String str = "";
		// A hidden row, as after the last day was unchecked, yields an empty string.
		if (getVisibility() == View.VISIBLE) {
			str = "byday=";
			for (int i = 0; i < getChildCount(); i++) {
				CheckBox cb = (CheckBox) getChildAt(i);
				if (cb.isChecked()) {
					str += WeekDays.getWeekDay(cb.getId()) + ",";
				}
			}
			// Drops the comma after the last day; two checked boxes with WeekDays codes a and b
			// give byday=a,b; and, after upper-casing, BYDAY=A,B;.
			str = str.substring(0, str.length() - 1);
			str += ";";
		}
		return str.toUpperCase();
	}
}
