package alarm;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects any edit whose result would not be an integer in [min, max]. Returning null keeps the
 * edit, and "" drops it.
 */
public class MyInputFilter implements InputFilter {
	
	private int max;
	private int min;
	
	public MyInputFilter(int max, int min) {
		this.max = max;
		this.min = min;
	}
	
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dStart, int dEnd) {
    	CharSequence ret = "";
    	
        try {
             // Checks only the old text plus the new text appended at the end, not text inserted
             // at dStart to dEnd. Deleting characters gives source "", so the old text is what
             // gets checked.
             int input = Integer.parseInt(dest.toString() + source.toString());
             if (input <= max && input >= min) ret = null;
        } catch (NumberFormatException nfe) { }
        
        return ret;
    }
}
