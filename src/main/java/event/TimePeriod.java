/*
 * A FrameLayout that inflates a from/to layout with date and time buttons, each showing part of a
 * Calendar. Each Calendar is kept as the tag of the date button's parent view, and the time
 * handlers read it through the time button's id, so each pair is expected to share one parent.
 * Tapping a button parses its text back into a Date and opens a Material date or time picker. The
 * picker callback updates the stored Calendar and the button text, then pushes the other end by 60
 * minutes if start falls after end.
 */
package event;

import android.app.FragmentManager;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telrivo.p103_2.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import main.DialogManager;
import main.MyDimension;
import main.MyImageCache;

/**
 * 訂定開始到結束的日期
 */
public class TimePeriod extends FrameLayout {
	// 時間、日期的字串格式
	public static final String TIME_FORMAT = "hh:mm aa";

	/**
	 * Used both to show and to parse the button text, since onDateClick rebuilds the picker's
	 * start date from that text.
	 */
	private final String DATE_FORMAT = "yyyy/MM/dd EEEE";
	private final int DEF_TEXT_SIZE = 56;		// 時間、日期的字型
	private final int DEF_HEIGHT = 240;		// 時間、日期的button高度

	private Context context;
	private FragmentManager fragmentManager;
	private Button btnFromDate;
	private Button btnFromTime;
	private Button btnToDate;
	private Button btnToTime;
	private SimpleDateFormat sdfDate;
	private SimpleDateFormat sdfTime;

	public TimePeriod(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		
		// In the layout editor nothing is inflated, so all button fields stay null.
		if (!isInEditMode()) {
			// Null when the context is not a FragmentActivity; the pickers are then shown with a
			// null manager.
			fragmentManager = getFragmentManager(context);

			// 載入切版
			addView(View.inflate(context, R.layout.layout_time_period, null));

			// 初始化 button
			int ts = DEF_TEXT_SIZE;
			int h = DEF_HEIGHT;

			if (!isInEditMode()) {
				ts = MyDimension.get(R.dimen.EL_TIME_TEXT_SIZE);
			}
			if (!isInEditMode()) {
				h = MyDimension.get(R.dimen.EL_DATE_TIME_HEIGHT);
			}

			btnFromDate = initButton(R.id.fromDate, ts, h, 7, onDateClick);
			btnFromTime = initButton(R.id.fromTime, ts, h, 4, onTimeClick);
			btnToDate = initButton(R.id.toDate, ts, h, 7, onDateClick);
			btnToTime = initButton(R.id.toTime, ts, h, 4, onTimeClick);

			// 訂定開始和結束文字字型大小
			((TextView) findViewById(R.id.tvFrom))
					.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
			((TextView) findViewById(R.id.tvTo))
					.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);

			// 初始化變數
			sdfDate = new SimpleDateFormat(DATE_FORMAT);
			sdfTime = new SimpleDateFormat(TIME_FORMAT);
		}
	}

	public TimePeriod(Context context) {
		this(context, null, 0);
	}

	public TimePeriod(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * 設定按鈕的屬性
	 */
	private Button initButton(int resID, int textSize, int height, int weight, View.OnClickListener listener) {
		Button btn = (Button) findViewById(resID);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		btn.setOnClickListener(listener);
		btn.setBackground(isInEditMode() ? context.getDrawable(R.drawable.textfield_default_holo_light)
										 : MyImageCache.getInstance().getMyEditTextDrawable());
		MyDimension.setLinearChildWidthHeight(btn, 0, height, weight);

		return btn;
	}

	/**
	 * 取得“開始＂的日期和時間
	 */
	public Calendar getFromDateTime() {
		// Returns the Calendar held in the tag, so changing it changes the stored value. It is
		// null until a start has been set.
		return getDateTimeTag(R.id.fromDate);
	}

	/**
	 * 取得“結束＂的日期和時間
	 */
	public Calendar getToDateTime() {
		return getDateTimeTag(R.id.toDate);
	}

	public void setDateTime(Calendar startDate, Calendar endDate) {
		setFromDateTime(startDate);
		setToDateTime(endDate);
	}
	
	/**
	 * 設定日期、時間view的參考
	 */
	private void setDateTimeTag(int id, Object tag) {
		((View) findViewById(id).getParent()).setTag(tag);
	}


	/**
	 * 取得日期、時間view的參考
	 */
	private Calendar getDateTimeTag(int id) {
		// The tag sits on the button's parent, so passing a time button's id reaches the same
		// Calendar only if it shares that parent.
		return (Calendar) ((View) findViewById(id).getParent()).getTag();
	}

	/**
	 * 取得 FragmentManager
	 */
	private FragmentManager getFragmentManager(Context _context) {
		FragmentManager fm = null;

		try {
			fm = ((FragmentActivity) _context).getFragmentManager();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fm;
	}

	/**
	 * 設定“開始＂的日期和時間
	 */
	private void setFromDateTime(Calendar cal) {
		if (cal != null) {
			btnFromDate.setText(sdfDate.format(cal.getTime()));
			// A clone is stored so that later picker edits never change the caller's Calendar.
			btnFromTime.setText(sdfTime.format(cal.getTime()));

			// 訂定“開始＂的日期和時間
			setDateTimeTag(R.id.fromDate, cal.clone());
		}
	}
	
	/**
	 * 設定“結束＂的日期和時間
	 */
	private void setToDateTime(Calendar cal) {
		if (cal != null) {
			btnToDate.setText(sdfDate.format(cal.getTime()));
			btnToTime.setText(sdfTime.format(cal.getTime()));
			setDateTimeTag(R.id.toDate, cal.clone());
		}
	}

	/**
	 * 檢查開始時間是否比結束時間晚，如果有的話，就調整
	 */
	private void checkIfFromTimeAfterToTime(int id) {
		Calendar calFrom = getDateTimeTag(R.id.fromTime);
		Calendar calTo = getDateTimeTag(R.id.toTime);
		
		// Calendar.before returns false for a null argument, so nothing is adjusted without a
		// start. For example, with start 10:00 and end set to 9:00, the start becomes 8:00.
		if(calTo != null && calTo.before(calFrom)) {
			switch(id) {
			case R.id.toDate:
			case R.id.toTime:
				// 調整開始時間 = 結束時間 - 60分鐘
				Calendar cal = (Calendar)calTo.clone();
				cal.add(Calendar.MINUTE, -60);
				setFromDateTime(cal);
				break;
				
			case R.id.fromDate:
			case R.id.fromTime:
				// 調整結束時間 = 開始時間 + 60分鐘
				cal = (Calendar)calFrom.clone();
				cal.add(Calendar.MINUTE, 60);
				setToDateTime(cal);
				break;
			}
		}
	}

	/**
	 * 使用者按下日期button
	 */
	private View.OnClickListener onDateClick = new OnClickListener() {	
		@Override
		public void onClick(View v) {
			// A failed parse throws and is caught below, so no picker opens.
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			String sDate = ((Button) v).getText().toString();
			Date d;

			try {
				d = sdf.parse(sDate);
				// Date.getYear counts from 1900, and getMonth is zero-based, the same as the
				// picker's month.
				DatePickerDialog dpd = DatePickerDialog.newInstance(new TimePeriod.DateSet(v.getId()), d.getYear() + 1900, d.getMonth(), d.getDate());
				DialogManager.add(dpd);
				dpd.show(fragmentManager, "Datepickerdialog");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 使用者按下時間button
	 */
	private View.OnClickListener onTimeClick = new OnClickListener() {	
		@Override
		public void onClick(View v) {
			SimpleDateFormat sdf = new SimpleDateFormat(TIME_FORMAT);
			String sTime = ((Button) v).getText().toString();
			Date d;

			try {
				d = sdf.parse(sTime);
				// Only the hour and minute of the parsed Date are used. false asks for a 12-hour
				// picker, matching TIME_FORMAT.
				TimePickerDialog tpd =TimePickerDialog.newInstance(new TimePeriod.TimeSet(v.getId()), d.getHours(), d.getMinutes(), false);
				DialogManager.add(tpd);
				tpd.show(fragmentManager, "Timepickerdialog");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * 使用者設定開始或結束日期
	 */
	private class DateSet implements DatePickerDialog.OnDateSetListener {
		private int id;
		
		public DateSet(int id) {
			this.id = id;
		}
		
		@Override
		public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
			// The stored Calendar is changed in place, so its time of day is kept. This needs a
			// prior setDateTime, since the tag is otherwise null.
			Calendar cal = getDateTimeTag(id);
			cal.set(year, monthOfYear, dayOfMonth);
			((Button) findViewById(id)).setText(sdfDate.format(cal.getTime()));
			
			// Runs after the text is updated, so an adjustment only rewrites the other end's
			// buttons.
			checkIfFromTimeAfterToTime(id);
		} 
	}

	/**
	 * 使用者設定開始或結束時間
	 */
	private class TimeSet implements TimePickerDialog.OnTimeSetListener {
		private int id;
		
		public TimeSet(int id) {
			this.id = id;
		}
		
		@Override
		public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
			Calendar cal = getDateTimeTag(id);
			// This is the same Calendar the date button holds, through the shared parent tag.
			cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
			cal.set(Calendar.MINUTE, minute);
			((Button) findViewById(id)).setText(sdfTime.format(cal.getTime()));
			
			checkIfFromTimeAfterToTime(id);
		}
	}
	
	/**
	 * 是否為全日
	 */
	public void setAllDay(boolean isAllday, EventInfo ei) {
		int visibility = isAllday ? View.GONE : View.VISIBLE;
		btnFromTime.setVisibility(visibility);
		btnToTime.setVisibility(visibility);
		
		// 全日時，調整結束日期
		if(isAllday && ei.endDate != null) {
			// 取得結束日期
			Calendar cal = (Calendar) ei.endDate.clone();
			
			// The end date is moved back one day only when EventInfo.dateCompare returns a
			// positive value for the start against the end. That end is written to the buttons and
			// the tag, while ei itself is left unchanged.
			if(EventInfo.dateCompare(ei.startDate, cal) > 0)
				cal.add(Calendar.DAY_OF_MONTH, -1);
			
			setToDateTime(cal);
		}
	}
}
