package alarm;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A radio button that carries the index of its alarm option; -1 marks the custom option.
 */
public class MyRadioButton extends RadioButton {
	/**
	 * Neither constructor sets it, so it reads 0 until the owner assigns one.
	 */
	public int index;

	public MyRadioButton(Context context) {
		super(context);
	}

	public MyRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
