/*
 * A base class for a horizontal RadioGroup whose children are RadioButtons built by
 * generateRadioButton; the checked button's text is dark gray and the others are light gray. A
 * change of selection recolors the buttons through checkRadioButton and then passes the new id to
 * the specific listener. Separately, buttons given onRadioClickListener report clicks to the
 * group's own OnClickListener, but only on the first click or on a repeated click of the same
 * button. Subclasses fill the buttons through setData.
 */
package repeatable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.telrivo.p103_2.R;

import java.util.Calendar;

import main.MyDimension;
import main.MyImageCache;

public abstract class MyRadioGroup extends RadioGroup {
	public static final int RP_DEFAULT = 0;
	public static final int RP_LEFT = 1;
	public static final int RP_TOP = 2;
	public static final int RP_RIGHT = 3;
	public static final int RP_BOTTOM = 4;
	public static final int COLOR_UNCHECKED = Color.LTGRAY;
	public static final int COLOR_CHECKED = Color.DKGRAY;
	/**
	 * Marks that no button has been clicked yet.
	 */
	protected final int ID_NONE = -1;
	private final int DEF_RADIO_LARGE_SIZE = 160;
	private final int DEF_RADIO_DEF_SIZE = 160;
	private OnClickListener onClkListener;
	private OnClickSpecificListener onClickSpecificListener;
	protected Context context;
	private int lastChecked = ID_NONE;

	public MyRadioGroup(Context context) {
		this(context, null);
	}

	public MyRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setOrientation(HORIZONTAL);
		setOnCheckedChangeListener(onCheckedChangeListener);
	}

	/**
	 * Takes the group's own OnClickListener interface, which shadows View.OnClickListener here, so
	 * this overloads the View method and does not replace it.
	 */
	public void setOnClickListener(OnClickListener l) {
		onClkListener = l;
	}

	public void setOnClickSpecificListener(OnClickSpecificListener l) {
		onClickSpecificListener = l;
	}

	private OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup g, int id) {
			checkRadioButton(id, null);
			if (onClickSpecificListener != null) {
				onClickSpecificListener.onClickSpecific(id);
			}
		}
	};

	/**
	 * Layout weight 1 makes the buttons share the row; position picks the image: RP_DEFAULT puts
	 * it left at the default size, RP_BOTTOM puts it below at the large size, and any other value
	 * keeps the standard radio circle with no image.
	 */
	public static RadioButton generateRadioButton(Context context, int width, int height, int id, int position, int textSize, View.OnClickListener l) {
		Drawable image = MyImageCache.getInstance().getRadioDrawable();
		RadioButton rb = new RadioButton(context);
		rb.setMaxLines(2);
		rb.setLines(2);
		rb.setId(id);
		rb.setLayoutParams(new LayoutParams(width, height, 1.0f));
		rb.setBackground(MyImageCache.getInstance().getButtonDefaultSmall());
		switch (position) {
			case RP_DEFAULT :
				int imageSize = MyDimension.get(R.dimen.EL_RADIO_DEF_SIZE);
				image.setBounds(0, 0, imageSize, imageSize);
				// A transparent button drawable hides the radio circle so only the compound image
				// shows.
				rb.setButtonDrawable(android.R.color.transparent);
				rb.setCompoundDrawables(image, null, null, null);
				break;
			case RP_BOTTOM :
				imageSize = MyDimension.get(R.dimen.EL_RADIO_LARGE_SIZE);
				image.setBounds(0, 0, imageSize, imageSize);
				rb.setButtonDrawable(android.R.color.transparent);
				rb.setCompoundDrawables(null, null, null, image);
				break;
		}

		rb.setGravity(Gravity.CENTER);
		rb.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		rb.setTextColor(COLOR_UNCHECKED);
		rb.setOnClickListener(l);

		return rb;
	}

	public void setUnderlineText(int id, String s) {
		RadioButton rb = (RadioButton)findViewById(id);
		if (rb != null) {
			setUnderlineText(rb, s);
		}
	}

	public void setUnderlineText(RadioButton rb, String s) {
		SpannableString ss = new SpannableString(s);
		ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
		rb.setText(ss);
	}

	/**
	 * Every child is cast to RadioButton, so the group must hold nothing else.
	 */
	public void checkRadioButton(int id) {
		for (int i = 0; i < getChildCount(); i++) {
			RadioButton rb = (RadioButton)getChildAt(i);
			if (id == rb.getId()) {
				if (!rb.isChecked()) rb.setChecked(true);
				rb.setTextColor(COLOR_CHECKED);
			} else {
				rb.setTextColor(COLOR_UNCHECKED);
			}
		}
	}

	public void checkRadioButton(int id, String text) {
		for (int i = 0; i < getChildCount(); i++) {
			RadioButton rb = (RadioButton)getChildAt(i);
			if (id == rb.getId()) {
				// setChecked fires onCheckedChanged, which calls this method again with null text;
				// on that second pass the button is already checked, so the isChecked guard stops
				// the recursion and only the colors are set.
				if (!rb.isChecked()) rb.setChecked(true);
				rb.setTextColor(COLOR_CHECKED);
				if (text != null) setUnderlineText(rb, text);
			} else {
				rb.setTextColor(COLOR_UNCHECKED);
			}
		}
	}

	protected abstract void setData(RepeatableEvents repeatable, Calendar startTime);

	public interface OnClickListener {
		void onClick(int id, Object tag);
	}

	public interface OnClickSpecificListener {
		void onClickSpecific(int id);
	}

	// reports a click only when the button was already checked or nothing was checked before
	protected View.OnClickListener onRadioClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (onClkListener != null) {
				int id = view.getId();
				// Example: clicks on A, B, B report A (nothing was clicked before), then nothing,
				// then B; lastChecked is updated only while a listener is set.
				if (lastChecked == id || lastChecked == ID_NONE) onClkListener.onClick(id, view.getTag());
				lastChecked = id;
			}
		}
	};
}
