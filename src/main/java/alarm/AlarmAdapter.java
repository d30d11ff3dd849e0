/*
 * Backs a grid of reminder buttons for one calendar event and turns the edits into
 * CalendarContract reminder operations. Entries are never removed from alarmInfos; they carry an
 * action flag instead. getCount, getInfo and getView skip ACTION_DELETE entries, while the
 * transaction builders read every entry's flag. A click on a button opens one reused AlarmDialog,
 * whose result listener sets minutes and action and then re-sorts and redraws the grid. saveState
 * and loadState carry the list and any open dialog across a Bundle.
 */
package alarm;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.CalendarContract.Reminders;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.telrivo.p103_2.R;

import event.MyButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import main.MyDimension;

public class AlarmAdapter extends BaseAdapter {

	/**
	 * Bundle keys shared by saveState and loadState, so both sides must use the same strings.
	 */
	private final String 
		K_ALARM_INFO_LIST = "alarm info list",
		K_ALARM_INFO = "alarm info",
		K_ALARM_DIALOG = "alarm dialog";

	/**
	 * Cap on visible entries, checked in addNew.
	 */
	private final int MAX_ENTRIES = 16;
	/**
	 * Preset index used for the default entry that starts a timed list.
	 */
	private final int DEF_ALARM_OPTION = 3;

	private AlarmDialog alarmDialog;
	/**
	 * Entries marked ACTION_DELETE stay here until a transaction is built, so size() can exceed
	 * getCount().
	 */
	public List<AlarmInfo> alarmInfos;
	private AlarmInfo defAlarmInfo;
	private GridView gridView;
	private Context context;
	private boolean isAllday;
	private OnAlarmUpdateListener listener;
	/**
	 * oldCount is the last value getCount reported, so the listener fires only when the count
	 * changes.
	 */
	private int oldCount, height, maxColumn, textSize;

	public static final int MAX_ALARM = 5;
	
	public AlarmAdapter(Context context, GridView gridView, List<AlarmInfo> ais, boolean isAllday, OnAlarmUpdateListener l) {
		this.context = context;
		this.gridView = gridView;
		this.isAllday = isAllday;
		listener = l;
		// A null list is replaced by an empty one so later loops never see null.
		alarmInfos = null == ais ? new ArrayList<AlarmInfo>() : ais;
		defAlarmInfo = new AlarmInfo(context, DEF_ALARM_OPTION, Reminders.METHOD_ALERT);
		height = MyDimension.get(R.dimen.EL_ALARM_HEIGHT);
		maxColumn = context.getResources().getInteger(R.integer.alarm_max_column);
		textSize = MyDimension.get(R.dimen.EL_ALARM_TEXT_SIZE);
	}

	public interface OnAlarmUpdateListener {
		public void onUpdateCount(int count);
		public boolean onShowDialog();
	}
	
	/**
	 * Counts only entries not marked deleted; a list of three with one deleted gives 2. The
	 * adapter framework calls this often, so the listener is told only when the value differs from
	 * the previous call.
	 */
	public int getCount() {
		int count = 0;
		for (AlarmInfo ai : alarmInfos) {
			if (AlarmInfo.ACTION_DELETE != ai.action) {
				// increase count if it is not deleted
				count++;
			}
		}
		if (oldCount != count && null != listener) {
			listener.onUpdateCount(count);
		}
		oldCount = count;
		return count;
	}
	
	public long getItemId(int pos) {
		return 0;
	}
	
	public Object getItem(int pos) {
		return null;
	}
	
	private final View.OnClickListener onAlarm = new View.OnClickListener() {
		public void onClick(View v) {
			showAlarmDialog((AlarmInfo)v.getTag(), null);
		}
	};
	public View getView(int pos, View convertView, ViewGroup parent) {
		MyButton alarmView;
		// The position counts visible entries only; getInfo maps it past deleted ones.
		AlarmInfo ai = getInfo(pos);
		String ss[];
		int ts, imgSize = MyDimension.get(R.dimen.EL_ALARM_IMAGE_SIZE); 
		if (null == convertView) {
			alarmView = MyButton.newListAlarmButton(context, ViewGroup.LayoutParams.MATCH_PARENT, height, imgSize);
		} else {
			alarmView = (MyButton)convertView;
		}
		
		if (isAllday) {
			// All-day lines use 80 percent of the base size, so a base of 30 gives 24.
			ts = (int)(textSize * 0.8f);
			ss = ai.toStringArray();
		} else {
			ss = new AlarmPickerView.AlarmTime(ai.minutes).toStringArray(context);
			if (ss.length < 3) {
				ts = textSize; 
			} else {
				// A timed label of three or more lines shrinks to two thirds, so a base of 30
				// gives 20.
				ts = textSize * 2 / 3;
			}
		}
		if (ss.length > 1) {
			alarmView.setText(ts, Color.BLUE, -16, 6, ss);
		} else {
			alarmView.setText(ts, Color.BLUE, ss[0]);
		}
		
		// The tag carries the entry so the shared onAlarm listener knows which one was clicked;
		// recycled buttons are retagged on every call.
		alarmView.setTag(ai);
		alarmView.setOnClickListener(onAlarm);

		return alarmView;
	}
	
	/**
	 * Switching kind marks every entry deleted, so the grid empties and the next addNew starts a
	 * fresh list of the new kind. Entries that had ids become deletes in getUpdateTransaction.
	 */
	public void setAllday(boolean isAllday) {
		this.isAllday = isAllday;
		this.clearData();
		this.invalidateViews();
	}
	
	private void clearData() {
		
		for (AlarmInfo ai : this.alarmInfos) {
			ai.action = AlarmInfo.ACTION_DELETE;
		}
	}
	
	/**
	 * Skips deleted entries: with [A, B deleted, C], pos 1 returns C. Returns null when pos is
	 * past the last visible entry.
	 */
	private AlarmInfo getInfo(int pos) {
		int i;
		AlarmInfo ret = null;
		for (i = 0; i < alarmInfos.size(); i++) {
			if (AlarmInfo.ACTION_DELETE == alarmInfos.get(i).action) {
				continue;
			}
			if (pos == 0) {
				ret = alarmInfos.get(i);
				break;
			}
			pos--;
		}
		return ret;
	}
	
	/**
	 * Returns false without adding when the visible count has reached MAX_ENTRIES (16).
	 */
	public boolean addNew(long eventId, boolean isAllDay) {
		AlarmInfo ai;
		boolean 
			ret = false,
			first = null == alarmInfos | getCount() == 0;
		if (getCount() >= MAX_ENTRIES) {
			// can't add
		} else {
			if (isAllDay) {
				ai = addAlldayAlarm(first, eventId);
			} else {
				ai = addNormalAlarm(first, eventId);
			}
			// Marked as an insert so getUpdateTransaction writes it as a new reminder row.
			ai.action = AlarmInfo.ACTION_INSERT;
			alarmInfos.add(ai);
			ret = true;
		}
		return ret;
	}
	
	/**
	 * Uses the visible count as the preset position, so the n-th all-day alarm takes entry n of
	 * all_day_alarm_minutes and the first takes entry 0.
	 */
	private AlarmInfo addAlldayAlarm(boolean first, long eventId) {
		int 
			i = first ? 0 : getCount(),
			ia[] = context.getResources().getIntArray(R.array.all_day_alarm_minutes);
		return AlarmInfo.newAllDayAlarmInfo(context, eventId, ia[i]);
	}
	
	/**
	 * The first timed alarm (none shown, as after a switch from all-day) starts from the default
	 * preset; later ones copy the last list entry and step to the next preset.
	 */
	private AlarmInfo addNormalAlarm(boolean first, long eventId) {
		AlarmInfo ai;
		if (first) {
			ai = defAlarmInfo.copy();
			ai.eventId = eventId;
		} else {
			// The copy has no id, so it is stored as a new row.
			ai = alarmInfos.get(alarmInfos.size() - 1).copy();
			ai.advanceIndex();
		}
		return ai;
	}
	
	/**
	 * Sorts by minutes before redrawing. Entries of different types compare as equal, because the
	 * exception is caught and 0 is returned.
	 */
	public void invalidateViews() {
		Collections.sort(alarmInfos, new Comparator<AlarmInfo>() {
			public int compare(AlarmInfo ai1, AlarmInfo ai2) {
				int comp = 0;
				try {
					comp = ai1.compare(ai2);
				} catch (AlarmInfo.DifferentTypeException e) {
				}
				return comp;
			}
		});
		gridView.invalidateViews();
	}
	
	/**
	 * Builds the operations for an already stored event. ACTION_NONE entries produce no operation.
	 */
	public ArrayList<ContentProviderOperation> getUpdateTransaction(long eventId) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder;
		for (AlarmInfo ai : alarmInfos) {
			builder = null;
			switch (ai.action) {
				case AlarmInfo.ACTION_INSERT:
					builder = ContentProviderOperation.newInsert(Reminders.CONTENT_URI);
					builder.withValue(Reminders.EVENT_ID, eventId);
					builder.withValue(Reminders.MINUTES, ai.minutes);
					builder.withValue(Reminders.METHOD, ai.method);
					break;
				// Updates by reminder _ID and writes only event and minutes; method is left as
				// stored.
				case AlarmInfo.ACTION_UPDATE:
					builder = ContentProviderOperation.newUpdate(Reminders.CONTENT_URI);
					builder.withSelection(String.format("( (%s=?) )", Reminders._ID), new String[] { ai.id });
					builder.withValue(Reminders.EVENT_ID, eventId);
					builder.withValue(Reminders.MINUTES, ai.minutes);
					break;
				case AlarmInfo.ACTION_DELETE:
					// A deleted entry with no id was never stored, for example one added and
					// deleted before saving, so it needs no operation.
					if (null != ai.id) {
						builder = ContentProviderOperation.newDelete(Reminders.CONTENT_URI);
						builder.withSelection(String.format("( (%s=?) )", Reminders._ID), new String[] { ai.id });
					}
					break;
				default:
					break;
			}
			if (null != builder) {
				ops.add(builder.build());
			}
		}
		return ops;
	}
	
	/**
	 * Inserts every entry except the ones marked deleted.
	 */
	public ArrayList<ContentProviderOperation> getInsertTransaction(long eventId) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (AlarmInfo ai : alarmInfos) {
			// A new event has no stored reminders, so deleted entries are skipped and every other
			// entry becomes an insert, whatever its flag.
			if (AlarmInfo.ACTION_DELETE == ai.action) continue;
			ContentProviderOperation cpo  = ContentProviderOperation.newInsert(Reminders.CONTENT_URI)
					.withValue(Reminders.EVENT_ID, eventId)
					.withValue(Reminders.MINUTES, ai.minutes)
					.withValue(Reminders.METHOD, ai.method)
					.build();
			ops.add(cpo);
		}
		return ops;
	}
	
	/**
	 * Ignores the list and removes every reminder row whose EVENT_ID matches.
	 */
	public ArrayList<ContentProviderOperation> getDeleteTransaction(long eventId) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(Reminders.CONTENT_URI);
		builder.withSelection(String.format("( (%s=?) )", Reminders.EVENT_ID), new String[] { Long.toString(eventId) });
		ops.add(builder.build());
		return ops;
	}
	
	public int getHeight() {
		// Rows are count / maxColumn + 1, each height pixels high: with maxColumn 4, three entries
		// give one row and four give two.
		return (getCount() / maxColumn + 1) * height;
	}
	
	/**
	 * One dialog is built on first use and then reused, retargeted to the clicked entry. It opens
	 * only when a listener exists, and that listener's onShowDialog answer chooses the all-day or
	 * the timed picker. state is non-null only when restoring.
	 */
	private void showAlarmDialog(AlarmInfo ai, Bundle state) {
		
		if (null == alarmDialog) {
			alarmDialog = new AlarmDialog(context, ai, alarmDialogListener);
		} else {
			alarmDialog.alarmInfo = ai;
		}
		if (null != listener) {
			alarmDialog.show(listener.onShowDialog(), state);
		}
	}
	
	private final AlarmDialog.OnAlarmDialogListener alarmDialogListener = new AlarmDialog.OnAlarmDialogListener() {
		public void onAlarmResult(AlarmInfo ai, long minutes, boolean delete) {
			if (!delete) {
				ai.minutes = minutes;
				// An entry still pending insert keeps ACTION_INSERT, so it is inserted rather than
				// updated by an _ID it does not have.
				if (AlarmInfo.ACTION_INSERT != ai.action) {
					ai.action = AlarmInfo.ACTION_UPDATE;
				}
			} else {
				ai.action = AlarmInfo.ACTION_DELETE;
			}
			invalidateViews();
		}
	};
	
	public void saveState(Bundle state) {
		// The list must be an ArrayList here or the cast throws.
		state.putParcelableArrayList(K_ALARM_INFO_LIST, (ArrayList<AlarmInfo>)alarmInfos);
		if (alarmDialog != null) {
			state.putBoolean(K_ALARM_DIALOG, alarmDialog.isShowing());
			state.putParcelable(K_ALARM_INFO, alarmDialog.alarmInfo);
			alarmDialog.saveState(state);
		}
	}
	
	public void loadState(Bundle state) {
		// The class loader is set first so the AlarmInfo parcelables can be rebuilt.
		state.setClassLoader(AlarmInfo.class.getClassLoader());
		alarmInfos = state.getParcelableArrayList(K_ALARM_INFO_LIST);
		// Reopens the dialog if it was showing and passes state so the picker restores its own
		// values.
		if (state.getBoolean(K_ALARM_DIALOG)) {
			showAlarmDialog((AlarmInfo)state.getParcelable(K_ALARM_INFO), state);
		}
	}
}
