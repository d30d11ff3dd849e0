package event;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Hands each change of an edit box to the input history, which shows, filters or hides its
 * suggestions, and then to the listener when there is one.
 */
public class MyTextWatcher implements TextWatcher {
	private EditText et;
	private String dataId;
	private InputHistory history;
	private int mode;
	private OnTextChangedListener listener;

	public MyTextWatcher(EditText et, String dataId, InputHistory history, int mode, OnTextChangedListener l) {
		this.et = et;
		this.dataId = dataId;
		this.history = history;
		this.mode = mode;
		listener = l;
	}

	/**
	 * Nothing is needed before the change; the whole new text arrives in onTextChanged.
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The history hears of the change first, then the optional listener gets the same text.
		history.onTextChanged(et, dataId, s.toString(), mode);
		if (listener != null)
			listener.onTextChanged(s.toString());
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	public interface OnTextChangedListener {
		void onTextChanged(String s);
	}
}
