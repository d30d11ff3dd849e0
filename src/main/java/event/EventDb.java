/*
 * Loads calendar events for a date range from the Android calendar provider into the shared `data`
 * list. `query` clears `data` and stores the range. It then runs `queryEventEx` for events without
 * a repeat rule, then `queryRepeatableEvent` for repeating events of the main calendar, which ends
 * with `excludeEvents`. That last step drops confirmed entries that match cancelled events
 * collected in `excludings` by the first pass. `addEvent` and `updateEvent` reuse the range stored
 * by `query`, and static helpers read reminders and cancelled exception rows.
 */
package event;

import alarm.AlarmInfo;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import repeatable.RepeatableEvents;

public class EventDb
{
	/**
	 * Projection shared by the event queries: cursor rows handed to EventInfo and RepeatableEvents
	 * carry these columns in this order.
	 */
	public  static final String[] EVENT_COLUMNS = new String[]
		{
			Events.CALENDAR_ID, 
			Events._ID, 
			Events.TITLE, 
			Events.EVENT_LOCATION, 
			Events.DESCRIPTION, 
			Events.DTSTART, 
			Events.DTEND, 
			Events.DURATION, 
			Events.ALL_DAY, 
			Events.RRULE, 
			Events.RDATE, 
			Events.EVENT_COLOR, 
			Events.EVENT_COLOR_KEY, 
			Events.DISPLAY_COLOR, 
			Calendars.CALENDAR_COLOR, 
			Calendars.CALENDAR_COLOR_KEY, 
			Events.STATUS, 
			Events.ORIGINAL_ID, 
			Events.ORIGINAL_INSTANCE_TIME, 
			Events.DELETED
		};
	
	private static final String[] REMINDER_COLUMNS = new String[]
		{Reminders.EVENT_ID, Reminders._ID, Reminders.MINUTES, Reminders.METHOD};
	
	/**
	 * Rebuilt by query, then changed by addEvent, updateEvent and excludeEvents.
	 */
	public List<EventInfo> data;
	private Context context;
	/**
	 * Cancelled events without a repeat rule, gathered by queryEventEx; excludeEvents matches them
	 * against entries in data.
	 */
	private ArrayList<EventInfo> excludings;
	/**
	 * Range of the last query; addEvent and updateEvent pass it to setDateArray, so query must
	 * have run before they are called.
	 */
	private Calendar startDate;
	private Calendar endDate;

	public EventDb(Context context)
	{
		this.context = context;
		this.data = new ArrayList<EventInfo>();
		this.excludings = new ArrayList<EventInfo>();
	}
	
	/**
	 * The non-repeating pass must come first so that excludings is filled before excludeEvents
	 * runs at the end of the repeating pass. Any exception from either pass is printed and
	 * swallowed, so data may be partly filled or empty afterwards.
	 */
	public void query(Calendar  startDate, Calendar endDate, int columnNum)
	{
		this.data .clear();
		this.startDate = startDate;
		this.endDate   = endDate;
		
		try
		{
			ContentResolver cr = this.context.getContentResolver();  
		    Uri uri = Events.CONTENT_URI;
		    int id = (new Random()).nextInt(1000);
		    queryEventEx(uri, cr, startDate, endDate, columnNum, id); 
		    queryRepeatableEvent(uri, cr, startDate, endDate, columnNum); 
	    }
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Reminder rows for one event, ordered by Reminders.MINUTES. Returns null rather than an empty
	 * list when no row matches. Exceptions are not caught here.
	 */
	public static List<AlarmInfo> queryAlarm(Context context, long id, boolean isAllday)
	{
		List<AlarmInfo> ret = null;
		
		ContentResolver cr = context.getContentResolver();  
	    Uri uri = Reminders.CONTENT_URI;
	    String cond = String.format
	    		(
	    			"( ( %s=? ) )",
	    			Reminders.EVENT_ID
	    		); 

	    Cursor cur = cr.query(uri, null, cond, new String[] {Long.toString(id)}, Reminders.MINUTES);
		while(cur.moveToNext()) 
		{	
			if(ret == null) ret = new ArrayList<AlarmInfo>();
			
			String _id = cur.getString(0);
			long eventId = cur.getLong(1);
			long minutes = cur.getLong(2);
			int  method  = cur.getInt(3);
			ret.add(new AlarmInfo(context, eventId, _id, minutes, method, isAllday));
	    }
		cur.close();
		
		return ret;
	}
	
	/**
	 * Selects rows of the main calendar whose RRULE differs from the empty string and whose
	 * DELETED is 0, ordered by start time. Under SQL rules a NULL RRULE makes the comparison
	 * unknown, so those rows are excluded too. One RepeatableEvents built for the range receives
	 * every row together with data.
	 */
	private void queryRepeatableEvent(Uri uri, ContentResolver cr, Calendar  startDate, Calendar endDate, int columnNum) 
	{
		// 从主日历中查出含循环规则且未删除的事件
		String cond = String.format
			(
				"( ( %s=? ) AND ( %s<>? ) AND ( %s=? ) )",
				Events.CALENDAR_ID, 
				Events.RRULE, 
				Events.DELETED
			);

		Cursor cur = 
			cr.query
			(
				uri, 
				EVENT_COLUMNS, 
				cond,
				new String[] {CalendarCenter.getInstance().getMainCalendarId(), "", "0"}, 
				Events.DTSTART
			);
		
		int n = cur.getCount();
		if (n > 0)
		{
			cur.moveToFirst();
			RepeatableEvents re = new RepeatableEvents(startDate, endDate, columnNum);

			do
			{
				re.set(cur, this.data);
			}
			while (cur.moveToNext());
		}
		cur.close();
		
		// Runs after repeating instances are in data, so cancelled exceptions can remove a
		// confirmed instance of their series.
		excludeEvents();
	}

	/**
	 * Both the selection and its range arguments come from CalendarCenter, with the range given as
	 * epoch milliseconds in strings.
	 */
	private void queryEventEx(Uri uri, ContentResolver cr, Calendar  startDate, Calendar endDate, int columnNum, int logIndex) 
	{
		String ms1 = Long.toString(startDate.getTimeInMillis());
	    String ms2 = Long.toString(endDate	.getTimeInMillis());
	    String cond = CalendarCenter.getInstance().getCondition();
	    String order = String.format("%s ASC", Events.DTSTART);
	    String[] selectionArgs = CalendarCenter.getInstance().getRangeSelectionArgs(ms1, ms2);
	    
	    Cursor cur = cr.query(uri, EVENT_COLUMNS, cond, selectionArgs, order);  

	    if(cur.getCount() > 0) 
	    {
	    	cur.moveToFirst();
	    	do
		    {			
	    		EventInfo ei = new EventInfo(cur, startDate, endDate, columnNum);
	    		
	    		// Rows with a repeat rule are left for queryRepeatableEvent. A cancelled row is
	    		// both added to data and recorded for exclusion.
	    		if(ei.rrule == null || ei.rrule.length() <= 0)
	    		{
	    			this.data.add(ei);
	    			if(Events.STATUS_CANCELED == ei.status) 
	    			{
	    				this.excludings.add(ei);
	    			}
	    		}
		    }
	    	while(cur.moveToNext());
	    }
	    // Sorts all of data by calendarType, highest first; Collections.sort is stable, so equal
	    // types keep their DTSTART order. For example, types 0, 2, 1 become 2, 1, 0.
	    Collections.sort
	    (
	    	this.data, 
	    	new Comparator<EventInfo>()
	    	{
				@Override
				public int compare(EventInfo ei1, EventInfo ei2)
				{
					return ei2.calendarType - ei1.calendarType;
				}
	    	}	
	    );
	    cur.close();
	}

	@SuppressWarnings("unused")
	private void queryEvent(Uri uri, ContentResolver cr, Calendar  startDate, Calendar endDate, int id, int columnNum)
	{
		String ms1 = Long.toString(startDate.getTimeInMillis());
	    String ms2 = Long.toString(endDate	.getTimeInMillis());
	    
	    String cond = String.format
	    		(
	    			"( (%s>?) AND (%s<?) AND (%s=?) )",
	    			Events.DTEND, 
  					Events.DTSTART,
  					Events.CALENDAR_ID
	    		);
	    Cursor cur = cr.query(uri, EVENT_COLUMNS, cond, new String[] {ms1, ms2, Integer.toString(id)}, Events.DTSTART);  

	    if(cur.getCount() > 0) 
	    {
	    	cur.moveToFirst();

	    	do
	    	{
	    		EventInfo ei = new EventInfo(cur, startDate, endDate, columnNum);
	    		this.data.add(ei);
	    	}
	    	while(cur.moveToNext());
	    }
	    cur.close();
	}

	/**
	 * Linear search that returns the first entry with this id, or null if there is none.
	 */
	public EventInfo getInfoById(long eventId)
	{
		EventInfo ret = null;
		
		for (EventInfo ei : this.data) 
		{
			if(eventId == ei.eventId) 
			{
				ret = ei; 
				break;
			}
		}
		
		return ret;
	}

	/**
	 * Re-sorts by EventInfo's natural ordering, not by the calendarType comparator used in
	 * queryEventEx.
	 */
	public void addEvent(EventInfo ei)
	{
		ei.setDateArray(this.startDate, this.endDate);
		this.data.add(ei);
		Collections.sort(this.data);
	}
	
	/**
	 * The event is expected to be in data already; it is only recomputed against the stored range
	 * and re-sorted, never added.
	 */
	public void updateEvent(EventInfo ei)
	{
		ei.setDateArray(this.startDate, this.endDate);
		Collections.sort(this.data);
	}
	
	// 排除某些事件的某天的数据
	private void excludeEvents()
	{
		if(this.excludings.size() > 0) 
		{
			// Each cancelled event removes at most one entry: the first confirmed one whose
			// eventId equals its originalId and which isSameDate reports as the same date. For
			// example, a cancelled row with originalId 42 removes the confirmed instance 42 on
			// that day only.
			for (EventInfo ei1 : this.excludings) 
			{
				EventInfo found = null;
				
				for (EventInfo ei2 : this.data) 
				{
					if(Events.STATUS_CONFIRMED == ei2.status)
					{
						if(ei1.originalId == ei2.eventId) 
						{
							if(ei1.isSameDate(ei2)) 
							{
								found = ei2;
								break;
							}
						}
					}
				}
				
				if(found != null)
				{
					this.data.remove(found);
				}
			}
		}
	}
	
	/**
	 * Builds the selection through CalendarCenter from the original id, the cancelled status and
	 * DELETED 0. Returns null when nothing matches or when the query throws.
	 */
	public static ArrayList<EventInfo> getExceptionEvents(Context context, long originalId)
	{
		ArrayList<EventInfo> ret = null;
		
		try
		{
			ContentResolver cr = context.getContentResolver();  
		    Uri uri = Events.CONTENT_URI;

		    String cond = CalendarCenter.getInstance().getCondition(Events.ORIGINAL_ID, Events.STATUS, Events.DELETED);
		    String[] selectionArgs = CalendarCenter.getInstance().getSelectionArgs(originalId, Events.STATUS_CANCELED, 0);
		    
		    Cursor cur = cr.query(uri, null, cond, selectionArgs, null);  
	
		    if(cur.getCount() > 0) 
		    {
		    	ret = new ArrayList<EventInfo>();

		    	cur.moveToFirst();
		    	do
		    	{
		    		EventInfo ei = new EventInfo(cur);
		    		ret.add(ei);
		    	}
		    	while(cur.moveToNext());
		    }
		    cur.close();
	    }
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
}
