/*
 * Builds one row of an event list as a FrameLayout holding a single inflated child, chosen by the
 * event's calendar type. Event rows carry a title, a time line, a delete button and one button per
 * stored alarm, and they pass the shared click listener to the row and every alarm button. Holiday
 * rows show only a styled title. Every view is built once, inside the five-argument constructor,
 * and that constructor is also where the context field used by the helper methods is set.
 */
package event;

import alarm.AlarmInfo;
import alarm.AlarmPickerView;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrivo.p103_2.R;

import java.util.List;

import main.MyDimension;
import main.MyImageCache;

public class EventItem extends FrameLayout {
    /**
     * Passed through as the row type; in this class its only effect is the flag given to
     * getTimeText, which is true only for TYPE_LAYOUT.
     */
    public static final int TYPE_DIALOG = 0;
    public static final int TYPE_LAYOUT = 1;
    private Context context;

    public EventItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventItem(Context context) {
        super(context, null);
    }

    public EventItem(Context context, EventInfo ei, OnClickListener onClickListener, OnClickListener onDeleteListener, int type) {
        super(context, null);
        this.context = context;

        View view = null;
        int color = ei.getTextColor();
        int height = MyDimension.get(R.dimen.ED_EVENT_HEIGHT);
        // Only TYPE_EVENT gets the interactive layout with delete and alarm buttons; any other
        // calendar type gets the read-only holiday row with no listeners attached.
        if (ei.calendarType == CalendarInfo.TYPE_EVENT) {
            view = getEventView(ei, type, color, height, onClickListener, onDeleteListener);
        } else {
            view = getHolidayView(ei, color, height);
        }

        // The same ED_EVENT_HEIGHT value sizes both the row and the background drawable, so the
        // two stay matched.
        view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
        addView(view);
    }

    private View getEventView(EventInfo ei, int type, int color, int height, OnClickListener onClickListener, OnClickListener onDeleteListener) {
        boolean darkBack = false;
        // Even colorIndex values count as a dark background and get the white trash icon; odd ones
        // get the black icon. For example, 4 gives white and 3 gives black, and -3 also gives
        // black because -3 % 2 is -1.
        if (ei.colorIndex % 2 == 0) {
            darkBack = true;
        }
        int bw = MyDimension.get(R.dimen.ED_EVENT_BUTTON_WIDTH);
        int bh = MyDimension.get(R.dimen.ED_EVENT_BUTTON_HEIGHT);

        View view = View.inflate(context, R.layout.layout_event_item, null);
        // The EventInfo is stored as the tag so the shared onClickListener can tell which event a
        // clicked row belongs to; the alarm buttons are tagged the same way.
        view.setTag(ei);
        view.setOnClickListener(onClickListener);

        view.findViewById(R.id.event).setBackgroundDrawable(ei.getItemDrawable(context, height));

        TextView tv = (TextView) view.findViewById(R.id.title);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyDimension.get(R.dimen.DE_EVENT_TITLE_TEXT_SIZE));
        tv.setText(ei.title);

        TextView t = (TextView) view.findViewById(R.id.time);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyDimension.get(R.dimen.DE_EVENT_TIME_TEXT_SIZE));
        t.setText(ei.getTimeText(context, TYPE_LAYOUT == type));
        t.setTextColor(color);
        t.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, MyDimension.get(R.dimen.ED_EVENT_TIME_HEIGHT)));

        MyButton mb = (MyButton) view.findViewById(R.id.delete);
        int iw = MyDimension.get(R.dimen.ED_DELETE_IMAGE_SIZE);
        mb.setImage(darkBack
                ? MyImageCache.getInstance().getWhiteTrashDrawable()
                : MyImageCache.getInstance().getBlackTrashDrawable(), iw, MyDimension.get(R.dimen.ED_DELETE_IMAGE_MARGIN));
        int textSize = MyDimension.get(R.dimen.DE_DELETE_TEXT_SIZE);
        mb.setText(textSize, color, context.getResources().getString(R.string.btn_delete));
        MyDimension.setLinearChildWidthHeight(mb, bw, bh);
        mb.setOnClickListener(onDeleteListener);

        loadAlarms(view, ei, bw, bh, onClickListener);

        return view;
    }

    private void loadAlarms(View view, EventInfo ei, int buttonWidth, int buttonHeight, OnClickListener onClickListener) {
        // When the query returns null, no alarm buttons are added and the alarms container gets no
        // click listener.
        List<AlarmInfo> list = EventDb.queryAlarm(context, ei.eventId, ei.allDay);
        if (list != null) {
            view.findViewById(R.id.alarms).setOnClickListener(onClickListener);
            LinearLayout alarms = (LinearLayout) view.findViewById(R.id.alarms);
            for (AlarmInfo ai : list) {
                // The size is read again for each alarm, so the shrink factor below applies to the
                // base size only and never compounds across alarms.
                int textSize = MyDimension.get(R.dimen.DE_ALARM_TEXT_SIZE);
                String[] stArray;
                // Longer alarm labels get a smaller font so they fit the button
                if (ai.isAlldayAlarm()) {
                    // textSize is an int, so the compound multiply truncates: a base of 20 becomes
                    // 14, and 17 becomes 11 (from 11.9).
                    textSize *= .7f;
                    stArray = ai.toStringArray();
                } else {
                    AlarmPickerView.AlarmTime at = new AlarmPickerView.AlarmTime(ai.minutes);
                    stArray = at.toStringArray(context);
                    if (stArray.length >= 3) {
                        textSize *= .75f;
                    }
                }
                int size = MyDimension.get(R.dimen.ED_ALARM_IMAGE_SIZE);
                MyButton mb = MyButton.newLinearAlarmButton(context, buttonWidth, buttonHeight, size);
                // Labels of two or more parts use the multi-text overload, which is given the
                // alarm text margin as a negative value; single-part labels pass just their first
                // string.
                if (stArray.length > 1) {
                    mb.setText(textSize, Color.BLUE, -MyDimension.get(R.dimen.ED_ALARM_TEXT_MARGIN), 2, stArray);
                } else {
                    mb.setText(textSize, Color.BLUE, stArray[0]);
                }
                mb.setTag(ei);
                mb.setOnClickListener(onClickListener);
                alarms.addView(mb);
            }
        }
    }

    /**
     * Holiday rows get no tag and no listeners, so clicking them does nothing here.
     */
    private View getHolidayView(EventInfo ei, int color, int height) {
        View view = View.inflate(context, R.layout.layout_event_item_holiday, null);

        view.findViewById(R.id.event).setBackgroundDrawable(ei.getItemDrawable(context, height));

        TextView tv = (TextView) view.findViewById(R.id.title);
        tv.setTextColor(color);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyDimension.get(R.dimen.DE_HOLIDAY_TEXT_SIZE));
        tv.setText(ei.title);
        return view;
    }
}
