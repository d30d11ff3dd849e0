/*
 * Paint subclass that draws text into a Rect using simple alignment codes: single lines that break
 * once when too wide, vertical columns of characters or numbers, and one or more coloured strings
 * centred as rows or columns. Every draw method resets this paint's own alignment, and the
 * ColorText methods also set its colour, so callers set colour and text size before each call. The
 * bounds Rect passed to the constructor is scratch space for every getTextBounds call and is
 * overwritten on each draw. The horizontal and vertical methods return a coordinate that callers
 * use to shrink their own Rect.
 */
package cells;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

public class DrawString extends Paint {
    
    /**
     * A string with its own colour, one entry per row or column in the centred draw methods.
     */
    public static class ColorText
    {
        public String text;
        public int color;
        
        public ColorText(String text, int color)
        {
            this.text = text;
            this.color = color;
        }
    }
    
    /**
     * Shared scratch Rect for text measurement; after breakString it holds the bounds of the
     * prefix that fit.
     */
    private Rect bounds;
  
    private Typeface boldTypeface, normalTypeface;
    
    public DrawString(Rect bounds)
    {
    	setAntiAlias(true);
        // Both typefaces are created with the BOLD style; setNormalTypeface only switches the
        // family.
        boldTypeface = Typeface.create("Eras Bold ITC", Typeface.BOLD);
        normalTypeface = Typeface.create("Arial", Typeface.BOLD);
        
        this.bounds = bounds;
        
    	setTypeface(boldTypeface);
    }
    
    public void setBoldTypeface()
    {
        setTypeface(boldTypeface);
    }

    public void setNormalTypeface()
    {
        setTypeface(normalTypeface);
    }
    
    /**
     * Splits str into one-char strings so each char gets its own line; str must not be empty,
     * since the list version reads its first entry.
     */
    public int drawVertical(Canvas canvas, String str, Rect rc, int xAlign, int yAlign, int margin)
    {
        List<String> ss = new ArrayList<String>(); 
        for (int j=0; j<str.length(); j++)
            ss.add(str.substring(j, j + 1));
        return drawVertical(canvas, ss, rc, xAlign, yAlign, margin);
    }
    
    public void drawHorizontalCenter(Canvas canvas, Rect rc, int margin, ColorText ... ct)
    {
        int x, y, i;
        // Only the first text is measured, and its height serves as the row height for every
        // entry.
        ColorText tt = ct[0];
        setTextAlign(Align.CENTER);
        getTextBounds(tt.text, 0, tt.text.length(), bounds);
        x = rc.left + rc.width() / 2;
        
        // Centres a block of n rows with margin between them and adds one row height to reach the
        // first baseline. E.g. rc.top 0, height 100, row height 20, margin 10, two rows: (100 - 40
        // - 10) / 2 + 20 = 45.
        y = rc.top + (rc.height() - ct.length * bounds.height() - (ct.length - 1) * margin) / 2 + bounds.height();
        for (i=0; i<ct.length; i++)
        {
            // Adds (height + margin) * i to the previous y, so with two rows the second baseline
            // is 45 + 30 = 75.
            y += (bounds.height() + margin) * i;
            setColor(ct[i].color);
            canvas.drawText(ct[i].text, x, y, this);
        }
    }
    
    public void drawVerticalCenter(Canvas canvas, Rect rc, int margin, ColorText ... ct)
    {
        int i, tw, x, y;
        ColorText tt = ct[0];
        setTextAlign(Align.LEFT);
        getTextBounds(tt.text, 0, tt.text.length(), bounds);
        // Column width is the first text's average char width, so ct must not be empty and
        // ct[0].text must be non-empty.
        tw = bounds.width() / tt.text.length();
        
        // Centres n columns of width tw with margin between them; x is each column's left edge
        // because alignment is LEFT.
        x = rc.left + (rc.width() - ct.length * tw - (ct.length - 1) * margin) / 2;
        
        for (int k=0; k<ct.length; k++)
        {
            tt = ct[k];
            setColor(tt.color);
            
            getTextBounds(tt.text, 0, tt.text.length(), bounds);
            
            // Each column is centred vertically from its own measured height times its char count;
            // the loop adds one height before each char, so y is a baseline.
            y = rc.top + (rc.height() - bounds.height() * tt.text.length()) / 2;
            
            // Adds (margin + tw) * k to the running x; with two columns the second starts margin +
            // tw to the right of the first.
            x += (margin + tw) * k;
            for (i=0; i<tt.text.length(); i++)
            {
                y += bounds.height();
                
                String ch = tt.text.substring(i, i + 1);
                canvas.drawText(ch, x, y, this);
            }
        }
    }

    /**
     * Alignment codes shared by xAlign (LEFT, RIGHT, CENTER) and yAlign (TOP, BOTTOM, CENTER). A
     * code that a switch does not handle leaves that coordinate at 0, and for x leaves the paint
     * alignment as it was.
     */
    public final static int LEFT = 0;
    public final static int RIGHT = 1;
    public final static int TOP = 2;
    public final static int BOTTOM = 3;
    public final static int CENTER = 4;
    
    /**
     * Sets x and the matching paint alignment so that x is the text's left edge, right edge or
     * centre, then breakString picks y and draws.
     */
    public int drawHorizontal(Canvas canvas, String str, Rect rc, int xAlign, int yAlign, int margin)
    {
        int x = 0;

        switch (xAlign)
        {
        case LEFT:
            x = rc.left + margin;
            setTextAlign(Align.LEFT);
            break;
        case RIGHT:
            x = rc.right - margin;
            setTextAlign(Align.RIGHT);
            break;
        case CENTER:
            x = rc.left + rc.width() / 2;
            setTextAlign(Align.CENTER);
            break;
        }
        
        return breakString(canvas, str, rc, x, yAlign, margin);
    }

    /**
     * Draws str on one line, or on two when it is wider than rc. It returns y3: for TOP the
     * baseline of the lowest line, for BOTTOM one text height above the highest baseline, and for
     * CENTER the x it was given.
     */
    private int breakString(Canvas canvas, String str, Rect rc, int x, int yAlign, int margin) 
    {
        int size, y1, y2, y3;

        y1 = y2 = y3 = 0;
        
        size = str.length();
        
        //Break string if string.width > rc.width
        while (true)
        {
            // After the break size is the length of the longest prefix that fits, but at least
            // one char even when no char fits.
            getTextBounds(str, 0, size, bounds);
            // The size <= 1 guard stops at one char, so an over-wide first char is still drawn.
            // Empty text measures zero width and leaves the loop at once.
            if (bounds.width() <= rc.width() || size <= 1) 
                break;
            size--;
        }

        // The string is split only when the full string did not fit.
        if (size < str.length()) 
        {
            // s1 is the fitting prefix; s2 holds the rest and is not measured
            // again, so it can still be too wide.
            String s1 = str.substring(0, size);
            String s2 = str.substring(size, str.length());
            
            switch (yAlign)
            {
            case CENTER:
                // CENTER puts the prefix's baseline on rc's midline and draws the remainder one
                // text height above it.
                y1 = (rc.top + rc.bottom) / 2;
                y2 = y1 - bounds.height();
                y3 = x;
                break;
            case TOP:
                // TOP example: rc.top 10, height 20, margin 4 puts s1 at 34 and s2 at 54, and 54
                // is returned.
                y1 = rc.top + bounds.height() + margin;
                y2 = y1 + bounds.height();
                y3 = y2;
                break;
            case BOTTOM:
                // BOTTOM keeps the remainder on the lower line at rc.bottom - margin and the
                // prefix one height above it.
                y2 = rc.bottom - margin;
                y1 = y2 - bounds.height();
                y3 = y1 - bounds.height();
                break;
            }
            
            // Draw
            canvas.drawText(s1, x, y1, this);
            canvas.drawText(s2, x, y2, this);
        } 
        else 
        {
            switch (yAlign)
            {
            case CENTER:
                // Centres the measured height in rc: rc 0..100 with height 20 gives a baseline of
                // 100 - 40 = 60, so the glyphs span 40..60.
                y1 = rc.bottom - (rc.height() - bounds.height()) / 2;
                y3 = x;
                break;
            case TOP:
                y1 = rc.top + bounds.height() + margin;
                y3 = y1;
                break;
            case BOTTOM:
                y1 = rc.bottom - margin;
                y3 = y1 - bounds.height();
                break;
            }
            
            // Draw
            canvas.drawText(str, x, y1, this);
        }
        
        return y3;
    }
    
    /**
     * Draws each number as its own line of the column; at least one number is required.
     */
    public int drawNumberVertical(Canvas canvas, Rect rc, int xAlign, int yAlign, int margin, int ... num)
    {
        List<String> ss = new ArrayList<String>(); 
        for (int i=0; i<num.length; i++)
            ss.add(Integer.toString(num[i]));
        return drawVertical(canvas, ss, rc, xAlign, yAlign, margin);
    }
    
    /**
     * h, the column height, is the first string's height times the line count; each line is then
     * stepped by its own height plus margin.
     */
    private int drawVertical(Canvas canvas, List<String> str, Rect rc, int xAlign, int yAlign, int margin)
    {
        int x, y, w, h;

        x = y = w = 0;
        
        String s = str.get(0);
        getTextBounds(s, 0, s.length(), bounds);
        h = bounds.height() * str.size();
        
        switch (yAlign)
        {
        case TOP:
            y = rc.top + margin;
            break;
        case BOTTOM:
            // BOTTOM puts the last baseline at rc.bottom - margin: with n lines, y + (n -
            // 1)(height + margin) = rc.bottom - margin.
            y = rc.bottom - str.size() * (bounds.height() + margin) + bounds.height();
            break;
        case CENTER:
            y = rc.top + (rc.height() - h) / 2 + bounds.height() - margin;
            break;
        }
        
        switch (xAlign)
        {
        case LEFT:
            x = rc.left + margin;
            setTextAlign(Align.LEFT);
            break;
        case RIGHT:
            x = rc.right - margin;
            setTextAlign(Align.RIGHT);
            break;
        }
        
        for (int i=0; i<str.size(); i++)
        {
            s = str.get(i);
            getTextBounds(s, 0, s.length(), bounds);
            w = Math.max(w, bounds.width());
            canvas.drawText(s, x, y + i * (bounds.height() + margin), this);
        }
        
        // Returns the outer edge of the widest line: to its right for LEFT, to its left otherwise.
        return xAlign == LEFT? x + w : x - w;
    }
}
