/*
 * Adapts a list for a ListView in one of two modes, fixed at construction by the type constant
 * from EventItem. In TYPE_DIALOG each element of data must be an EventInfo and becomes one
 * EventItem. In TYPE_LAYOUT each element must be a List<EventInfo> for one day, rendered as a date
 * header followed by one EventItem per event. setData only swaps the reference, so the list
 * redraws only after notifyDataSetChanged is called.
 */
package event;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import calendar.CalendarUtility;

import com.telrivo.p103_2.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import main.MyImageCache;

public class EventListAdapter extends BaseAdapter {
    /**
     * Formats as full month name, day number and full weekday name in the default locale.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, EEEE");
    private Context context;
    private List<?> data;
    private int type;
    private View.OnClickListener onClickListener;
    private View.OnClickListener onDeleteListener;

    public EventListAdapter(Context context, int type, List<?> list, View.OnClickListener onClickListener, View.OnClickListener onDeleteListener) {
        super();
        this.context = context;
        this.type = type;
        this.data = list;
        this.onClickListener = onClickListener;
        this.onDeleteListener = onDeleteListener;
    }

    public void setData(List<?> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows, so getView is never called with it.
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;
        switch (type) {
            case EventItem.TYPE_DIALOG:
                view = getDialogView(position, convertView, parent);
                break;
            case EventItem.TYPE_LAYOUT:
                view = getLayoutView(position, convertView, parent);
                break;
            default:
                break;
        }
        return view;
    }

    /**
     * convertView is ignored, so a new EventItem is built on every call.
     */
    private View getDialogView(int position, View convertView, ViewGroup parent) {
        EventInfo ei = (EventInfo) data.get(position);
        return new EventItem(context, ei, onClickListener, onDeleteListener, type);
    }

    private View getLayoutView(int position, View convertView, ViewGroup parent) {
        // The unchecked cast relies on TYPE_LAYOUT data holding lists; the first event's
        // agendaDate stands for the whole group's date.
        List<EventInfo> ti = (List<EventInfo>) data.get(position);
        View view = convertView;
        if (view == null) {
            view = View.inflate(context, R.layout.layout_event_date, null);
        }

        TextView tv = (TextView) view.findViewById(R.id.dateText);
        tv.setText(sdf.format(ti.get(0).agendaDate.getTime()));

        LinearLayout todayLayout = (LinearLayout) view.findViewById(R.id.todayLayout);
        // Compared against the current time at bind time, so the today header and today background
        // follow the real clock when a row is rebound.
        if (CalendarUtility.isSameDate(ti.get(0).agendaDate, Calendar.getInstance())) {
            todayLayout.setVisibility(View.VISIBLE);
            TextView todayText = (TextView) view.findViewById(R.id.todayText);
            todayText.setText(context.getResources().getString(R.string.today));
            view.setBackgroundDrawable(MyImageCache.getInstance().getAgendaTodayDrawable());
        } else {
            todayLayout.setVisibility(View.GONE);
            view.setBackgroundDrawable(MyImageCache.getInstance().getAgendaDateDrawable());
        }

        LinearLayout ll = (LinearLayout) view.findViewById(R.id.eventList);
        // A recycled convertView still holds the rows of whatever day it showed before; clearing
        // it stops events from piling up across rebinds.
        ll.removeAllViews();

        for (EventInfo ei : ti) {
            ll.addView(new EventItem(context, ei, onClickListener, onDeleteListener, type));
        }
        return view;
    }
}
