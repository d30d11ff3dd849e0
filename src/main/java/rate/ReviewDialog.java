/*
 * Shows a zoomable overlay asking the user to review the app, and keeps in preferences the state
 * that decides when it is due. isTimeToShow reads a show flag and a stored day: on its first call
 * it stores today and returns false, and afterwards it returns true once more than seven days have
 * passed while the flag stays true. The three buttons rewrite that state: "later" stores today
 * again and restarts the week, while "never show" and "review" clear the flag so the prompt is
 * never due again.
 */
package rate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telrivo.p103_2.R;

import event.ZoomableLayout;

import java.util.Calendar;
import java.util.GregorianCalendar;

import main.MyDimension;

public class ReviewDialog extends ZoomableLayout {
	/**
	 * Keys for the show flag and the stored day; the month is kept as the zero-based
	 * Calendar.MONTH value, which is what GregorianCalendar expects when it is read back.
	 */
	private static final String K_SHOW_REVIEW = "review show";
	private static final String K_REVIEW_YEAR = "review year";
	private static final String K_REVIEW_MONTH = "review month";
	private static final String K_REVIEW_DATE = "review date";

	public ReviewDialog(Context context) {
		this(context, (AttributeSet)null, 0);
	}

	public ReviewDialog(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ReviewDialog(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Builds the dialog from R.layout.dialog_review through the superclass, sizes frames, texts
	 * and buttons from dimension resources, and sends clicks on the background to
	 * onDismissListener.
	 */
	public ReviewDialog(Context context, ViewGroup parent, OnCloseListener l) {
		super(context, parent, R.layout.dialog_review, l);

		final View OUTER_FRAME = findViewById(R.id.outerFrame);
		final View INNER_FRAME = findViewById(R.id.innerFrame);
		MyDimension.setMargins(OUTER_FRAME, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, MyDimension.get(R.dimen.ED_OUTER_LEFT_MARGIN),
			MyDimension.get(R.dimen.ED_OUTER_TOP_MARGIN), MyDimension.get(R.dimen.ED_OUTER_RIGHT_MARGIN), MyDimension.get(R.dimen.ED_OUTER_BOTTOM_MARGIN));
		MyDimension.setMargins(INNER_FRAME, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER, MyDimension.get(R.dimen.ED_INNER_LEFT_MARGIN),
			MyDimension.get(R.dimen.ED_INNER_TOP_MARGIN), MyDimension.get(R.dimen.ED_INNER_RIGHT_MARGIN), MyDimension.get(R.dimen.ED_INNER_BOTTOM_MARGIN));

		setTextView(R.id.title, null, R.dimen.RD_TITLE_TEXT_SIZE);
		// The message string takes the app name as its format argument.
		String msg = context.getResources().getString(R.string.rd_message, context.getResources().getString(R.string.app_name));
		setTextView(R.id.message, msg, R.dimen.RD_MESSAGE_TEXT_SIZE);
		setButton(R.id.neverShow, onNeverShow);
		setButton(R.id.later, onLater);
		setButton(R.id.reviewApp, onReviewApp);
		setOnClickListener(onDismissListener);
	}

	/**
	 * Text size is applied in pixels from a dimension resource; a null string keeps the layout's
	 * text, as the title does.
	 */
	private void setTextView(int id, String s, int textSizeId) {
		TextView tv = (TextView)findViewById(id);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyDimension.get(textSizeId));
		if (s != null) tv.setText(s);
		// consumes clicks so they do not reach the dismiss listener
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	private void setButton(int id, View.OnClickListener l) {
		Button btn = (Button)findViewById(id);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyDimension.get(R.dimen.RD_BUTTON_TEXT_SIZE));
		btn.setOnClickListener(l);
	}

	@Override
	public void saveState(Bundle state) {
		// Only the dialog kind is saved; no other state of this dialog is kept.
		state.putInt(DIALOG_INDEX, DIALOG_REVIEW);
	}

	public static boolean isTimeToShow(Context context) {
		boolean ret = false;
		Calendar now = (Calendar)Calendar.getInstance().clone();
		SharedPreferences sp = getSharedPreferences(context);
		// A missing key means a first run: today is stored with the flag set and false is
		// returned, so the earliest prompt comes more than a week later.
		if (sp.contains(K_SHOW_REVIEW)) {
			if (sp.getBoolean(K_SHOW_REVIEW, false)) {
				int year = sp.getInt(K_REVIEW_YEAR, 0);
				int month = sp.getInt(K_REVIEW_MONTH, 0);
				int date = sp.getInt(K_REVIEW_DATE, 1);
				Calendar cal = new GregorianCalendar(year, month, date);
				cal.add(Calendar.DATE, 7);
				// The stored day is read as midnight, so a stored day d becomes midnight of day
				// d+7, and the prompt is due from that moment on.
				if (cal.before(now)) {
					ret = true;
				}
			}
		} else {
			writeNewDate(sp, true, now);
		}

		return ret;
	}

	private static void writeNewDate(SharedPreferences sp, boolean showAgain, Calendar cal) {
		writeNewDate(sp, showAgain, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
	}

	private static void writeNewDate(SharedPreferences sp, boolean showAgain, int year, int month, int date) {
		SharedPreferences.Editor ed = sp.edit();
		ed.putBoolean(K_SHOW_REVIEW, showAgain);
		ed.putInt(K_REVIEW_YEAR, year);
		ed.putInt(K_REVIEW_MONTH, month);
		ed.putInt(K_REVIEW_DATE, date);
		// commit writes synchronously; its result is ignored.
		ed.commit();
	}

	private static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences("", Context.MODE_PRIVATE);
	}

	private View.OnClickListener onNeverShow = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The zeroed date is never read, because isTimeToShow checks the flag first.
			writeNewDate(getSharedPreferences(context), false, 0, 0, 0);
			close(OnCloseListener.ACTION_NONE);
		}
	};

	private View.OnClickListener onLater = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Storing today restarts the seven-day wait.
			writeNewDate(getSharedPreferences(context), true, Calendar.getInstance());
			close(OnCloseListener.ACTION_NONE);
		}
	};

	private View.OnClickListener onReviewApp = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String pn = context.getPackageName();
			// Opens the store page of this package; the prompt is then disabled for good, also on a
			// device with no store app to open it.
			Uri uri = Uri.parse("market://details?id=" + pn);
			try {
				context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			writeNewDate(getSharedPreferences(context), false, 0, 0, 0);
			close(OnCloseListener.ACTION_NONE);
		}
	};
}
