/*
 * A RepeatOptionDialog with a repeat-count title whose interval labels put the number into the
 * repeat_count string and ignore textIndex.
 */
package repeatable;

import android.content.Context;

import com.telrivo.p103_2.R;

public class RepeatCountDialog extends RepeatOptionDialog {
	public RepeatCountDialog() {
		this.titleResId = R.string.repeat_times_dialog_title;
	}

	@Override
	protected String getIntervalText(Context context, int textIndex, int interval) {
		return context.getResources().getString(R.string.repeat_count, interval);
	}
}
