/*
 * Builds and drives a form for creating, editing and deleting a calendar event, and writes the
 * result to the Android calendar provider. init fills the title, memo, location, time period,
 * all-day box, alarm grid and repeat controls from an EventInfo. Before each write, setEventInfo
 * copies the form back into that same EventInfo. Saving inserts a new event or updates a plain
 * one; for a repeating event a dialog first asks whether to change one occurrence, this and later
 * ones, or all. Alarm rows travel as batched ContentProviderOperations under
 * CalendarContract.AUTHORITY, and saveState and loadState carry the form through a Bundle.
 */
package event;

import alarm.AlarmAdapter;
import alarm.AlarmInfo;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.telrivo.p103_2.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import main.Analytics;
import main.MyDimension;
import main.MyImageCache;
import main.MyImageCacheCompact;

import repeatable.MyRadioGroup;
import repeatable.RepeatDuration;
import repeatable.RepeatFrequencyRadioGroup;
import repeatable.RepeatWeekDaySelection;
import repeatable.RepeatableEvents;

import titlebar.TitleBarButton;

import weather.TitleView;

public class EventLayout extends ZoomableLayout {
	/**
	 * Tag value set on every instance in init; isEventLayout compares a view's tag against it,
	 * ignoring case.
	 */
	public static final String IDENTITY = "EventLayout";
	private static final int MODE_EDITABLE = 0;
	@SuppressWarnings("unused")
	private static final int MODE_READONLY = 1;
	
	/**
	 * Passed to updateProvider to choose the write, and also stored in eventInfo.operation after a
	 * write.
	 */
	private static final int ACTION_INSERT = 1;
	private static final int ACTION_UPDATE = 2;
	private static final int ACTION_DELETE = 3;
	/**
	 * Never assigned in this class, so it keeps the default 0, which equals MODE_EDITABLE, and the
	 * editable branches in init always run.
	 */
	private int mode;
	private TextView tvItem;
	private AlarmAdapter alarmAdapter;
	private Activity activity;
	private ItemDialog itemDialog;
	public EventInfo eventInfo;
	private InputHistory history;
	private EditText etTitle;
	private CheckBox cbAllDay;
	private TimePeriod timePeriod;
	private GridView alarmList;
	private RepeatDuration repeatDuration;
	private RepeatFrequencyRadioGroup repeatFrequency;
	private RepeatWeekDaySelection repeatWeekDaySelection;
	/**
	 * The date the user picked in the calendar; updateSingle and updateFuture use it as the
	 * occurrence date, and the repeat widgets receive it through setData.
	 */
	public Calendar calendar;

	/**
	 * Keeps the time period and the alarm adapter in step with the all-day box, so both switch
	 * between all-day and timed handling together.
	 */
	public CompoundButton.OnCheckedChangeListener onAllDayChanged =
			new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			timePeriod.setAllDay(isChecked, eventInfo);
			alarmAdapter.setAllday(isChecked);
		}
	};
	private MyRadioGroup.OnClickSpecificListener onClickSpecificListener = new MyRadioGroup.OnClickSpecificListener() {
		@Override
		public void onClickSpecific(int id) {
			// Each click first resets to the default state: week days hidden and "until" enabled.
			// The switch then changes only what that frequency needs.
			View weekDayView = findViewById(R.id.weekDay);
			weekDayView.setVisibility(View.GONE);
			View durationUntil = findViewById(RepeatDuration.DU_UNTIL);
			durationUntil.setEnabled(true);
			switch (id) {
			case RepeatFrequencyRadioGroup.ID_EVERY_WEEK:
				weekDayView.setVisibility(View.VISIBLE);
				break;
			// Yearly repeats disable the "until" option and force the duration to a count.
			case RepeatFrequencyRadioGroup.ID_EVERY_YEAR:
				durationUntil.setEnabled(false);
				repeatDuration.checkRadioButton(RepeatDuration.DU_COUNT);
				break;
			default:
				break;
			}
		}
	};
	private AlarmAdapter.OnAlarmUpdateListener onAlarmUpdateListener = new AlarmAdapter.OnAlarmUpdateListener() {
		@Override
		public void onUpdateCount(int count) {
			// No more alarms can be added once MAX_ALARM exist.
			findViewById(R.id.addAlarm).setEnabled(count < AlarmAdapter.MAX_ALARM);
		}

		@Override
		public boolean onShowDialog() {
			// The alarm adapter's dialog choice follows the current all-day state of the form.
			return cbAllDay.isChecked();
		}
	};
	private ItemDialog.OnItemSelectedListener onItemSelectedListener = new ItemDialog.OnItemSelectedListener() {
		@Override
		public void onItemSelected(int colorIndex) {
			setItem(colorIndex);
		}
	};
	RepeatableEditOptionDialog.OnOKListener onDeleteOptionListener = new RepeatableEditOptionDialog.OnOKListener() {
		@Override
		public void onOK(int option) {
			// Deletes according to the chosen option for this occurrence date, then closes the
			// layout with the delete action.
			EventListDialog.deleteEvent(context, option, eventInfo, calendar);
			close(OnCloseListener.ACTION_DELETE);
		}
	};
	private View.OnClickListener onDelete = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			EventListDialog.showDeleteOption(context, eventInfo, onDeleteOptionListener);
		}
	};
	private View.OnClickListener onSave = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			boolean res = false;
			// New events have eventId -1. An existing repeating event is not written here; the
			// modify-option dialog does the write and the history update in
			// onModifyOptionListener.
			if (isNewEvent()) {
				res = updateProvider(ACTION_INSERT);
				// The layout closes whether or not the insert succeeded.
				close(OnCloseListener.ACTION_UPDATE);
			}
			else if (eventInfo.isRepeatable()) {
				showModifyOptionDialog();
			}
			else {
				res = updateProvider(ACTION_UPDATE);
				close(OnCloseListener.ACTION_UPDATE);
			}
			// Title and location go into the input history only when the provider write reported
			// success.
			if (res) addToInputHistory();
		}
	};
	RepeatableEditOptionDialog.OnOKListener onModifyOptionListener = new RepeatableEditOptionDialog.OnOKListener() {
		@Override
		public void onOK(int option) {
			// Each option writes through a different path and then closes the layout. An unknown
			// option writes nothing and leaves the layout open.
			boolean res = false;
			switch (option) {
			case RepeatableEditOptionDialog.OPTION_EDIT_SINGLE:
				res = updateSingle();
				close(OnCloseListener.ACTION_UPDATE);
				break;
			case RepeatableEditOptionDialog.OPTION_EDIT_FUTURE:
				res = updateFuture();
				close(OnCloseListener.ACTION_UPDATE);
				break;
			case RepeatableEditOptionDialog.OPTION_EDIT_ALL:
				res = updateProvider(ACTION_UPDATE);
				close(OnCloseListener.ACTION_UPDATE);
				break;
			default:
				break;
			}
			if (res) addToInputHistory();
		}
	};
	
	/**
	 * Main constructor: inflates layout_event through the superclass, stores the selected date and
	 * fills the form from ei. The calendar must be set before init, because initRepeat hands it to
	 * the repeat widgets.
	 */
	public EventLayout(Context context, Calendar calendar, EventInfo ei,
			ViewGroup parent, ZoomableLayout.OnCloseListener onCloseListener) {
		super(context, parent, R.layout.layout_event, onCloseListener);
		this.calendar = calendar;
		init(context, ei);
	}
	
	public EventLayout(Context context, EventInfo ei) {
		this(context, null, 0, ei);
	}
	
	public EventLayout(Context context) {
		this(context, null, 0, null);
	}

	public EventLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0, null);
	}
	
	public EventLayout(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, null);
	}

	/**
	 * Without a calendar argument, the field stays null when init passes it to the repeat widgets.
	 */
	public EventLayout(Context context, AttributeSet attrs, int defStyle, EventInfo ei) {
		super(context, attrs, defStyle);
		init(context, ei);
	}
	
	/**
	 * The order of steps matters: tvItem exists before setItem, history before the text watchers
	 * that use it, and cbAllDay before loadAlarm reads its checked state.
	 */
	private void init(Context context, EventInfo ei) {
		eventInfo = ei;
		Analytics.sendEvent(context, getClass().getSimpleName(), "init");
		setTag(IDENTITY);
		// Null when the context is not an Activity; showItemDialog hands this value to ItemDialog.
		activity = getActivity(context);
		
		if (mode == MODE_EDITABLE) {
			tvItem = (TextView)findViewById(R.id.item);
			tvItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showItemDialog();
				}
			});
			// The badge takes its colour, drawable and text from the event; later colour choices
			// go through setItem(int) instead.
			setItem(ei);
		}
		
		MyButton btn = (MyButton)findViewById(R.id.addAlarm);
		btn.setImage(MyImageCache.getInstance().getAddDrawable(),
				MyDimension.get(R.dimen.EL_ADD_IMAGE_SIZE), 10);
		btn.setText(MyDimension.get(R.dimen.EL_ADD_TEXT_SIZE), 0xFF444444,
				context.getResources().getString(R.string.add_alarm));
		btn.setOnClickListener(onAddAlarm);
		MyDimension.setLinearChildWidthHeight(btn,
				MyDimension.get(R.dimen.EL_ADD_WIDTH),
				MyDimension.get(R.dimen.EL_ALARM_HEIGHT));

		history = new InputHistory(context, parent);
		
		etTitle = (EditText)findViewById(R.id.titleEdit);
		etTitle.setEnabled(mode == MODE_EDITABLE);
		etTitle.setText(ei.title);
		// Typing in the title both feeds the history suggestions (shown downward) and updates the
		// badge text through onTextChangedListener.
		etTitle.addTextChangedListener(new MyTextWatcher(etTitle,
				InputHistory.DATA_TITLE, history, InputHistory.DISP_DIR_DOWN, onTextChangedListener));
		etTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyDimension.get(R.dimen.EL_MAIN_TEXT_SIZE));
		etTitle.setBackgroundDrawable(MyImageCache.getInstance().getMyEditTextDrawable());
		MyDimension.setLinearChildWidthHeight(etTitle, ViewGroup.LayoutParams.MATCH_PARENT,
				MyDimension.get(R.dimen.EL_TITLE_HEIGHT));
		
		final EditText etDesc = (EditText)findViewById(R.id.memo);
		etDesc.setEnabled(mode == MODE_EDITABLE);
		etDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyDimension.get(R.dimen.EL_MAIN_TEXT_SIZE));
		etDesc.setMinHeight(MyDimension.get(R.dimen.EL_MEMO_MIN_HEIGHT));
		etDesc.setBackgroundDrawable(MyImageCache.getInstance().getMyEditTextDrawable());
		// Empty or null descriptions leave the field untouched instead of setting empty text.
		setDescAndLocText(etDesc, ei.description);
		
		timePeriod = (TimePeriod)findViewById(R.id.timePeriod);
		timePeriod.setDateTime(ei.startDate, ei.endDate);
		timePeriod.setAllDay(ei.allDay, ei);
		
		final Drawable img = MyImageCache.getInstance().getCheckBoxDrawable();
		final int imageSize = MyDimension.get(R.dimen.EL_CHECK_BOX_SIZE);
		// Bounds are required because setCompoundDrawables, unlike the intrinsic variant, draws
		// the drawable at the size its bounds give.
		img.setBounds(0, 0, imageSize, imageSize);
		
		cbAllDay = (CheckBox)findViewById(R.id.allDay);
		// The built-in check mark is hidden; the cached drawable is drawn as a left compound
		// drawable in its place.
		cbAllDay.setButtonDrawable(android.R.color.transparent);
        cbAllDay.setCompoundDrawables(img, null, null, null);
        cbAllDay.setEnabled(mode == MODE_EDITABLE);
        cbAllDay.setChecked(ei.allDay);
        cbAllDay.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyDimension.get(R.dimen.EL_MAIN_TEXT_SIZE));
        // The listener is attached after setChecked, so the initial value does not fire
        // onAllDayChanged, and alarmAdapter does not exist yet at this point.
        cbAllDay.setOnCheckedChangeListener(onAllDayChanged);
        MyDimension.setLinearChildWidthHeight(cbAllDay,
        		ViewGroup.LayoutParams.WRAP_CONTENT,
        		MyDimension.get(R.dimen.EL_ALL_DAY_HEIGHT));
        
		final EditText etLocation = (EditText)findViewById(R.id.location);
		etLocation.setEnabled(mode == MODE_EDITABLE);
		etLocation.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyDimension.get(R.dimen.EL_MAIN_TEXT_SIZE));
		etLocation.setBackgroundDrawable(MyImageCache.getInstance().getMyEditTextDrawable());
		// Location suggestions open upward, and the location field has no text-changed callback.
		etLocation.addTextChangedListener(new MyTextWatcher(etLocation,
				InputHistory.DATA_LOCATION, history, InputHistory.DISP_DIR_UP, null));
		setDescAndLocText(etLocation, ei.location);
		MyDimension.setLinearChildWidthHeight(etLocation, ViewGroup.LayoutParams.MATCH_PARENT,
				MyDimension.get(R.dimen.EL_LOCATION_HEIGHT));
		
		// Must follow the cbAllDay setup, because loadAlarm passes cbAllDay.isChecked() to the
		// adapter.
		loadAlarm(ei.eventId, ei.allDay);
		setTitleBar(ei.title);
		
		initRepeat();
	}
	
	/**
	 * Parses the event's start date and rrule once into a RepeatableEvents object and shares it
	 * with the frequency, week-day and duration widgets. Each widget then reads its part of the
	 * rule from it.
	 */
	private void initRepeat() {
		TextView tvRemind = (TextView)findViewById(R.id.tvRemind);
		tvRemind.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyDimension.get(R.dimen.EL_MAIN_TEXT_SIZE));
		
		RepeatableEvents re = new RepeatableEvents(eventInfo.startDate, eventInfo.rrule);
		Switch swRepeat = (Switch)findViewById(R.id.swRepeat);
		swRepeat.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyDimension.get(R.dimen.EL_MAIN_TEXT_SIZE));
		swRepeat.setOnCheckedChangeListener(onRepeatSwitch);
		boolean isRepeat = eventInfo.isRepeatable();
		swRepeat.setChecked(isRepeat);
		// The repeat section is visible only for events that already repeat; onRepeatSwitch
		// toggles it afterwards.
		findViewById(R.id.llRepeat).setVisibility(isRepeat ? View.VISIBLE : View.GONE);
		
		repeatFrequency = (RepeatFrequencyRadioGroup)findViewById(R.id.repeatFrequency);
		MyDimension.setLinearChildWidthHeight(repeatFrequency,
				ViewGroup.LayoutParams.MATCH_PARENT,
				MyDimension.get(R.dimen.EL_FREQ_HEIGHT));
		repeatFrequency.setOnClickSpecificListener(onClickSpecificListener);
		// Looked up before setData on the frequency group, because onClickSpecificListener reads
		// repeatDuration.
		repeatDuration = (RepeatDuration)findViewById(R.id.repeatDuration);
		repeatFrequency.setData(re, calendar);
		
		repeatWeekDaySelection = (RepeatWeekDaySelection)findViewById(R.id.weekDay);
		repeatWeekDaySelection.setData(re, new RepeatWeekDaySelection.UncheckAllListener() {
			// Unchecking every week day falls back to the daily frequency.
			@Override
			public void onUncheckAll() {
				repeatFrequency.checkRadioButton(RepeatFrequencyRadioGroup.ID_EVERY_DAY, null);
			}
		});
		
		MyDimension.setLinearChildWidthHeight(repeatDuration,
				ViewGroup.LayoutParams.MATCH_PARENT,
				MyDimension.get(R.dimen.EL_DURATION_HEIGHT));
		repeatDuration.setData(re, calendar);
	}

	private View.OnClickListener onAddAlarm = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// addNew reports whether a row was added, for example none once MAX_ALARM is reached,
			// and the grid redraws only in that case.
			if (alarmAdapter.addNew(eventInfo.eventId, cbAllDay.isChecked())) {
				alarmAdapter.invalidateViews();
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener onRepeatSwitch = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			findViewById(R.id.llRepeat).setVisibility(isChecked ? View.VISIBLE : View.GONE);
		}
	};
	
	private MyTextWatcher.OnTextChangedListener onTextChangedListener = new MyTextWatcher.OnTextChangedListener() {
		@Override
		public void onTextChanged(String s) {
			// Shows the first one or two characters of the title on the colour badge. An empty
			// title returns null and leaves the badge text unchanged.
			String t = getText(s);
			if (t != null)
				tvItem.setText(t);
		}
	};
	
	/**
	 * An eventId of -1 marks an unsaved event, so no stored alarms are queried and the adapter
	 * starts with a null list.
	 */
	private void loadAlarm(long eventId, boolean isAllday) {
		List<AlarmInfo> alarmInfos = null;
		if (-1 != eventId) {
			alarmInfos = EventDb.queryAlarm(context, eventId, isAllday);
		}
		
		alarmList = (GridView)findViewById(R.id.alarmList);
		// The adapter is created here, so onAddAlarm and onAllDayChanged can only be used after
		// loadAlarm has run.
		alarmAdapter = new AlarmAdapter(context, alarmList, alarmInfos, cbAllDay.isChecked(), onAlarmUpdateListener);
		alarmList.setAdapter(alarmAdapter);
	}
	
	public void setTitleBar(String title) {
		final int titleBarHeight = MyDimension.get(R.dimen.TBB_HEIGHT);
		final int tolerance = MyDimension.get(R.dimen.TB_TOLERANCE);
		LinearLayout.MarginLayoutParams lp = new LinearLayout.MarginLayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, titleBarHeight);
		// The negative top margin pulls the bar up by the tolerance amount, overlapping whatever
		// sits above it.
		lp.topMargin = -tolerance;
		findViewById(R.id.eventTitleBar).setLayoutParams(
				new LinearLayout.LayoutParams(lp));
		
		int color = 0xFF235D9E;
		
		@SuppressWarnings("unused")
		int textSize = MyDimension.get(R.dimen.TB_TEXT_SIZE);
		
		final TitleView titleView = (TitleView)findViewById(R.id.title);
		titleView.set(new String[] { title }, color);
		
		final TitleBarButton leftButton = (TitleBarButton)findViewById(R.id.cancel);
		leftButton.setBackgroundColor(color);
		leftButton.setImage(MyImageCache.getInstance().getCancelDrawable(), true);
		leftButton.setOnClickListener(onDismissListener);
		
		final TitleBarButton deleteButton = (TitleBarButton)findViewById(R.id.delete);
		deleteButton.setBackgroundColor(color);
		// The delete button gets an image and a click handler only for saved events; for new ones
		// it stays a blank coloured button.
		if (!isNewEvent()) {
			deleteButton.setImage(MyImageCache.getInstance().getDeleteWhiteDrawable(), true);
			deleteButton.setOnClickListener(onDelete);
		}
		
		final TitleBarButton rightButton = (TitleBarButton)findViewById(R.id.save);
		rightButton.setBackgroundColor(color);
		rightButton.setImage(MyImageCache.getInstance().getSaveDrawable(), true);
		rightButton.setOnClickListener(onSave);
	}
	
	/**
	 * Casting a non-Activity context throws ClassCastException, which is caught and printed, so
	 * the method returns null instead of failing.
	 */
	private Activity getActivity(Context context) {
		Activity act = null;
		try {
			act = (Activity)context;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return act;
	}

	/**
	 * Applies a colour index picked in the item dialog. The index is kept as the view's tag, where
	 * getColorIndex and setEventInfo read it back.
	 */
	private void setItem(int colorIndex) {
		int height = MyDimension.get(R.dimen.EL_TITLE_HEIGHT);
		MyDimension.setLinearChildWidthHeight(
				tvItem, height, height);
		tvItem.setBackgroundDrawable(MyImageCache.getInstance()
				.getBlockDrawable(colorIndex, MyImageCacheCompact.BLOCK_NORMAL));
		
		tvItem.setTextColor(ItemDialog.getItemTextColor(colorIndex));
		tvItem.setTag(colorIndex);
		tvItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyDimension.get(R.dimen.EL_MAIN_TEXT_SIZE));
	}

	/**
	 * Sets the badge from the event itself and stores ei.colorIndex as the tag, matching what
	 * setItem(int) stores.
	 */
	private void setItem(EventInfo ei) {
		int height = MyDimension.get(R.dimen.EL_TITLE_HEIGHT);
		MyDimension.setLinearChildWidthHeight(
				tvItem, height, height);
		tvItem.setBackgroundDrawable(ei.getDrawable(context, height));
		
		tvItem.setTextColor(ei.getTextColor());
		
		tvItem.setTag(ei.colorIndex);
		tvItem.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyDimension.get(R.dimen.EL_MAIN_TEXT_SIZE));
		tvItem.setText(getText(ei.title));
	}

	private boolean isNewEvent() {
		return -1 == eventInfo.eventId;
	}
	
	/**
	 * Opens the three-way edit choice for a repeating event. The options map to
	 * OPTION_EDIT_SINGLE, OPTION_EDIT_FUTURE and OPTION_EDIT_ALL in onModifyOptionListener. This
	 * cast requires the context to be a FragmentActivity.
	 */
	private void showModifyOptionDialog() {
		FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();
		RepeatableEditOptionDialog dlg = new RepeatableEditOptionDialog();
		Bundle args = new Bundle();
		args.putBoolean(RepeatableEditOptionDialog.K_EDIT_OPTION, true);
		args.putString(RepeatableEditOptionDialog.K_TITLE,
				context.getResources().getString(R.string.title_edit_confirm));
		args.putString(RepeatableEditOptionDialog.K_OPTION_TEXT_1,
				context.getResources().getString(R.string.edit_single));
		args.putString(RepeatableEditOptionDialog.K_OPTION_TEXT_2,
				context.getResources().getString(R.string.edit_after));
		args.putString(RepeatableEditOptionDialog.K_OPTION_TEXT_3,
				context.getResources().getString(R.string.edit_all));
		dlg.setArguments(args);
		dlg.setOnOKClickListener(onModifyOptionListener);
		dlg.show(fm, "");
	}
	
	private void addToInputHistory() {
		history.add(InputHistory.DATA_TITLE, eventInfo.title);
		history.add(InputHistory.DATA_LOCATION, eventInfo.location);
	}

	/**
	 * Splits one occurrence out of a series. The occurrence on the selected date becomes an
	 * exception of the series, and the form is then stored as a new standalone event on that date
	 * with an empty rrule.
	 */
	private boolean updateSingle() {
		boolean ret = false;
		eventInfo.makeRepeatSingleException(context, calendar);
		setEventInfo();
		// Only the date part moves to the selected day; the time of day from the form stays, and
		// setEndDateFromDuration then rebuilds the end from it.
		eventInfo.startDate.set(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		eventInfo.setEndDateFromDuration();
		eventInfo.rrule = "";
		long eventId = eventInfo.insert(context);
		// The result is true only when the alarm batch returns results, so a split with no alarms
		// returns false and skips the input history.
		ArrayList<ContentProviderOperation> ops = alarmAdapter.getInsertTransaction(eventId);
		eventInfo.operation = ACTION_INSERT;
		if (null != ops) {
		    try {
		        if (ops.size() > 0) {
		        	ContentProviderResult[] cpr = context.getContentResolver()
							.applyBatch(CalendarContract.AUTHORITY, ops);
				      if (cpr.length > 0) ret = true;
				      else ret = false;
		        }
		    } catch (Exception e) {
		    }
		}
		return ret;
	}

	/**
	 * Ends the existing series the day before the selected date and starts a new series from that
	 * date. For a count-based rule, the count is divided: with count 10 and 4 occurrences up to
	 * the day before, leftCount is 6, the old series keeps 4 and the new one gets 6.
	 */
	private boolean updateFuture() {
		boolean ret = false;
		// Stays 1 for until-based rules; the value is only used when the rule has a count.
		int leftCount = 1;
		RepeatableEvents re = new RepeatableEvents(eventInfo.startDate, eventInfo.rrule);
		Calendar cal = (Calendar)calendar.clone();
		cal.add(Calendar.DAY_OF_MONTH, -1);
		if (re.count > 0) {
			leftCount = re.count - re.countUntilDate(cal);
			re.count -= leftCount;
		}
		else {
			// Without a count, the old series simply ends on the day before the selected date.
			re.dtUntil = cal;
		}
		eventInfo.rrule = re.makeRRule();
		// The old event is written with the shortened rule before setEventInfo overwrites
		// eventInfo from the form.
		eventInfo.update(context);// update old event

		setEventInfo();
		// The new series starts on the selected date rather than the date shown in the time
		// picker, at the picked time and for the picked length.
		long length = eventInfo.endDate.getTimeInMillis() - eventInfo.startDate.getTimeInMillis();
		eventInfo.startDate.set(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		eventInfo.endDate.setTimeInMillis(eventInfo.startDate.getTimeInMillis() + length);
		// For count-based series, the old rule carrying the remaining count replaces the rule that
		// setEventInfo built from the repeat controls.
		if (re.count > 0) {
			re.count = leftCount;
			eventInfo.rrule = re.makeRRule();
		}
		// Captured before insert, because the old id is still needed to find the exception events
		// to copy.
		long oldEventId = eventInfo.eventId;
		long newEventId = eventInfo.insert(context);// insert new event
		copyException(oldEventId, newEventId);

		ArrayList<ContentProviderOperation> ops = alarmAdapter.getInsertTransaction(newEventId);
		if (null != ops) {
		    try {
		        if (ops.size() > 0) {
		        	ContentProviderResult[] cpr = context.getContentResolver()
							.applyBatch(CalendarContract.AUTHORITY, ops);
				      if (cpr.length > 0) ret = true;
				      else ret = false;
		        }
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		}
		return ret;
	}
	
	/**
	 * Copies every exception event of the old series onto the new series id. A null list from the
	 * query copies nothing.
	 */
	private void copyException(long oldEventId, long newEventId) {
		List<EventInfo> eiList = EventDb.getExceptionEvents(context, oldEventId);
		if (null == eiList) return;
		for (EventInfo ei : eiList) {
			ei.insertException(context, newEventId);
		}
	}
	
	/**
	 * Returns a short label for the badge. A first code unit above 255 yields just that character;
	 * otherwise up to two characters, so "Meeting" gives "Me" and "A" gives "A". Null or empty
	 * input returns null.
	 */
	public static String getText(String s) {
		String ret = null;
		if (null != s && s.length() > 0) {
			if (s.charAt(0) > 255) {
				ret = s.subSequence(0, 1).toString();
			}
			else {
				int end = Math.min(2, s.length());
				ret = s.subSequence(0, end).toString();
			}
		}
		return ret;
	}
	
	/**
	 * The cast assumes any tag on the view is a String; an untagged view returns false.
	 */
	public static boolean isEventLayout(View view) {
		boolean ret = false;
		String s = (String)view.getTag();
		if (null != s) {
			ret = s.equalsIgnoreCase(IDENTITY);
		}
		return ret;
	}

	/**
	 * Bundle keys for the form state. They must differ from the keys used by history, alarmAdapter
	 * and the repeat widgets, which write into the same Bundle.
	 */
	private static final String BUNDLE_TITLE = "event layout title";
	private static final String BUNDLE_DESCRIPTION = "event layout description";
	private static final String BUNDLE_LOCATION = "event layout location";
	private static final String BUNDLE_DT_START = "event layout datetime start";
	private static final String BUNDLE_DT_END = "event layout datetime end";
	private static final String BUNDLE_ALL_DAY = "event layout all day";
	private static final String BUNDLE_REPEAT = "event layout enable repeat";
	private static final String BUNDLE_COLOR_INDEX = "event layout color index";
	private static final String BUNDLE_COLOR_DIALOG = "event layout color dialog";
	private static final String BUNDLE_EVENT = "event info";
	
	private void saveEditTextState(int id, String key, Bundle state) {
		EditText et = (EditText)findViewById(id);
		state.putString(key, et.getText().toString());
	}
	
	private void loadEditTextState(int id, String key, Bundle state) {
		EditText et = (EditText)findViewById(id);
		et.setText(state.getString(key));
	}
	
	private void saveCompoundButtonState(int id, String key, Bundle state) {
		CompoundButton cb = (CompoundButton)findViewById(id);
		state.putBoolean(key, cb.isChecked());
	}

	private void loadCompoundButtonState(int id, String key, Bundle state) {
		CompoundButton cb = (CompoundButton)findViewById(id);
		cb.setChecked(state.getBoolean(key));
	}

	/**
	 * Stores the form fields, the colour index, both date-times, whether the colour dialog is
	 * open, and the state of history, alarms and the repeat widgets. loadState reads them back in
	 * the same groups.
	 */
	@Override
	public void saveState(Bundle state) {
		saveEditTextState(R.id.titleEdit, BUNDLE_TITLE, state);
		saveEditTextState(R.id.memo, BUNDLE_DESCRIPTION, state);
		saveEditTextState(R.id.location, BUNDLE_LOCATION, state);
		
		saveCompoundButtonState(R.id.allDay, BUNDLE_ALL_DAY, state);
		saveCompoundButtonState(R.id.swRepeat, BUNDLE_REPEAT, state);
		
		state.putParcelable(BUNDLE_EVENT, eventInfo);
		
		state.putInt(BUNDLE_COLOR_INDEX, getColorIndex());
		state.putSerializable(BUNDLE_DT_START, timePeriod.getFromDateTime());
		state.putSerializable(BUNDLE_DT_END, timePeriod.getToDateTime());

		if (null != itemDialog)
			state.putBoolean(BUNDLE_COLOR_DIALOG, itemDialog.isShowing());

		if (null != history)
			history.saveState(state);
		alarmAdapter.saveState(state);
		repeatFrequency.saveState(state);
		repeatWeekDaySelection.saveState(state);
		repeatDuration.saveState(state);
	}
	
	/**
	 * The colour index is applied with setItem, and the colour dialog reopens if it was showing.
	 * Restoring the all-day and repeat toggles fires their listeners, so the time period, alarms
	 * and repeat section update with them.
	 */
	public void loadState(Bundle state) {
		loadEditTextState(R.id.titleEdit, BUNDLE_TITLE, state);
		loadEditTextState(R.id.memo, BUNDLE_DESCRIPTION, state);
		loadEditTextState(R.id.location, BUNDLE_LOCATION, state);
		
		loadCompoundButtonState(R.id.allDay, BUNDLE_ALL_DAY, state);
		loadCompoundButtonState(R.id.swRepeat, BUNDLE_REPEAT, state);
		
		int colorIndex = state.getInt(BUNDLE_COLOR_INDEX);
		setItem(colorIndex);
		Calendar dtStart = (Calendar) state.getSerializable(BUNDLE_DT_START);
		Calendar dtEnd = (Calendar) state.getSerializable(BUNDLE_DT_END);
		timePeriod.setDateTime(dtStart, dtEnd);

		if (state.getBoolean(BUNDLE_COLOR_DIALOG))
			showItemDialog();

		if (null != history)
			history.loadState(state);
		
		alarmAdapter.loadState(state);
		repeatFrequency.loadState(state);
		repeatWeekDaySelection.loadState(state);
		repeatDuration.loadState(state);
	}
	
	/**
	 * The dialog is built once and then reused; each show gets the current badge text.
	 */
	private void showItemDialog() {
		String text = tvItem.getText().toString();
		if (null == itemDialog)
			itemDialog = new ItemDialog(activity, text, onItemSelectedListener);
		itemDialog.show(text);
	}
	
	private String getTextViewText(int id) {
		TextView textView = (TextView)findViewById(id);
		return textView.getText().toString();
	}
	
	private boolean getCheckBoxChecked(int id) {
		CheckBox checkBox = (CheckBox)findViewById(id);
		return checkBox.isChecked();
	}
	
	/**
	 * Returns -1 when no colour has been set as the tag; setEventInfo keeps the event's old colour
	 * in that case.
	 */
	private int getColorIndex() {
		int ret = -1;
		Object tag = tvItem.getTag();
		if (null != tag)
			ret = (Integer)tag;
		return ret;
	}
	
	/**
	 * Copies the form into eventInfo, writes the event, and then applies the alarm batch. The
	 * event write sets the result first; when the batch is empty or null, that result is returned
	 * directly. Otherwise the result becomes whether applyBatch returned any results, and both
	 * reminders and events are notified of the change.
	 */
	private boolean updateProvider(int action) {
		boolean ret = false;
		ArrayList<ContentProviderOperation> ops = null;
		setEventInfo();
		switch (action) {
		case ACTION_INSERT:
			long eventId = eventInfo.insert(context);
			if (eventId > 0) ret = true;
			else ret = false;
			// Alarm rows are tied to the new id; an insert that failed gives an id that is not
			// positive.
			ops = alarmAdapter.getInsertTransaction(eventId);
			eventInfo.operation = ACTION_INSERT;
			break;
		case ACTION_UPDATE:
			int rows = eventInfo.update(context);
			if (rows > 0) ret = true;
			else ret = false;
			ops = alarmAdapter.getUpdateTransaction(eventInfo.eventId);
			// For updates, the event's own update operation is added to the same batch as the
			// alarm changes.
			ops.add(eventInfo.getUpdateOperation());
			eventInfo.operation = ACTION_UPDATE;
			break;
		case ACTION_DELETE:
			ops = alarmAdapter.getDeleteTransaction(eventInfo.eventId);
			ops.add(eventInfo.getDeleteOperation());
			eventInfo.operation = ACTION_DELETE;
			break;
		}
		
		try {
			if (null == ops || ops.size() <= 0) return ret;
			ContentResolver cr = context.getContentResolver();
			ContentProviderResult[] cpr = cr.applyBatch(CalendarContract.AUTHORITY, ops);
			if (ops.size() > 0) {
				cr.notifyChange(CalendarContract.Reminders.CONTENT_URI, null);
			}
			cr.notifyChange(CalendarContract.Events.CONTENT_URI, null);
			
			if (cpr.length > 0) ret = true;
			else ret = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Reads every form field into eventInfo. For all-day events, start and end are normalised to
	 * 08:00. The end also moves forward one day, so an all-day event from day D to day D is stored
	 * from D 08:00 to D+1 08:00.
	 */
	private void setEventInfo() {
		eventInfo.title = getTextViewText(R.id.titleEdit);
		eventInfo.location = getTextViewText(R.id.location);
		eventInfo.description = getTextViewText(R.id.memo);
		eventInfo.startDate = timePeriod.getFromDateTime();
		eventInfo.endDate = timePeriod.getToDateTime();
		eventInfo.allDay = getCheckBoxChecked(R.id.allDay);
		// The rrule is read here, after startDate is still the old value; getRepeatRule passes
		// eventInfo.startDate before it is reassigned just below.
		eventInfo.rrule = getRepeatRule();
		if (eventInfo.allDay ) {
			eventInfo.startDate.set(Calendar.HOUR_OF_DAY, 8);
			eventInfo.startDate.set(Calendar.MINUTE, 0);
			eventInfo.startDate.set(Calendar.SECOND, 0);
			eventInfo.startDate.set(Calendar.MILLISECOND, 0);
			if (eventInfo.endDate != null) {
				eventInfo.endDate.add(Calendar.DAY_OF_MONTH, 1);
				eventInfo.endDate.set(Calendar.HOUR_OF_DAY, 8);
				eventInfo.endDate.set(Calendar.MINUTE, 0);
				eventInfo.endDate.set(Calendar.SECOND, 0);
				eventInfo.endDate.set(Calendar.MILLISECOND, 0);
			}
		}
		int index = getColorIndex();
		if (index >= 0) eventInfo.colorIndex = index;
	}
	
	/**
	 * Builds an iCalendar RRULE string from the frequency, week-day and duration parts, ending
	 * with WKST=SU so weeks start on Sunday. Returns null when the repeat switch is off.
	 */
	private String getRepeatRule() {
		String s = null;
		Switch sw = (Switch)findViewById(R.id.swRepeat);
		if (sw.isChecked()) {
			s = repeatFrequency.getFrequencyString(eventInfo.startDate);
			s += repeatWeekDaySelection.getWeekDayString();
			s += repeatDuration.getDurationString();
			s += "WKST=SU";
		}
		return s;
	}
	
	private void setDescAndLocText(EditText et, String text) {
		if (null != text && text.length() > 0) {
			et.setText(text);
		}
	}

	/**
	 * When history.close() returns true, the layout stays open and true is returned. The layout
	 * only closes through the superclass when there is no history, or when history.close() returns
	 * false.
	 */
	@Override
	public boolean close(int action) {
		boolean ret = true;
		if (null == history)
			ret = super.close(action);
		else if (!history.close())
			ret = super.close(action);
		return ret;
	}
}
