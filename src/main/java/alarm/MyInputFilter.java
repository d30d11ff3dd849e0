package alarm;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects any edit whose result would be neither empty nor an integer in [min, max]. Returning
 * null keeps the edit, and "" drops it.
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
             // Checks the text as it would be: source from start to end put in place of dStart to
             // dEnd. An emptied field is kept, as a zero part is left blank.
             String s = dest.subSequence(0, dStart) + source.subSequence(start, end).toString() + dest.subSequence(dEnd, dest.length());
             int input = s.length() == 0 ? min : Integer.parseInt(s);
             if (input <= max && input >= min) ret = null;
        } catch (NumberFormatException nfe) { }
        
        return ret;
    }
}
