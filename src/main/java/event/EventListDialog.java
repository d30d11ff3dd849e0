/*
 * Shows one day's events as a zoomable panel: a header with the formatted date, weekday and lunar
 * date, above a list whose rows open an event editor or offer deletion. Tapping a row or the add
 * button builds an EventLayout child; its close callback updates dateInfo.eventInfos, rebuilds the
 * list and sets needUpdate. Deletion goes through a RepeatableEditOptionDialog fragment whose OK
 * callback calls deleteEvent, then drops the row, or reloads when this object is an AgendaLayout
 * subclass. saveState and loadState carry an open editor and a pending delete dialog across
 * recreation; loadState finds that dialog by tag among fragments the fragment manager has already
 * restored.
 */
package event;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import calendar.CalendarUtility;
import calendar.LunarCalendar;

import com.telrivo.p103_2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import main.MyDimension;
import main.MyImageCache;

import repeatable.RepeatableEvents;

import switcher.MainViewSwitcher;

public class EventListDialog extends ZoomableLayout {

    /**
     * Fragment tag shared by showDeleteOption and loadState, which finds the restored delete
     * dialog through it.
     */
    private static final String TAG_DELETE_DIALOG = "delete dialog";

    protected ListView itemViews;

    /**
     * The day being shown; its eventInfos list is the same list handed to the adapter, so changes
     * to it appear after notifyDataSetChanged or a reload.
     */
    protected DateInfo dateInfo;
    /**
     * Event currently open in the editor child; onClose reads it and saveState persists it.
     */
    private EventInfo eventInfo;
    /**
     * True when the tapped view carried no EventInfo tag, so onClose knows the saved event may
     * need appending to the day.
     */
    private boolean isNewEvent;

    private View targetView;

    /**
     * Bundle key for the event waiting on delete confirmation.
     */
    private final String K_DELETED_INFO = "deleted event info";
    /**
     * Row chosen for deletion and the event it shows; both are set before the option dialog opens
     * and read when it is confirmed.
     */
    private View deletedView;
    private EventInfo deletedInfo;

    /**
     * The delete option fragment this list opened, or null; saveState stores deletedInfo only
     * while it still has a dialog.
     */
    private RepeatableEditOptionDialog deleteDialog;

    /**
     * Same ListView as itemViews, held as a ViewGroup so findViewByEventId can walk its child
     * rows.
     */
    private ViewGroup items;

    /**
     * Shared by the rows and the add button; a view with no EventInfo tag gets a fresh one-hour
     * event from newEventInfo.
     */
    protected OnClickListener onEventClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showAds();

            targetView = v;
            EventInfo ei = (EventInfo)(v.getTag());
            if (null == ei) {
                isNewEvent = true;
                ei = newEventInfo();
            } else {
                isNewEvent = false;
            }
            // Only events of TYPE_EVENT calendars open the editor, and only when no editor child is
            // currently attached, which blocks double taps from stacking editors.
            if (ei.calendarType == CalendarInfo.TYPE_EVENT
                    && (childView == null || !((ZoomableLayout)childView).hasParent())) {
                eventInfo = ei;
                Calendar calendar;
                // Agenda rows span many days, so the date comes from the tapped view; the
                // single-day dialog uses its own date.
                if (isAgenda()) {
                    calendar = ((AgendaLayout) EventListDialog.this).getDate(v);
                } else {
                    calendar = dateInfo.calendar;
                }
                // The editor is kept in childView so the guard above and saveState can see it, and
                // it zooms out of the tapped view.
                childView = new EventLayout(context, calendar, ei, parent, onCloseListener);
                ((ZoomableLayout)childView).show(new ZoomAnimation(v, 500));
            }
        }
    };

    private OnCloseListener
    onCloseListener = new OnCloseListener() {
        @Override
        public void
        onClose(int action) {
            // ACTION_UPDATE means the editor saved: a new event on this day is appended to the day
            // before the list is rebuilt, creating the list on first use. ACTION_DELETE means it
            // deleted the tapped event, so it leaves the day before the list is rebuilt.
            switch (action) {
            case ACTION_UPDATE:
                // A new event saved with its start moved off the shown day is not appended, though
                // the list is still rebuilt.
                if (isNewEvent && CalendarUtility.isSameDate(eventInfo.startDate, dateInfo.calendar)) {
                    if (null == dateInfo.eventInfos) {
                        dateInfo.eventInfos = new ArrayList<EventInfo>();
                    }
                    dateInfo.eventInfos.add(eventInfo);
                }
                reloadItems(dateInfo);
                needUpdate = true;
                break;
            case ACTION_DELETE:
                // In agenda mode AgendaLayout.reload refetches the events, so nothing is removed
                // from dateInfo here.
                if (!isAgenda()) dateInfo.eventInfos.remove(eventInfo);
                reloadItems(dateInfo);
                needUpdate = true;
                break;
            }
            // Runs for every close action, so a keyboard left up by the editor is dismissed even
            // when nothing changed.
            hideKeyboard();
        }
    };

    /**
     * Closing with ACTION_TO_DATE or ACTION_TO_WEEK leaves the choice of the next view to the
     * close listener.
     */
    private OnClickListener onToDateClick = new OnClickListener() {
        @Override
        public void
        onClick(View v) {
            close(OnCloseListener.ACTION_TO_DATE);
        }
    };

    private OnClickListener onToWeekClick = new OnClickListener() {
        @Override
        public void
        onClick(View v) {
            close(OnCloseListener.ACTION_TO_WEEK);
        }
    };

    /**
     * Delete button inside a row: climbs to the row view carrying the EventInfo tag, keeps both,
     * then opens the option dialog.
     */
    protected OnClickListener onDelete = new OnClickListener() {
        @Override
        public void
        onClick(View v) {
            deletedView = findItemView(v);
            deletedInfo = (EventInfo)deletedView.getTag();
            deleteDialog = showDeleteOption(context, deletedInfo,
                    onOKListener);
        }
    };

    /**
     * Runs once the user confirms; option says which occurrences of the event go.
     */
    private RepeatableEditOptionDialog.OnOKListener
    onOKListener = new RepeatableEditOptionDialog.OnOKListener() {
        @Override
        public void
        onOK(int option) {
            if (isAgenda()) {
                // Agenda entries carry their own occurrence date in agendaDate, which single and
                // future deletions of repeating events need.
                deleteEvent(context, option, deletedInfo, deletedInfo.agendaDate);
                ((AgendaLayout) EventListDialog.this).reload();
            } else {
                // The single-day dialog deletes relative to its shown day.
                deleteEvent(context, option, deletedInfo, dateInfo.calendar);
                // The list adapter holds dateInfo.eventInfos, so removing from it and notifying
                // updates the rows without rebuilding the adapter.
                dateInfo.eventInfos.remove(deletedInfo);
                ((EventListAdapter) itemViews.getAdapter()).notifyDataSetChanged();
            }
            needUpdate = true;
        }
    };

    public EventListDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public EventListDialog(Context context, ViewGroup parent,
            int layoutId, OnCloseListener listener) {

        super(context, parent, layoutId, listener);
    }

    /**
     * Builds the single-day dialog: fills the header, sizes buttons, text and frames from
     * dimension resources, loads the rows, and makes onDismissListener the panel's own click
     * listener.
     */
    public EventListDialog(Context context, ViewGroup parent,
            DateInfo dateInfo, OnCloseListener listener) {

        super(context, parent, R.layout.dialog_event, listener);

        this.dateInfo = dateInfo;

        setDateAndWeek(dateInfo.calendar);
        MyButton btnAdd = (MyButton)findViewById(R.id.add);

        int buttonSize = MyDimension.get(R.dimen.ED_TITLE_BUTTON_SIZE);
        int textSize =
                MyDimension.get(R.dimen.DE_TITLE_ADD_BUTTON_TEXT_SIZE);
        int imageSize = MyDimension.get(R.dimen.ED_ADD_IMAGE_SIZE);

        MyDimension.setWidthHeight(btnAdd, buttonSize, buttonSize);
        MyImageCache cache = MyImageCache.getInstance();
        int margin = MyDimension.get(R.dimen.ED_ADD_IMAGE_MARGIN);
        btnAdd.setImage(cache.getAddDrawable(), imageSize, margin);
        String text = context.getResources().getString(R.string.add_alarm);
        btnAdd.setText(textSize, Color.DKGRAY, text);
        // No EventInfo tag is set on this button here, so onEventClick treats a tap as a new
        // event.
        btnAdd.setOnClickListener(onEventClick);

        MyButton btnWeek = (MyButton)findViewById(R.id.toWeek);
        MyDimension.setWidthHeight(btnWeek, buttonSize, buttonSize);
        textSize =
                MyDimension.get(R.dimen.DE_TITLE_WEEK_BUTTON_TEXT_SIZE);
        btnWeek.setText(textSize, Color.DKGRAY,
                context.getResources().getString(R.string.week));
        btnWeek.setOnClickListener(onToWeekClick);

        TextView tvDate = (TextView)findViewById(R.id.date);
        tvDate.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                MyDimension.get(R.dimen.DE_TITLE_DATE_TEXT_SIZE));
        TextView tvWeek = (TextView)findViewById(R.id.week);
        tvWeek.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                MyDimension.get(R.dimen.DE_TITLE_WEEKDAY_TEXT_SIZE));
        TextView tvLunar = (TextView)findViewById(R.id.lunarDate);
        tvLunar.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                MyDimension.get(R.dimen.DE_TITLE_LUNAR_TEXT_SIZE));

        MyDimension.setMargins(
                this.findViewById(R.id.outerFrame),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
                MyDimension.get(R.dimen.ED_OUTER_LEFT_MARGIN),
                MyDimension.get(R.dimen.ED_OUTER_TOP_MARGIN),
                MyDimension.get(R.dimen.ED_OUTER_RIGHT_MARGIN),
                MyDimension.get(R.dimen.ED_OUTER_BOTTOM_MARGIN));

        MyDimension.setMargins(
                this.findViewById(R.id.innerFrame),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER,
                MyDimension.get(R.dimen.ED_INNER_LEFT_MARGIN),
                MyDimension.get(R.dimen.ED_INNER_TOP_MARGIN),
                MyDimension.get(R.dimen.ED_INNER_RIGHT_MARGIN),
                MyDimension.get(R.dimen.ED_INNER_BOTTOM_MARGIN));

        loadItems(dateInfo);

        setOnClickListener(onDismissListener);
    }

    public EventListDialog(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EventListDialog(Context context) {
        this(context, null, 0);
    }

    /**
     * Formats the header from calendar: the date with a pattern taken from a string resource, the
     * full weekday name via "EEEE", and the lunar date after a localized label.
     */
    private void
    setDateAndWeek(Calendar calendar) {

        SimpleDateFormat dateFmt = new SimpleDateFormat(context.getResources()
                .getString(R.string.event_dialog_date));
        TextView tvDate = (TextView)findViewById(R.id.date);
        tvDate.setText(dateFmt.format(calendar.getTime()));

        SimpleDateFormat weekFmt = new SimpleDateFormat("EEEE");
        TextView tvWeek = (TextView)findViewById(R.id.week);
        tvWeek.setText(weekFmt.format(calendar.getTime()));
        // Only ever switches the weekday to red; other days keep the colour the layout gives it.
        if (Calendar.SUNDAY == calendar.get(Calendar.DAY_OF_WEEK)) {
            tvWeek.setTextColor(Color.RED);
        }

        String lunarString =
                String.format("%s %s",
                context.getResources().getString(R.string.lunar),
                LunarCalendar.getInstance().
                getDate(calendar).getLunarDateString());

        TextView tvLunar = (TextView)findViewById(R.id.lunarDate);
        tvLunar.setText(lunarString);
    }

    private boolean
    isNetworkAvailable() {
        boolean ret = false;

        ConnectivityManager connectivityManager =
            (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo != null) {

            ret = activeNetworkInfo.isConnected();
        }
        return ret;
    }

    private void
    showAds() {
    }

    /**
     * Expects context to be an Activity; when no view has focus there is no keyboard window to
     * hide.
     */
    private void
    hideKeyboard() {
        Activity act = (Activity)context;
        View view = act.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Walks up the parents of v until one has id R.id.event and returns it, or null once the root
     * is passed. For a delete button nested one layout deep inside a row, the row is found after
     * two steps up.
     */
    private View
    findItemView(View v) {
        View itemView = null;

        for (;;) {
            View parent = (View)v.getParent();
            if (null == parent) {
                break;
            }
            if (R.id.event == parent.getId()) {
                itemView = parent;
                break;
            }
            v = parent;
        }

        return itemView;
    }

    /**
     * Context must be a FragmentActivity. Every dialog gets the delete title; repeatable events
     * also switch on the three-option mode with single, following and all labels, otherwise only
     * the title is passed. The fragment is returned so the caller can track it for saveState.
     */
    public static RepeatableEditOptionDialog
    showDeleteOption(Context context, EventInfo eventInfo,
            RepeatableEditOptionDialog.OnOKListener onOKListener) {
        FragmentManager fm =
                ((FragmentActivity)context).getSupportFragmentManager();
        RepeatableEditOptionDialog eoDlg = new RepeatableEditOptionDialog();

        Bundle args = new Bundle();
        args.putString(RepeatableEditOptionDialog.K_TITLE,
                context.getResources().getString(R.string.title_delete_confirm));
        if (eventInfo.isRepeatable()) {
            args.putBoolean(RepeatableEditOptionDialog.K_EDIT_OPTION,
                    true);
            args.putString(RepeatableEditOptionDialog.K_OPTION_TEXT_1,
                    context.getResources().getString(R.string.delete_single));
            args.putString(RepeatableEditOptionDialog.K_OPTION_TEXT_2,
                    context.getResources().getString(R.string.delete_after));
            args.putString(RepeatableEditOptionDialog.K_OPTION_TEXT_3,
                    context.getResources().getString(R.string.delete_all));
        }
        eoDlg.setArguments(args);

        eoDlg.setOnOKClickListener(onOKListener);

        eoDlg.show(fm, TAG_DELETE_DIALOG);

        return eoDlg;
    }

    /**
     * Maps the dialog option to a deletion: unrepeatable or all removes the whole event, single
     * adds an exception at date, and future cuts the series from date using a RepeatableEvents
     * built from the event's start and rrule. Any other option deletes nothing.
     */
    public static void
    deleteEvent(Context context, int option,
            EventInfo eventInfo, Calendar date) {

        switch (option) {
        case RepeatableEditOptionDialog.OPTION_EDIT_UNREPEATABLE:
        case RepeatableEditOptionDialog.OPTION_EDIT_ALL:
            eventInfo.delete(context);
            break;
        case RepeatableEditOptionDialog.OPTION_EDIT_SINGLE:
            eventInfo.makeRepeatSingleException(context, date);
            break;
        case RepeatableEditOptionDialog.OPTION_EDIT_FUTURE:
            eventInfo.deleteRepeatFuture(context, date,
                    new RepeatableEvents(
                            eventInfo.startDate, eventInfo.rrule));
            break;
        }
    }

    /**
     * Start is the shown day at the next whole hour of the current clock, end one hour later. At
     * hour 14 the event runs 15:00 to 16:00; at hour 23 the add rolls start to midnight of the
     * following day, so onClose will not append it to this day.
     */
    private EventInfo
    newEventInfo() {

        Calendar start = (Calendar)dateInfo.calendar.clone();
        Calendar current = Calendar.getInstance();
        int curHour = current.get(Calendar.HOUR_OF_DAY);
        start.set(Calendar.HOUR_OF_DAY, curHour);
        start.add(Calendar.HOUR_OF_DAY, 1);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        Calendar end = (Calendar)start.clone();
        end.add(Calendar.HOUR_OF_DAY, 1);
        return new EventInfo(start, end);
    }

    /**
     * Records which dialog this is and its day; an open editor adds its event under "event info"
     * and writes its own state into the same bundle.
     */
    @Override
    public void
    saveState(Bundle state) {
        state.putInt(DIALOG_INDEX, DIALOG_EVENT);
        state.putParcelable(MainViewSwitcher.K_DATE_INFO, dateInfo);

        if (hasChild()) {
            state.putParcelable("event info", eventInfo);

            ((EventLayout)childView).saveState(state);
        }

        // Only persist the pending deletion while its dialog is up (hidden too, as it is once the
        // activity stops); loadState relies on this to rebuild deletedInfo.
        if (deleteDialog != null) {
            Dialog dlg = deleteDialog.getDialog();
            if (dlg != null) {
                state.putParcelable(K_DELETED_INFO, deletedInfo);
            }
        }
    }

    /**
     * Recreates an editor saved by saveState without animation, on dateInfo.calendar rather than
     * an agenda row's date, and only if no child exists yet.
     */
    public void
    loadState(Bundle state) {

        eventInfo = (EventInfo)state.getParcelable("event info");
        if (eventInfo != null) {
            if (null == childView) {
                EventLayout eventLayout =
                    new EventLayout(context, dateInfo.calendar, eventInfo, parent, onCloseListener);
                eventLayout.show();
                eventLayout.loadState(state);
                childView = eventLayout;
            }
        }

        // Looks the restored delete fragment up by tag so its listener, lost with the old objects,
        // can be reattached.
        deleteDialog = (RepeatableEditOptionDialog) ((FragmentActivity)context)
            .getSupportFragmentManager()
            .findFragmentByTag(TAG_DELETE_DIALOG);

        // saveState stored K_DELETED_INFO whenever the list's own fragment survived; without it the
        // fragment was opened by the editor's DEL, and answers to the restored editor.
        deletedInfo = (EventInfo) state.getParcelable(K_DELETED_INFO);
        if (null != deleteDialog && null == deletedInfo) {
            deleteDialog.setOnOKClickListener(((EventLayout) childView).onDeleteOptionListener);
            deleteDialog = null;
        }

        if (null != deleteDialog) {
            // Views are new after recreation, so the row to delete is found again by event id.
            deletedView = findViewByEventId(deletedInfo.eventId);
            deleteDialog.setOnOKClickListener(onOKListener);
        }
    }

    /**
     * Linear scan of the list's current child rows, returning the first whose tagged event has
     * this id; null in agenda mode or when no attached row matches.
     */
    private View
    findViewByEventId(long id) {
        View ret = null;

        if (!isAgenda()) {
            for (int i = 0; i < items.getChildCount(); i++) {
                View v = items.getChildAt(i);
                EventInfo ei = (EventInfo) v.getTag();
                long eventId = ei.eventId;
                if (eventId == id) {
                    ret = v;
                    break;
                }
            }
        }

        return ret;
    }

    /**
     * Agenda mode refetches through AgendaLayout; the day dialog rebuilds its adapter from
     * dateInfo.
     */
    private void
    reloadItems(DateInfo dateInfo) {

        if (isAgenda()) {
            ((AgendaLayout) this).reload();
        } else {
            loadItems(dateInfo);
        }
    }

    /**
     * Looks the ListView up on first use, then gives it a new adapter over dateInfo.eventInfos
     * with the click and delete handlers on every call.
     */
    private void
    loadItems(DateInfo dateInfo) {

        if (itemViews == null) {
            itemViews = (ListView)findViewById(R.id.listView);
            items = itemViews;
        }

        EventListAdapter adapter = new EventListAdapter(context,
                EventItem.TYPE_DIALOG, dateInfo.eventInfos, onEventClick, onDelete);
        itemViews.setAdapter(adapter);
    }

    /**
     * Agenda behaviour is chosen by whether this object is an AgendaLayout subclass.
     */
    private boolean
    isAgenda() {
        return this instanceof AgendaLayout;
    }
}
