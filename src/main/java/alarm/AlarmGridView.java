/*
 * Lays out a fixed grid of three rows of four MyRadioButtons, labelled from R.array.alarm_option,
 * which must hold at least 12 strings. Each button stores its flat index, row * 4 + column, so one
 * click listener can serve every button and checkRadio can select by index.
 */
package alarm;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telrivo.p103_2.R;

import main.MyDimension;

public class AlarmGridView extends LinearLayout {

	private String[] options;
	private Context context;
	private final int COLUMN_NUM = 4;
	private final int BUTTON_COUNT = COLUMN_NUM * 3;
	
	public AlarmGridView(Context context) {
		this(context, null);
	}

	public AlarmGridView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		this.context = context;
		setOrientation(VERTICAL);
		options = context.getResources().getStringArray(R.array.alarm_option);
		int textSize = MyDimension.get(R.dimen.EL_DIALOG_ALARM_TEXT_SIZE);
		for (int i = 0; i < 3; i++) {
			addView(newLayout(i, textSize));
		}	
	}	
	
	private View newLayout(int index, int textSize) {
		int ii = index * COLUMN_NUM;
		LinearLayout layout = new LinearLayout(context);
		layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(HORIZONTAL);
		layout.addView(newRadioButton(ii++, textSize));
		layout.addView(newRadioButton(ii++, textSize));
		layout.addView(newRadioButton(ii++, textSize));
		layout.addView(newRadioButton(ii++, textSize));
		return layout;
	}

	private View newRadioButton(int i, int textSize) {
		MyRadioButton rb = new MyRadioButton(context);
		rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		rb.setText(options[i]);
		// Width 0 with weight 1 splits each row evenly among its four buttons.
		rb.setLayoutParams(new LinearLayout.LayoutParams(0, MyDimension.get(R.dimen.EL_ALARM_DIALOG_RADIO_HEIGHT), 1));
		rb.index = i;
		return rb;
	}
	
	private MyRadioButton getRadioButton(int index) {
		MyRadioButton rb = null;
		// Inverse of the numbering in newLayout: index 6 gives row 1, column 2.
		int r = index / COLUMN_NUM, col = index % COLUMN_NUM;
		LinearLayout layout = (LinearLayout)getChildAt(r);
		if (null != layout) {
			rb = (MyRadioButton) layout.getChildAt(col);
		}
		return rb;
	}
	
	public void setOnRadioClickListener(View.OnClickListener l) {
		for (int i = 0; i < BUTTON_COUNT; i++) {
			MyRadioButton rb = getRadioButton(i);
			if (null != rb) {
				rb.setOnClickListener(l);
			}
		}
	}

	/**
	 * Checks only the button whose index matches and unchecks the rest, so an index outside 0 to
	 * 11 clears them all.
	 */
	public void checkRadio(int index) {
		for (int i = 0; i < BUTTON_COUNT; i++) {
			MyRadioButton rb = getRadioButton(i);
			if (null != rb) {
				rb.setChecked(rb.index == index);
			}
		}
	}
}
