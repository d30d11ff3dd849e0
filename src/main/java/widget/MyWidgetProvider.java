/*
 * Builds the RemoteViews for a week-calendar home-screen widget and pushes them to the
 * AppWidgetManager. The update methods measure the cell size for the widget id, then init queries
 * the week's events, draws seven day cells and one month cell into bitmaps, and attaches click
 * intents. The previous, next and today buttons broadcast ACTION to CalendarWidgetProvider with
 * the widget id and a calendar, while each day cell opens MainActivity with that day's DateInfo.
 * The cell size and widget id fields are written by update before init and setupImageView read
 * them, so update(awm, widgetId, calendar) is the only entry point that draws.
 */
package widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import calendar.CalendarUtility;
import calendar.WeekCalendarView;

import com.telrivo.p103_2.R;

import event.DateInfo;
import event.EventDb;
import event.EventDrawer;
import event.EventInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import main.MainActivity;
import main.MyDimension;
import main.MyImageCacheCompact;

import titlebar.TitleBarButton;

public class MyWidgetProvider 
{
	public static final String K_WIDGET_ID="widget id";
	public static final String ACTION="com.action.MY_UPDATE";
	/**
	 * Each button puts its calendar under its own key, so the name of the extra identifies which
	 * button was pressed.
	 */
	public static final String K_PREVIOUS_WEEK="previous week";
	public static final String K_NEXT_WEEK="next week";
	public static final String K_TODAY="today";
	public static final String K_DAY_INFO="day info";
	private final String K_CALENDAR="widget calendar";
	
	
	private Context context;
	/**
	 * These paints are shared by every cell drawn in one update, and the cell code changes their
	 * size, alignment and colour, so each drawing step sets what it needs instead of relying on
	 * the values set here.
	 */
	private Paint todayFrameP,todayTextP,dayPaint,weekPaint;
	private Paint fillPaint;
	private Paint strokePaint;
	/**
	 * Set by update and read during init and setupImageView, so they describe the widget currently
	 * being updated.
	 */
	private int cellWidth,cellHeight,widgetId;
	
	public MyWidgetProvider(Context context)
	{
		this.context=context;
		
		dayPaint=new Paint();
		dayPaint.setAntiAlias(true);
		dayPaint.setTypeface(Typeface.create("Eras Bold ITC", Typeface.NORMAL));
		dayPaint.setTextAlign(Paint.Align.LEFT);
		
		weekPaint=new Paint();
		weekPaint.setAntiAlias(true);
		weekPaint.setTypeface(Typeface.create("Eras Bold ITC", Typeface.NORMAL));
		weekPaint.setTextAlign(Paint.Align.CENTER);
		
		fillPaint=new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		
		strokePaint=new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		
		todayFrameP=new Paint();
		todayFrameP.setAntiAlias(true);
		todayFrameP.setStyle(Paint.Style.STROKE);
		todayFrameP.setColor(Color.WHITE);
		todayFrameP.setStrokeWidth(context.getResources().getDimensionPixelSize(R.dimen.W_TODAY_FRAME_WIDTH));
		
		todayTextP=new Paint();
		todayTextP.setAntiAlias(true);
		todayTextP.setTypeface(Typeface.create("Eras Bold ITC", Typeface.NORMAL));
		todayTextP.setTextAlign(Paint.Align.LEFT);
	}
	
	public void update(AppWidgetManager awm,int widgetId)
	{
		update(awm,widgetId,getCalendar());
	}
	
	/**
	 * The order matters: static classes and the image cache are initialised before any bitmap is
	 * fetched, the cell size is measured before cells are drawn, and updateAppWidget runs only
	 * after every view has its bitmap and intent.
	 */
	public void update(AppWidgetManager awm,int widgetId,Calendar calendar)
	{
		MainActivity.initStaticClasses(context);
		MyImageCacheCompact.initialize(context);
		
		// Out parameter filled by AdjustCellSize, with width at index 0 and height at index 1.
		int[] size=new int[2];
		AdjustCellSize acs=new AdjustCellSize(context);
		acs.setSize(awm,widgetId,size);
		
		cellWidth=size[0];
		cellHeight=size[1];
		// Must be stored before init, because setupImageView builds its intent data from this
		// field.
		this.widgetId=widgetId;
		
		RemoteViews views=new RemoteViews(context.getPackageName(),R.layout.layout_widget);
		
		init(context,views,calendar,cellWidth,cellHeight);
		// The previous and next buttons both carry the calendar being shown, each under its own
		// key.
		initButton(context,views,R.id.btnLast,widgetId,K_PREVIOUS_WEEK,calendar,MyImageCacheCompact.getInstance(context).getLastBitmap());
		initButton(context,views,R.id.btnNext,widgetId,K_NEXT_WEEK,calendar,MyImageCacheCompact.getInstance(context).getNextBitmap());
		setThisWeekButton(views,widgetId);
		awm.updateAppWidget(widgetId,views);
	}
	
	private Calendar getCalendar()
	{
		return Calendar.getInstance();
	}
	
	/**
	 * The seven setupImageView calls read indexes 0 to 6 of both dates and widgetCells, so the
	 * week table must hold seven dates. When the table is null, nothing is drawn and the title is
	 * left as it was.
	 */
	private void init(Context context, RemoteViews views, Calendar calendar, float width, float height)
	{
		int k;
		Calendar cal;
		ArrayList<WidgetCell> widgetCells=new ArrayList<WidgetCell>();
		List<Calendar> dates=CalendarUtility.getWeekDateTable(calendar);
		if(dates!=null)
		{
			int blockNumX,blockNumY;
			
			// The same column count goes to both the event query and the EventDrawer, so the two
			// stay in step.
			int columnNum=4;
			EventDb eventDb=new EventDb(context);
			
			// The header text is 15% of the cell height; for example, a height of 200 gives a size
			// of 30 px.
			int textSize=(int) (0.15f*height);
			int blockDimension=MyDimension.getWidgetBlockSize();
			
			// Each block takes blockDimension plus a 4 px gap, so a 150 px wide cell with 20 px
			// blocks fits floor(150/24) = 6 blocks per row.
			blockNumX=(int) Math.floor(width/(blockDimension+4));
			
			int blockAreaHeight=WidgetDayCell.getBlockAreaHeight(height,textSize,dayPaint);
			blockNumY=(int) Math.floor((float)blockAreaHeight/(blockDimension+4));
			
			Log.d("aaa",String.format("MyWidgetProvider, width=%.2f, height=%.2f, blockDimension=%d, blockNumX=%d , blockNumY=%d",
					width,height,blockDimension,blockNumX,blockNumY));
	
			// This must run before ed.widgetDraw, which reads the query results from eventDb.data.
			getEvents(eventDb,dates,columnNum);
			
			EventDrawer ed=new EventDrawer(context,7,columnNum,2,blockNumX,blockNumY,blockDimension,4);
			
			if(dates.size()>0&&dates.size()<8)
			{
				for(k=0;k<dates.size();k++)
				{
					cal=dates.get(k);
					WidgetDayCell wdc=new WidgetDayCell(context,CalendarUtility.isSameDate(cal,Calendar.getInstance()),k,cellWidth,cellHeight,cal,textSize,dayPaint,weekPaint,strokePaint);
					widgetCells.add(wdc);
					
					// The event area starts below the header band of height textSize and fills the
					// rest of the cell.
					Rect rcDest=new Rect(0,textSize,wdc.cellWidth,wdc.cellHeight);
					ed.set(k,rcDest,wdc);
				}
				ed.widgetDraw(eventDb.data);
			}
			
			// The month cell becomes index 7 and is shown on cell8 without a click intent.
			MonthViewCell mvc=new MonthViewCell(context,cellWidth,cellHeight,calendar,dayPaint,weekPaint,fillPaint,strokePaint);
			widgetCells.add(mvc);
			
			setupImageView(context,views,R.id.cell1,widgetCells.get(0).cellImage, getDateInfo(eventDb,ed,0,dates.get(0)));
			setupImageView(context,views,R.id.cell2,widgetCells.get(1).cellImage, getDateInfo(eventDb,ed,1,dates.get(1)));
			setupImageView(context,views,R.id.cell3,widgetCells.get(2).cellImage, getDateInfo(eventDb,ed,2,dates.get(2)));
			setupImageView(context,views,R.id.cell4,widgetCells.get(3).cellImage, getDateInfo(eventDb,ed,3,dates.get(3)));
			setupImageView(context,views,R.id.cell5,widgetCells.get(4).cellImage, getDateInfo(eventDb,ed,4,dates.get(4)));
			setupImageView(context,views,R.id.cell6,widgetCells.get(5).cellImage, getDateInfo(eventDb,ed,5,dates.get(5)));
			setupImageView(context,views,R.id.cell7,widgetCells.get(6).cellImage, getDateInfo(eventDb,ed,6,dates.get(6)));
			views.setImageViewBitmap(R.id.cell8,widgetCells.get(7).cellImage);
			
			String str=WeekCalendarView.generateTitleText(dates);
			views.setTextViewText(R.id.title,str);
		}
	}
	
	/**
	 * Draws today's short month name and day of month into a square bitmap as tall as the title
	 * bar. The bitmap is erased to transparent first, so no earlier pixels show through.
	 */
	private void setThisWeekButton(RemoteViews views,int widgetId)
	{
		int size=context.getResources().getDimensionPixelSize(R.dimen.W_TITLE_HEIGHT);
		Bitmap bmp=MyImageCacheCompact.getInstance(context).getTodayBitmap(size,size);
		bmp.eraseColor(Color.TRANSPARENT);
		Canvas canvas=new Canvas(bmp);
		int radius=context.getResources().getDimensionPixelSize(R.dimen.W_TODAY_RADIUS);
		String s1,s2;
		// Uses the default locale, so for example "Mar" and "7".
		SimpleDateFormat sdf=new SimpleDateFormat("MMM");
		Calendar calNow=Calendar.getInstance();
		s1=sdf.format(calNow.getTime());
		s2=Integer.toString(calNow.get(Calendar.DAY_OF_MONTH));
		
		TitleBarButton.drawWidgetButton(canvas,s1,s2,radius,todayFrameP,todayTextP);
			
		initButton(context,views,R.id.btnThisWeek,widgetId,MyWidgetProvider.K_TODAY,calNow,bmp);
	}
	
	/**
	 * Clones the first and last dates, so the Calendars that the cells keep are not changed by the
	 * time adjustments below.
	 */
	private void getEvents(EventDb eventDb,List<Calendar> dates,int columnNum)
	{
		// The query range runs from midnight of the first date to 23:59:59 of the last date.
		Calendar cal1=(Calendar) dates.get(0).clone();
		cal1.set(Calendar.HOUR_OF_DAY,0);
		cal1.set(Calendar.MINUTE,0);
		cal1.set(Calendar.SECOND,0);
		Calendar cal2=(Calendar) dates.get(dates.size()-1).clone();
		cal2.set(Calendar.HOUR_OF_DAY,23);
		cal2.set(Calendar.MINUTE,59);
		cal2.set(Calendar.SECOND,59);
		
		eventDb.query(cal1,cal2,columnNum);
	}
	
	/**
	 * Collects the events the drawer placed on day index. eventInfos is created only when the
	 * drawer returns an id list, and ids that the database no longer resolves are dropped.
	 */
	private DateInfo getDateInfo(EventDb eventDb,EventDrawer ed,int index,Calendar calendar)
	{
		DateInfo di=new DateInfo(true);
		di.calendar=calendar;
		List<Long> idArray=ed.getIdArray(index);
		if(idArray!=null)
		{
			di.eventInfos=new ArrayList<EventInfo>();
			for(long id:idArray)
			{
				EventInfo ei=eventDb.getInfoById(id);
				if(ei!=null) di.eventInfos.add(ei);
			}
		}
		return di;
	}
	
	private void initButton(Context context,RemoteViews views,int btnId,int widgetId,String key,Calendar calendar,Bitmap bmp)
	{
		// This is an explicit broadcast to CalendarWidgetProvider; only the extra key and calendar
		// differ between the three buttons.
		Intent intent=new Intent(context,CalendarWidgetProvider.class);
		intent.setAction(ACTION);
		intent.putExtra(K_WIDGET_ID,widgetId);
		intent.putExtra(key,calendar);
		intent.setData(Uri.parse("widget:"+widgetId));
		
		// btnId doubles as the request code and the widget id is the data, which keeps each
		// widget's buttons' PendingIntents distinct; FLAG_UPDATE_CURRENT replaces the old calendar
		// extra on every update.
		PendingIntent pi=PendingIntent.getBroadcast(context,btnId,intent,PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(btnId,pi);
		views.setImageViewBitmap(btnId,bmp);
	}
	
	private void setupImageView(Context context,RemoteViews views,int viewId,Bitmap bmp,DateInfo di)
	{
		// NEW_TASK lets the activity start from a non-activity context, and SINGLE_TOP with
		// CLEAR_TOP brings an existing MainActivity to the front instead of stacking another copy.
		Intent intent=new Intent(context,MainActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_INFO);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(K_DAY_INFO,di);
		intent.setData(Uri.parse("widget:"+widgetId));
		
		// The view id is used as the request code, and the widget id as data, so each of the seven
		// day cells of each widget keeps its own DateInfo extra.
		PendingIntent pi=PendingIntent.getActivity(context,viewId,intent,PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(viewId,pi);
		views.setImageViewBitmap(viewId,bmp);
	}
}
