/*
 * Draws the central calendar on a SurfaceView and switches between week, month and year displays.
 * Each display is a CalendarViews set kept in calendarViews; viewPosition selects the shown one,
 * and flipIndex, passed to every draw and query, selects which face the views show. Touches go to
 * PanTask, whose callbacks pan horizontally within a set or vertically to another set. Flip and
 * title-bar buttons start FlipTask or a scroll to today. Each transition must be accepted by
 * switcherState.changeState and end in normalComplete, which calls complete. loadState fills
 * calendars, flipIndex and viewPosition that surfaceChanged then uses to build the views. Overlay
 * layouts open over the parent view and are tracked in activeLayout.
 */
package switcher;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import calendar.BaseCalendarView;
import calendar.DrawKit;

import event.AgendaLayout;
import event.DateInfo;
import event.EventInfo;
import event.EventLayout;
import event.EventListDialog;
import event.ZoomAnimation;
import event.ZoomableLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import main.Analytics;
import main.DialogManager;
import main.MyImageCache;
import main.ServiceHandler;

import rate.ReviewDialog;

import service.ReminderReceiver;

import titlebar.TitleBar;
import titlebar.TitleBarButton;

import weather.DegreeDrawer;
import weather.WeatherAlertDialog;
import weather.WeatherLayout;
import weather.WeatherManager;

import widget.CalendarWidgetProvider;
import widget.MyWidgetProvider;

/**
 *
 *
 * 管理螢幕中間的月曆,以及切換月曆
 */

public class MainViewSwitcher extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Bundle keys used by saved layout state; K_DATE_INFO and K_EVENT_INFO are also read from the
	 * restored Bundle and notification intents.
	 */
	public static final String K_DATE_INFO = "date info";
	public static final String K_EL_ALL_DAY = "event layout all day";
	public static final String K_EL_COLOR_DLG = "event layout color dialog";
	public static final String K_EL_COLOR_INDEX = "event layout color index";
	public static final String K_EL_DESCRIPTION = "event layout description";
	public static final String K_EL_DT_END = "event layout datetime end";
	public static final String K_EL_DT_START = "event layout datetime start";
	public static final String K_EL_ENABLE_REPEAT = "event layout enable repeat";
	public static final String K_EL_LOCATION = "event layout location";
	public static final String K_EL_TITLE = "event layout title";
	public static final String K_EVENT_INFO = "event info";
	public static final String K_WEATHER = "weather";

	/**
	 * Set at the end of each constructor call, so it holds the most recently built switcher.
	 */
	private static MainViewSwitcher instance;

	private Context context;
	private int width, height;

	private boolean needRedraw;
	private int viewPosition;// 用來指示current view index, 可以被3個view共同更新
	private SwitcherState switcherState;

	/**
	 * Incremented or decremented by one on each flip; views read it to decide which face they draw
	 * and whether they show weather or events.
	 */
	public long flipIndex;
	private final String K_FLIP_INDEX = "flipIndex";

	private final String K_WEEK_CALENDAR = "week calendar";
	private final String K_MONTH_CALENDAR = "month calendar";
	private final String K_YEAR_CALENDAR = "year calendar";
	private final String K_VIEW_POSITION = "view position";

	private final int ZOOM_DURATION = 500;

	private DateInfo dateInfo;
	private EventListDialog eventListDialog;
	private ReviewDialog reviewDialog;
	private WeatherAlertDialog weatherAlertDialog;

	private Bundle savedState;
	private ZoomableLayout activeLayout;
	private AgendaLayout agendaLayout;
	private WeatherLayout weatherLayout;
	private DegreeDrawer degreeDrawer;
	private EventLayout notificationEventLayout;

	private DrawKit drawKit;

	/** 用來管理移動事件以及動畫 */
	private PanTask panTask;

	/**
	 * Code reads index 0, 1 and 2 as the week, month and year sets, and, once it holds three,
	 * indexes the list by viewPosition; all access across threads goes through this list's own
	 * lock.
	 */
	private ArrayList<CalendarViews> calendarViews;
	/**
	 * Start dates for the three displays in the same index order, used by surfaceChanged when a
	 * saved viewPosition exists.
	 */
	private ArrayList<Calendar> calendars;

	/**
	 * Receives views built in the background; findSmallView decides whether to append, replace or
	 * drop them before the list is re-sorted by type so index matches type again.
	 */
	private CalendarViews.OnCompleteListener onCreateViewCompleteListener;

	private PanTask.OnCompleteListener panCompListener;

	private PanTask.OnTaskListener panTaskListener;

	// 捲動完要更新weather標題
	private PanTask.OnCompleteListener onWeatherCompleteListener;

	private View.OnClickListener flipRightListener, flipLeftListener, button1Listener,
			button2Listener;

	private TitleBar.BringToFrontListener postTitlebar;

	private DegreeDrawer.OnSwitchChangedListener onSwitchChangedListener;

	private TitleBar.BulletinBoardListener bulletinBoardListener;

	private ZoomableLayout.OnCloseListener onWeatherCloseListener, onCloseListener;

	// 給toushEvent的mask
	private View maskView;

	public MainViewSwitcher(Context context) {
		this(context, null);
	}

	public MainViewSwitcher(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MainViewSwitcher(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		onCreateViewCompleteListener = new CalendarViews.OnCompleteListener() {
			@Override
			public void onComplete(CalendarViews cv) {
				synchronized (calendarViews) {
					int foundIndex = findSmallView(cv);
					// -2 means a view of this type no smaller already exists, so the new one is
					// dropped; -1 appends; an index replaces the smaller view there.
					if (foundIndex >= -1) {
						if (foundIndex >= 0) {
							calendarViews.remove(foundIndex);
						}
						calendarViews.add(cv);
					}
					Collections.sort(calendarViews, new Comparator<CalendarViews>() {
						@Override
						public int compare(CalendarViews cv1, CalendarViews cv2) {
							return cv1.type - cv2.type;
						}
					});
				}
			}
		};

		// Runs when a pan animation ends. Same position means a horizontal move inside the current
		// set, so the set shifts its three views unless nothing moved; a different position means
		// a vertical move to another set.
		panCompListener = new PanTask.OnCompleteListener() {
			@Override
			public void onComplete(BaseCalendarView bcv, int direction, int position) {
				if (viewPosition == position) {// current view
					if (direction == PanTask.DIR_SCROLL_NONE) {
						normalComplete(bcv);
					} else {
						// Shifting rotates the set so the view that was panned in becomes its
						// middle view.
						getCurrentViews().shift(direction);
						normalComplete(bcv);
					}
				} else {
					viewPosition = position;
					if (bcv.isWeather(flipIndex)) {
						scrollUpDownToWeather(bcv, position);
					} else {
						normalComplete(bcv);
					}
				}
			}
		};

		// Bridges PanTask gestures to this view: clears the title at the start of a change,
		// highlights the touched cell, drills down on tap, and chooses the target view for a
		// scroll.
		panTaskListener = new PanTask.OnTaskListener() {

			@Override
			public void onPrepareChange() {
				switcherState.changeState(SwitcherState.PAN_UNKNOWN);
				TitleBar.getInstance().clear();
			}

			@Override
			public boolean onShowMask(int x, int y) {
				// The rect is in this view's coordinates, so getLeft and getTop move it into the
				// parent's coordinates where maskView lives.
				Rect rc = getCurrentView().getRectAtCoordinate(x, y);
				if (rc != null) {
					showMaskView(getLeft() + rc.left, getTop() + rc.top, rc.width(), rc.height(),
							true);
				}
				return true;
			}

			@Override
			public boolean onHideMask() {
				return false;
			}

			@Override
			public boolean onSingleTapUp(int x, int y) {
				showMaskView(0, 0, 0, 0, false);
				Object o = getCurrentView().getObjectAtCoordinate(x, y, flipIndex);
				if (o != null) {
					drillDown(x, y, o);
				}
				return true;
			}

			@Override
			public boolean onScroll(int direction, int dist) {
				// Left takes the next view of the current set, right the previous one, up the
				// middle view of the following set and down that of the preceding set; the
				// target's image and position go to PanTask.pan along with the current image.
				int position = -1;
				BaseCalendarView bcv = null;
				showMaskView(0, 0, 0, 0, false);

				switch (direction) {
				case PanTask.DIR_SCROLL_LEFT:
					bcv = getCurrentViews().getNextView();
					position = getCurrentViews().getPosition();
					break;
				case PanTask.DIR_SCROLL_RIGHT:
					bcv = getCurrentViews().getLastView();
					position = getCurrentViews().getPosition();
					break;
				case PanTask.DIR_SCROLL_UP:
					bcv = getTopViews().getMiddleView();
					position = getTopViews().getPosition();
					break;
				case PanTask.DIR_SCROLL_DOWN:
					bcv = getBottomViews().getMiddleView();
					position = getBottomViews().getPosition();
					break;
				}

				if (bcv != null) {
					panTask.pan(getHolder(), direction, dist, getCurrentView().getImage(flipIndex),
							bcv.getImage(flipIndex), bcv, position);
				}
				return false;
			}
		};

		onWeatherCompleteListener = new PanTask.OnCompleteListener() {
			@Override
			public void onComplete(BaseCalendarView targetView, int direction, int replaceFlag) {
				weatherComplete(targetView);
			}
		};

		flipRightListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseCalendarView bcv = getCurrentViews().getNextView();
				if (bcv != null) {
					switchHorizontal(true, bcv);
				}
			}
		};

		flipLeftListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseCalendarView bcv = getCurrentViews().getLastView();
				if (bcv != null) {
					switchHorizontal(false, bcv);
				}
			}
		};

		// Scrolls back to today only when the button is enabled and the state machine accepts a
		// horizontal pan; if already on today, switchToday calls panCompListener at once, which
		// releases the state.
		button1Listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (((TitleBarButton) v).enabled
						&& switcherState.changeState(SwitcherState.PAN_HORIZONTAL)) {
					switchToday(flipIndex, panCompListener);
				}
			}
		};

		button2Listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		};

		postTitlebar = new TitleBar.BringToFrontListener() {
			@Override
			public void onBringToFront() {
				if (activeLayout != null) {
					activeLayout.bringToFront();
				}
			}
		};

		onSwitchChangedListener = new DegreeDrawer.OnSwitchChangedListener() {
			@Override
			public void onSwitchChanged() {
				updateDegreeChanged();
			}
		};

		// Refuses to open the bulletin board while any overlay layout is active.
		bulletinBoardListener = new TitleBar.BulletinBoardListener() {
			@Override
			public boolean onPrepareOpen() {
				return activeLayout == null;
			}
		};

		// After the weather layout closes with an update, weather views are redrawn and the second
		// bar button icon is refreshed to the current temperature unit.
		onWeatherCloseListener = new ZoomableLayout.OnCloseListener() {
			@Override
			public void onClose(int action) {
				close();
				if (ACTION_UPDATE == action) {
					updateDegreeChanged();
					if (getCurrentViews().isWeather(flipIndex)) {
						TitleBarButton btn = TitleBar.getInstance().getBarButton2();
						btn.setIndex(degreeDrawer.getTemperatureUnit(),
								degreeDrawer.onDrawListener);
					}
				}
			}
		};

		// ACTION_UPDATE reloads saved state from default preferences and rebuilds every view
		// through surfaceChanged, then tells widgets to refresh; ACTION_TO_WEEK renews the week
		// set at the selected day and scrolls down to it.
		onCloseListener = new ZoomableLayout.OnCloseListener() {
			@Override
			public void onClose(int action) {
				close();
				switch (action) {
				case ACTION_UPDATE:
					loadState(PreferenceManager.getDefaultSharedPreferences(context), null);
					surfaceChanged(getHolder(), 0, width, height);
					broadcastUpdate();
					break;
				case ACTION_TO_WEEK:
					if (switcherState.changeState(SwitcherState.PAN_VERTICAL)) {
						BaseCalendarView bcv = calendarViews.get(0).renew(dateInfo.calendar, null);
						// The outgoing frame is copied to a separate bitmap before the scroll, so
						// the animation has its own source image.
						Bitmap tmpImage = getCurrentView().getImage(flipIndex).copy(
								Bitmap.Config.RGB_565, false);
						panTask.scrollDown(getHolder(), tmpImage, bcv.getImage(flipIndex), bcv, CalendarViews.WEEK);
					}
					break;
				}
			}
		};

		getHolder().addCallback(this);
		flipIndex = 0;
		// -1 means no saved position; surfaceChanged treats it as a first run and starts on the
		// year view.
		viewPosition = -1;
		drawKit = new DrawKit(context);
		initCalendars();
		instance = this;
	}

	public static MainViewSwitcher getInstance() {
		return instance;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Set by refreshDraw when the canvas could not be locked; the pending frame is drawn once
		// the surface exists.
		if (needRedraw) {
			needRedraw = false;
			refreshDraw();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
		Analytics.sendEvent(context, getClass().getSimpleName(), "surfaceChanged");
		this.width = width;
		this.height = height;
		switcherState = new SwitcherState();
		if (!isInEditMode()) {
			initMaskView();
			if (panTask == null) {
				panTask = new PanTask(context, panTaskListener, panCompListener);
			}
			panTask.setSize(this.width, this.height);

			if (calendarViews == null) {
				calendarViews = new ArrayList<CalendarViews>();
			}
			calendarViews.clear();

			final int w = width;
			final int h = height;
			final ViewGroup pv = getParentView();
			InProgress.show(context, pv);
			showReviewDialog();
			// First run: the year set is drawn alone, then month and week are both inserted at
			// index 0, leaving the order week, month, year.
			if (-1 == viewPosition) {
				viewPosition = CalendarViews.YEAR;
				calendarViews.add(CalendarViews.newCalendarView(context, CalendarViews.YEAR,
						Calendar.getInstance(), width, height, null));
				refreshDraw(holder);
				setTitleBarText();

				new Thread(new Runnable() {
					@Override
					public void run() {
						CalendarViews month = CalendarViews.newCalendarView(context, CalendarViews.MONTH,
								Calendar.getInstance(), w, h, null);
						CalendarViews week = CalendarViews.newCalendarView(context, CalendarViews.WEEK,
								Calendar.getInstance(), w, h, null);
						// Both go in under the list's lock, so a reader sees the year view alone or
						// all three.
						synchronized (calendarViews) {
							calendarViews.add(0, month);
							calendarViews.add(0, week);
						}
						InProgress.hide(pv);
					}
				}).start();
			} else {
				// This set is added directly and also passed the listener; a later report of it is
				// dropped by findSmallView because its size is not larger.
				calendarViews.add(CalendarViews.newCalendarView(context, viewPosition,
						calendars.get(viewPosition), width, height, onCreateViewCompleteListener));
				refreshDraw(holder);
				setTitleBarText();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The other two types follow viewPosition cyclically; from position 1 they
						// are (1+1)%3 = 2 and (1+2)%3 = 0. Their views reach the list only through
						// the listener.
						int type = (viewPosition + 1) % 3;
						CalendarViews.newCalendarView(context, type, calendars.get(type), w, h,
								onCreateViewCompleteListener);
						type = (viewPosition + 2) % 3;
						CalendarViews.newCalendarView(context, type, calendars.get(type), w, h,
								onCreateViewCompleteListener);
						InProgress.hide(pv);
					}
				}).start();
				// Reopens whichever overlay was recorded in the saved Bundle; close() resets that
				// record to DIALOG_NONE so a closed overlay is not reopened.
				if (savedState != null) {
					switch (savedState.getInt(ZoomableLayout.DIALOG_INDEX)) {
					case ZoomableLayout.DIALOG_EVENT:
						dateInfo = savedState.getParcelable(K_DATE_INFO);
						showEventDialog(dateInfo, false);
						eventListDialog.loadState(savedState);
						break;
					case ZoomableLayout.DIALOG_WEATHER:
						showWeather();
						break;
					case ZoomableLayout.DIALOG_AGENDA:
						showAgenda();
						agendaLayout.loadState(savedState);
						break;
					}
				}
			}
		}
		ServiceHandler.setUpdateView(this);
	}

	/**
	 * Scans for the first view of the same type. Returns its index if the new view is wider or
	 * taller, -2 if it is not larger, and -1 if no view of that type exists.
	 */
	private int findSmallView(CalendarViews cv) {
		int foundIndex = -1;
		CalendarViews cvOld;
		for (int i = 0; i < calendarViews.size(); i++) {
			cvOld = calendarViews.get(i);
			if (cv.type == cvOld.type) {
				if (cv.width > cvOld.width || cv.height > cvOld.height) {
					foundIndex = i;
				} else {
					foundIndex = -2;
				}
				break;
			}
		}
		return foundIndex;
	}

	/**
	 * Three independent Calendar copies, one per display, all starting at the current time.
	 */
	private void initCalendars() {
		calendars = new ArrayList<Calendar>();
		calendars.add((Calendar) Calendar.getInstance().clone());
		calendars.add((Calendar) Calendar.getInstance().clone());
		calendars.add((Calendar) Calendar.getInstance().clone());
	}

	/**
	 * Only a month weather display is first brought back to today with a horizontal scroll;
	 * compareTime result 1 scrolls left, any other nonzero result scrolls right, and
	 * weatherComplete runs when it ends.
	 */
	private void scrollUpDownToWeather(BaseCalendarView bcv, int position) {
		if (bcv.isMonthWeather(flipIndex)) {
			int comp = getCurrentViews().compareTime(Calendar.getInstance());
			if (comp != 0) {
				int mode = (comp == 1) ? PanTask.DIR_SCROLL_LEFT : PanTask.DIR_SCROLL_RIGHT;
				TitleBar.getInstance().clear();

				final Bitmap tmpImage = bcv.getImage(flipIndex).copy(Bitmap.Config.RGB_565, false);
				BaseCalendarView toBcv = getCurrentViews().renew(Calendar.getInstance(), null);

				panTask.scrollHorizontal(getHolder(), tmpImage, toBcv.getImage(flipIndex), toBcv,
						position, mode, onWeatherCompleteListener);
			} else {
				weatherComplete(bcv);
			}
		} else {
			weatherComplete(bcv);
		}
	}

	/**
	 * The next set cyclically; with three sets and viewPosition 2, (2+1)%3 = 0.
	 */
	private CalendarViews getTopViews() {
		synchronized (calendarViews) {
			int p = (viewPosition + 1) % calendarViews.size();
			return calendarViews.get(p);
		}
	}

	/**
	 * The previous set cyclically; adding size before the modulo keeps the index non-negative, so
	 * viewPosition 0 gives (0+3-1)%3 = 2.
	 */
	private CalendarViews getBottomViews() {
		synchronized (calendarViews) {
			int p = (viewPosition + calendarViews.size() - 1) % calendarViews.size();
			return calendarViews.get(p);
		}
	}

	private CalendarViews getCurrentViews() {
		CalendarViews cvs;
		synchronized (calendarViews) {
			// Until all three views exist, the shown one is the view of type viewPosition, or the
			// single view built so far at index 0.
			if (3 == calendarViews.size()) {
				cvs = calendarViews.get(viewPosition);
			} else {
				cvs = calendarViews.get(0);
				for (CalendarViews cv : calendarViews) {
					if (cv.type == viewPosition) cvs = cv;
				}
			}
		}
		return cvs;
	}

	/**
	 * The middle view of the current set is the one on screen.
	 */
	private BaseCalendarView getCurrentView() {
		BaseCalendarView ret = null;
		CalendarViews cvs = getCurrentViews();
		if (cvs != null) {
			ret = cvs.getMiddleView();
		}
		return ret;
	}

	/**
	 * Acts only if the shown view can flip and no other transition holds the state; left=true adds
	 * one to flipIndex, otherwise subtracts one, and the old value is kept so FlipTask can animate
	 * between the two faces.
	 */
	private void switchHorizontal(boolean left, BaseCalendarView targetView) {
		BaseCalendarView bcv = getCurrentView();
		if (bcv.isFlippable() && switcherState.changeState(SwitcherState.FLIPPING)) {
			TitleBar.getInstance().clear();
			long fromIndex = flipIndex;
			flipIndex = flipIndex + (left ? 1 : -1);
			flip(bcv, fromIndex);
		}
	}

	/**
	 * FlipTask runs on its own thread; when it ends, a month weather face is scrolled to today,
	 * another weather face finishes through weatherComplete, and any other face through
	 * normalComplete.
	 */
	private void flip(final BaseCalendarView bcv, long fromIndex) {
		new Thread(new FlipTask(bcv, getHolder(), drawKit, fromIndex, flipIndex,
				new FlipTask.FlipListener() {
					@Override
					public void onComplete() {
						if (bcv.isWeather(flipIndex)) {
							if (bcv.isMonthWeather(flipIndex)) {
								switchToday(flipIndex, onWeatherCompleteListener);
							} else {
								weatherComplete(bcv);
							}
						} else {
							normalComplete(bcv);
						}
					}
				})).start();
	}

	// 在一般動作做完後來恢復一般狀態
	private void normalComplete(BaseCalendarView bcv) {
		// On a week weather face horizontal panning is turned off while other gestures stay on;
		// complete() releases the state taken by changeState.
		if (bcv.isWeekWeather(flipIndex)) {
			panTask.disablePanHorizontal();
		} else {
			panTask.enableAll();
		}
		setTitleBarText(bcv);
		switcherState.complete();
	}

	// 捲動Weather之後
	private void weatherComplete(BaseCalendarView targetView) {
		normalComplete(targetView);
		// Weather that came during the transition was drawn over by its last frame.
		targetView.update(flipIndex);
		refreshDraw(getHolder());

		// Alert dialogs are opened only for a missing location provider or no network connection.
		switch (targetView.getWeatherStatus()) {
		case WeatherManager.STATUS_NO_PROVIDER:
			showWeatherAlertDialog(true, WeatherAlertDialog.TYPE_NO_LOCATION_SERVICE);
			break;
		case WeatherManager.STATUS_NO_CONNECTION:
			showWeatherAlertDialog(true, WeatherAlertDialog.TYPE_NO_INTERNET_CONNECTION);
			break;
		}
	}

	// 點選後: 週/月開啟對應的layout, 年捲動到所選的月
	private void drillDown(int x, int y, Object obj) {
		BaseCalendarView bcv;
		switch (viewPosition) {
		case CalendarViews.WEEK:
		case CalendarViews.MONTH:
			// Week and month taps open an overlay only if the view allows it; the current days are
			// saved first.
			if (getCurrentView().isDrillable(flipIndex)) {
				saveState(PreferenceManager.getDefaultSharedPreferences(context).edit(), null);
				if (getCurrentViews().isWeather(flipIndex)) {
					showWeather();
				} else {
					showEventDialog((DateInfo) obj, true);
				}
			}
			break;
		case CalendarViews.YEAR:
			if (switcherState.changeState(SwitcherState.PAN_VERTICAL)) {
				// The day is set to 1 before the month, so a lenient Calendar cannot roll over:
				// from the 31st, setting February would otherwise land in March.
				Calendar cal = calendarViews.get(2).cloneCalendar();
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.MONTH, (Integer) obj);
				final Bitmap tmpImage = getCurrentView().getImage(flipIndex).copy(
						Bitmap.Config.RGB_565, false);
				bcv = calendarViews.get(1).renew(cal, null);
				panTask.scrollDown(getHolder(), tmpImage, bcv.getImage(flipIndex), bcv,
						CalendarViews.MONTH);
			}
			break;
		}
	}

	/**
	 * Returns true when a scroll to today was started. compareTime result 1 scrolls left, any
	 * other nonzero value right. When already on today the listener is called at once with
	 * DIR_SCROLL_NONE so the caller's completion logic still runs.
	 */
	private boolean switchToday(long fi, PanTask.OnCompleteListener l) {
		boolean ret = false;
		int comp = getCurrentViews().compareTime(Calendar.getInstance());
		if (comp != 0) {
			ret = true;
			int mode = (comp == 1) ? PanTask.DIR_SCROLL_LEFT : PanTask.DIR_SCROLL_RIGHT;
			TitleBar.getInstance().clear();

			// The source frame uses the passed face fi, while the renewed target is drawn with the
			// current flipIndex.
			final Bitmap tmpImage = getCurrentView().getImage(fi).copy(Bitmap.Config.RGB_565, false);
			BaseCalendarView bcv = getCurrentViews().renew(Calendar.getInstance(), null);

			panTask.scrollHorizontal(getHolder(), tmpImage, bcv.getImage(flipIndex), bcv,
					getCurrentViews().getPosition(), mode, l);
		} else {
			if (l != null) {
				l.onComplete(getCurrentView(), PanTask.DIR_SCROLL_NONE, getCurrentViews().getPosition());
			}
		}
		return ret;
	}

	/**
	 * The second bar button depends on the face: a weather face gets the temperature unit switch
	 * (DegreeDrawer built once), an event face opens the agenda, any other face hides the button.
	 */
	private void showBarButton2() {
		TitleBarButton btn = TitleBar.getInstance().getBarButton2();
		if (getCurrentViews().isWeather(flipIndex)) {
			if (degreeDrawer == null) {
				degreeDrawer = new DegreeDrawer(context, onSwitchChangedListener);
			}
			btn.setOnClickListener(degreeDrawer.onClickListener);
			btn.setIndex(degreeDrawer.getTemperatureUnit(), degreeDrawer.onDrawListener);
			btn.setVisibility(VISIBLE);
		} else if (getCurrentViews().isEvent(flipIndex)) {
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showAgenda();
				}
			});
			btn.setIndex(0, AgendaLayout.onDrawListener);
			btn.setVisibility(VISIBLE);
		} else {
			btn.setVisibility(View.GONE);
		}
	}

	/**
	 * Redraws the middle view of every weather set after a unit change, then repaints the screen.
	 */
	private void updateDegreeChanged() {
		for (CalendarViews cvs : calendarViews) {
			if (cvs.isWeather(flipIndex)) {
				cvs.getMiddleView().update(flipIndex);
			}
		}
		refreshDraw();
	}

	private void setTitleBarText() {
		setTitleBarText(getCurrentView());
	}

	/**
	 * Listeners are set again on each call. The title and buttons change only when the view
	 * returns title text. The today button shows the month abbreviation and day for week, year and
	 * month for month, year alone for year, and is enabled when the shown period is not the
	 * current one; flip buttons are enabled only for week and month.
	 */
	private void setTitleBarText(BaseCalendarView bcv) {
		TitleBar tb = TitleBar.getInstance();
		String s, t;
		boolean enableFlip;
		tb.addBulletinBoardListener(bulletinBoardListener);
		tb.getRightButton().setOnClickListener(flipRightListener);
		tb.getLeftButton().setOnClickListener(flipLeftListener);
		tb.getBarButton1().setOnClickListener(button1Listener);
		showBarButton2();
		String[] ss = bcv.getTitleText(flipIndex);
		if (ss != null) {
			enableFlip = false;
			Calendar calNow = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("MMM");
			tb.setTitle(ss, 0, postTitlebar);
			switch (viewPosition) {
			case CalendarViews.WEEK:
				s = sdf.format(calNow.getTime());
				t = Integer.toString(calNow.get(Calendar.DAY_OF_MONTH));
				tb.getBarButton1().setText(s, t, !getCurrentViews().isThisWeek());
				enableFlip = true;
				break;
			case CalendarViews.MONTH:
				s = String.format("%d", calNow.get(Calendar.YEAR));
				t = sdf.format(calNow.getTime());
				tb.getBarButton1().setText(s, t, !getCurrentViews().isThisMonth());
				enableFlip = true;
				break;
			case CalendarViews.YEAR:
				s = Integer.toString(calNow.get(Calendar.YEAR));
				tb.getBarButton1().setText(s, !getCurrentViews().isThisYear());
				break;
			}
			tb.getLeftButton().setImage(MyImageCache.getInstance().getFlipLeftDrawable(),
					enableFlip);
			tb.getRightButton().setImage(MyImageCache.getInstance().getFlipRightDrawable(),
					enableFlip);
		}
	}

	/**
	 * Writes each set's date to the editor; the exception is caught so a list with fewer than
	 * three sets, such as while views are still loading, does not stop the save. Returns the same
	 * editor for chaining.
	 */
	private SharedPreferences.Editor saveCurrentDay(SharedPreferences.Editor ed) {
		if (calendarViews != null) {
			try {
				calendarViews.get(0).saveState(ed, K_WEEK_CALENDAR);
				calendarViews.get(1).saveState(ed, K_MONTH_CALENDAR);
				calendarViews.get(2).saveState(ed, K_YEAR_CALENDAR);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ed;
	}

	/**
	 * 
	 * @param ed
	 * @param state
	 *            not Null時另外儲存activeLayout
	 */
	public void saveState(SharedPreferences.Editor ed, Bundle state) {
		// commit writes synchronously, so the stored position is on disk before the method
		// returns.
		saveCurrentDay(ed).putLong(K_FLIP_INDEX, flipIndex).putInt(K_VIEW_POSITION, viewPosition)
				.commit();
		// Layout state goes to the Bundle only when a layout is active and still attached to a
		// parent.
		if (state != null) {
			if (activeLayout != null) {
				if (activeLayout.getParent() != null) {
					activeLayout.saveState(state);
				}
			}
		}
	}

	/**
	 * Does not draw; surfaceChanged reads these values later. A missing position yields -1, which
	 * selects the first-run path there.
	 */
	public void loadState(SharedPreferences sp, Bundle state) {
		savedState = state;
		flipIndex = sp.getLong(K_FLIP_INDEX, 0);
		viewPosition = sp.getInt(K_VIEW_POSITION, -1);

		if (calendars == null) {
			calendars = new ArrayList<Calendar>();
		}
		calendars.clear();
		// Loaded in week, month, year order to match the calendars index convention.
		calendars.add(CalendarViews.loadState(sp, K_WEEK_CALENDAR));
		calendars.add(CalendarViews.loadState(sp, K_MONTH_CALENDAR));
		calendars.add(CalendarViews.loadState(sp, K_YEAR_CALENDAR));
	}

	public void fromNotification(Intent intent) {
		if (intent != null) {
			EventInfo ei = intent.getParcelableExtra(K_EVENT_INFO);
			if (ei != null) {
				Calendar cal = (Calendar) intent.getSerializableExtra(ReminderReceiver.K_EVENT_CALENDAR);
				showNotificationEventLayout(cal, ei);
			}
		}
	}

	/**
	 * Any open overlay is closed at once and dialogs dismissed before the widget's day is shown.
	 * Flip index 0 and the month position are written to the activity's private preferences.
	 */
	public void fromWidget(Intent intent) {
		if (activeLayout != null) {
			activeLayout.instantClose();
			DialogManager.dismissAll();
		}
		dateInfo = intent.getParcelableExtra(MyWidgetProvider.K_DAY_INFO);
		showEventDialog(dateInfo, false);
		((Activity) context).getPreferences(Context.MODE_PRIVATE).edit().putLong(K_FLIP_INDEX, 0)
				.putInt(K_VIEW_POSITION, CalendarViews.MONTH).commit();
	}

	public void refreshDraw() {
		setTitleBarText();
		refreshDraw(getHolder());
	}

	/**
	 * lockCanvas returns null while the surface does not exist; the frame is then deferred until
	 * surfaceCreated.
	 */
	private void refreshDraw(SurfaceHolder holder) {
		Canvas canvas = holder.lockCanvas();
		if (canvas == null) {
			needRedraw = true;
		} else {
			BaseCalendarView bcv = getCurrentView();
			bcv.draw(canvas, flipIndex);
			holder.unlockCanvasAndPost(canvas);
		}
	}

	/**
	 * Each show method creates a layout only when none is attached to a parent, but always makes
	 * it the active layout.
	 */
	private void showWeather() {
		if (weatherLayout == null || !weatherLayout.hasParent()) {
			weatherLayout = new WeatherLayout(context, getParentView(), onWeatherCloseListener);
			weatherLayout.show(new ZoomAnimation(maskView, ZOOM_DURATION));
		}
		activeLayout = weatherLayout;
	}

	private void showAgenda() {
		if (agendaLayout == null || !agendaLayout.hasParent()) {
			// Current days are committed before the agenda opens, and the agenda covers the period
			// of the shown view.
			saveCurrentDay(PreferenceManager.getDefaultSharedPreferences(context).edit()).commit();
			Calendar[] dates = getCurrentView().getPeriod();
			agendaLayout = new AgendaLayout(context, getCurrentView().data, dates[0], dates[1],
					getParentView(), onCloseListener);
			centerMaskView();
			agendaLayout.show(new ZoomAnimation(maskView, ZOOM_DURATION));
		}
		activeLayout = agendaLayout;
	}

	private void showEventDialog(DateInfo dateInfo, boolean zoom) {
		if (eventListDialog == null || !eventListDialog.hasParent()) {
			this.dateInfo = dateInfo;
			eventListDialog = new EventListDialog(context, getParentView(), dateInfo, onCloseListener);
			if (zoom) {
				eventListDialog.show(new ZoomAnimation(maskView, ZOOM_DURATION));
			} else {
				eventListDialog.show();
			}
		}
		activeLayout = eventListDialog;
	}

	private void showReviewDialog() {
		if (ReviewDialog.isTimeToShow(context)) {
			if (reviewDialog == null || !reviewDialog.hasParent()) {
				reviewDialog = new ReviewDialog(context, getParentView(), null);
				centerMaskView();
				reviewDialog.show(new ZoomAnimation(maskView, ZOOM_DURATION));
			}
			activeLayout = reviewDialog;
		}
	}

	/**
	 * Does nothing when the caller reports it is not on the UI thread.
	 */
	public void showWeatherAlertDialog(boolean isInUIThread, int type) {
		if (isInUIThread) {
			if (weatherAlertDialog == null || !weatherAlertDialog.hasParent()) {
				weatherAlertDialog = new WeatherAlertDialog(context, getParentView(), type);
				centerMaskView();
				weatherAlertDialog.show(new ZoomAnimation(maskView, ZOOM_DURATION));
			}
			activeLayout = weatherAlertDialog;
		}
	}

	/**
	 * Places a mask one tenth of the view's size at its center as the zoom start; for 1080 by 1920
	 * the mask is 108 by 192 at left 486, top 864.
	 */
	private void centerMaskView() {
		int w = width / 10;
		int h = height / 10;

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) maskView.getLayoutParams();
		lp.width = w;
		lp.height = h;
		lp.leftMargin = (width - w) / 2;
		lp.topMargin = (height - h) / 2;
		maskView.setLayoutParams(lp);
	}

	private void showNotificationEventLayout(Calendar cal, EventInfo ei) {
		notificationEventLayout = new EventLayout(context, cal, ei, getParentView(), onCloseListener);
		notificationEventLayout.show();
		activeLayout = notificationEventLayout;
	}

	/**
	 * Clears the active layout and records that no overlay should be restored from the saved
	 * Bundle.
	 */
	private void close() {
		activeLayout = null;
		if (savedState != null) {
			savedState.putInt(ZoomableLayout.DIALOG_INDEX, ZoomableLayout.DIALOG_NONE);
		}
	}

	/**
	 * One broadcast is sent per widget id, each carrying the current time as today.
	 */
	private void broadcastUpdate() {
		ComponentName cn = new ComponentName(context, CalendarWidgetProvider.class);
		int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(cn);
		// Each widget id is sent, along with today's Calendar.
		if (ids != null && ids.length > 0) {
			for (int id : ids) {
				Intent intent = new Intent();
				intent.setAction(MyWidgetProvider.ACTION);
				intent.putExtra(MyWidgetProvider.K_TODAY, Calendar.getInstance());
				intent.putExtra(MyWidgetProvider.K_WIDGET_ID, id);
				context.sendBroadcast(intent);
			}
		}
	}

	/**
	 * Returns the layout's close result; when that is false, the layout is forgotten here as well.
	 */
	public boolean closeActiveLayout() {
		boolean ret = false;
		if (activeLayout != null) {
			ret = activeLayout.close(ZoomableLayout.OnCloseListener.ACTION_NONE);
			if (!ret) {
				activeLayout = null;
			}
		}
		return ret;
	}

	/**
	 * 往panTask連結
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// Touches reach PanTask only when no weather layout is attached and no transition is
		// running; all events are consumed either way.
		if ((weatherLayout == null || !weatherLayout.hasParent()) && !switcherState.isBusy()) {
			panTask.onTouchEvent(getHolder(), e);
		}
		return true;
	}

	/**
	 * Built once and added to the parent as a translucent black overlay, initially invisible.
	 */
	private void initMaskView() {
		if (maskView == null) {
			maskView = new View(context);
			maskView.setBackgroundColor(0x3f000000);
			maskView.setVisibility(View.INVISIBLE);
			getParentView().addView(maskView);
		}
	}

	/**
	 * Hiding leaves the last position and size in place; only showing moves the mask.
	 */
	private void showMaskView(int x, int y, int w, int h, boolean show) {
		if (show) {
			ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(w, h);
			mlp.leftMargin = x;
			mlp.topMargin = y;
			maskView.setLayoutParams(new RelativeLayout.LayoutParams(mlp));
		}
		maskView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	private ViewGroup getParentView() {
		return (ViewGroup) getParent();
	}

	/**
	 * Releases every view set; calendarViews must have been created by surfaceChanged before this
	 * is called.
	 */
	public void onDestroy() {
		for (CalendarViews cv : calendarViews) {
			cv.destroy();
		}
	}
}
