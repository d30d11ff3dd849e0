/*
 * Holds 21 flip animation frames, each pairing a horizontal scale with a gradient overlay
 * drawable. The frame index runs 0–20 and is given by BaseCalendarView.drawFrame.
 */
package calendar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import com.telrivo.p103_2.R;

import java.util.ArrayList;

public class DrawKit {
    /**
     * Falls from 1 to 0 at index 10 and rises back in mirror order. The zero is where the flip
     * changes bitmaps, and the symmetry lets drawFrame mirror an index without changing the scale.
     */
    private final float[] ratio = {
        1.0000f,
        0.9877f,
        0.9511f,
        0.8910f,
        0.8090f,
        0.7071f,
        0.5878f,
        0.4540f,
        0.3090f,
        0.1564f,
        0.0f,
        0.1564f,
        0.3090f,
        0.4540f,
        0.5878f,
        0.7071f,
        0.8090f,
        0.8910f,
        0.9511f,
        0.9877f,
        1.0000f
    };
    private ArrayList<DrawInfo> drawInfo;

    public DrawKit(Context context) {
        drawInfo = new ArrayList<DrawInfo>();
        // Entry i pairs ratio[i] with drawable gd0i or gdi; every resource must be a
        // GradientDrawable or the cast fails.
        drawInfo.add(new DrawInfo(context, ratio[0], R.drawable.gd00));
        drawInfo.add(new DrawInfo(context, ratio[1], R.drawable.gd01));
        drawInfo.add(new DrawInfo(context, ratio[2], R.drawable.gd02));
        drawInfo.add(new DrawInfo(context, ratio[3], R.drawable.gd03));
        drawInfo.add(new DrawInfo(context, ratio[4], R.drawable.gd04));
        drawInfo.add(new DrawInfo(context, ratio[5], R.drawable.gd05));
        drawInfo.add(new DrawInfo(context, ratio[6], R.drawable.gd06));
        drawInfo.add(new DrawInfo(context, ratio[7], R.drawable.gd07));
        drawInfo.add(new DrawInfo(context, ratio[8], R.drawable.gd08));
        drawInfo.add(new DrawInfo(context, ratio[9], R.drawable.gd09));
        drawInfo.add(new DrawInfo(context, ratio[10], R.drawable.gd10));
        drawInfo.add(new DrawInfo(context, ratio[11], R.drawable.gd11));
        drawInfo.add(new DrawInfo(context, ratio[12], R.drawable.gd12));
        drawInfo.add(new DrawInfo(context, ratio[13], R.drawable.gd13));
        drawInfo.add(new DrawInfo(context, ratio[14], R.drawable.gd14));
        drawInfo.add(new DrawInfo(context, ratio[15], R.drawable.gd15));
        drawInfo.add(new DrawInfo(context, ratio[16], R.drawable.gd16));
        drawInfo.add(new DrawInfo(context, ratio[17], R.drawable.gd17));
        drawInfo.add(new DrawInfo(context, ratio[18], R.drawable.gd18));
        drawInfo.add(new DrawInfo(context, ratio[19], R.drawable.gd19));
        drawInfo.add(new DrawInfo(context, ratio[20], R.drawable.gd20));
    }
    /**
     * index must be 0–20, which is why the flip loops clamp k.
     */
    public DrawInfo getInfo(int index) {
        return drawInfo.get(index);
    }

    public static class DrawInfo {
        public float scale;
        public GradientDrawable drawable;
        
        public DrawInfo(Context context, float scale, int id) {
            this.scale = scale;
            // The bounds of the drawable are set by drawFrame on each use.
            drawable = (GradientDrawable)context.getResources().getDrawable(id);
        }
    }
}
