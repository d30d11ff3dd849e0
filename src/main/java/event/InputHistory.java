/*
 * Shows a drop-down of previously entered strings that match what the user types into an EditText.
 * Those strings are kept in default shared preferences as one JSON object, whose keys are data ids
 * and whose values are arrays of strings. Callers record entries with add and call onTextChanged
 * on each edit, which filters and sorts the matches into listData, sizes and places a framed list
 * below or above the field, and attaches the popup to the parent on first use. A layout listener
 * on the parent places it again when the visible window height changes, deferring upward placement
 * to a polling task until the field has moved. Picking a row copies its text into the field and
 * hides the popup.
 */
package event;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrivo.p103_2.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import main.MyDimension;
import main.MyImageCache;

import org.json.JSONArray;
import org.json.JSONObject;

public class InputHistory
{
	private final String INPUT_HISTORY = "input history";
	public static final String DATA_TITLE = "data title";
	public static final String DATA_LOCATION = "data location";
	public final String K_DIRECTION = "InputHistory direction";
	public static final int DISP_DIR_DOWN = 0;
	public static final int DISP_DIR_UP = 1;
	/**
	 * Parsed history; stays null until loadData finds a parsable stored string or add creates one.
	 */
	private JSONObject data;	
	private Context context;
	/**
	 * Current filtered matches backing the adapter; rebuilt by sortData.
	 */
	private ArrayList<String> listData = new ArrayList<String>();
	/**
	 * Last field passed to onTextChanged; the layout listener and LayoutTask read its position,
	 * and row clicks write into it.
	 */
	private EditText target;
	private int direction;
	/**
	 * Last seen visible window frame height; it starts at 0, so the first layout with a target set
	 * always repositions.
	 */
	private int parentHeight;

	private View rootView;
	private View listContainer;
	private ListView listView;
	private MyListAdapter listAdapter;
	private Rect rcTemp;
	/**
	 * Padding of the nine-patch frame, added to the list height when working out where the
	 * container's top and bottom fall.
	 */
	private Rect rcPadding;
	private ViewGroup parent;
	private int listMargin;
	private int textHeight;
	private int listTextSize;


	public InputHistory(Context ctx, ViewGroup parent)
	{
		context = ctx;
		this.parent = parent;

		listMargin = MyDimension.get(R.dimen.IH_LIST_MARGIN);
		textHeight = MyDimension.get(R.dimen.IH_TEXT_HEIGHT);
		listTextSize = MyDimension.get(R.dimen.IH_LIST_TEXT_SIZE);

		rootView = View.inflate(ctx, R.layout.layout_input_history, null);
		rootView.setVisibility(View.GONE);

		rootView.findViewById(R.id.back).setOnClickListener(onBackClickListener);

		listContainer = rootView.findViewById(R.id.listContainer);

		NinePatchDrawable d = MyImageCache.getInstance().getDialogFrameDrawable();
		rcPadding = new Rect();
		d.getPadding(rcPadding);
		listContainer.setBackgroundDrawable(d);

		listAdapter = new MyListAdapter();
		listView = (ListView) rootView.findViewById(R.id.listView);
		listView.setAdapter(listAdapter);
		listView.setDividerHeight(0);

		loadData();

		rcTemp = new Rect();

		// The listener is registered once here and is not removed in this class, so it runs on
		// every layout of the parent for the life of this object.
		parent.addOnLayoutChangeListener(onParentChangeListener);
	}



	private void loadData()
	{
		String s = PreferenceManager.getDefaultSharedPreferences(context).getString(INPUT_HISTORY, null);
		if (s != null)
		{
			try
			{
				// A parse failure is swallowed and leaves data null, so the next add starts a new
				// object and its commit replaces the stored string.
				data = new JSONObject(s);
			}catch (Exception e)
			{}
		}
	}


	/**
	 * Appends key to the array for dataId and commits the whole object, but only for a non-empty
	 * key not already present; matching ignores case, so with "Paris" stored, adding "PARIS"
	 * changes nothing and writes nothing.
	 */
	public void add(String dataId, String key)
	{
		boolean found = false;

		if (isLegal(key))
		{
			try
			{
				JSONArray ja;
				if (data == null)
				{
					data = new JSONObject();
					ja = new JSONArray();
					data.put(dataId, ja);
				}else
				{
					try
					{
						// getJSONArray throws when dataId is absent or not an array, and that is
						// how a new array gets created for it.
						ja = data.getJSONArray(dataId);
					}catch (Exception e)
					{
						ja = new JSONArray();
						data.put(dataId, ja);
					}
				}

				for (int i = 0; i < ja.length(); i++)
				{
					if (key.equalsIgnoreCase(ja.getString(i)))
					{
						found = true;
						break;
					}
				}

				if (found == false)
				{
					ja.put(key);
					PreferenceManager.getDefaultSharedPreferences(context).edit().putString(INPUT_HISTORY, data.toString()).commit();
				}
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}

	}


	/**
	 * Closes the popup for empty text or an unfocused field; otherwise shows it only when sortData
	 * finds matches. view and mode are stored first, so later layout changes reuse them even while
	 * the popup is closed.
	 */
	public void onTextChanged(EditText view, String dataId, String text, int mode)
	{
		target = view;
		direction = mode;

		if (text.length() == 0 || view.isFocused() == false)
		{
			close();
		}else
		{
			if (sortData(dataId, text))
			{
				Log.d("aaa", String.format("onTextChanged, isFocused:%s", view.isFocused() ? "true" : "false"));
				int[] pos = new int[2];
				target.getLocationOnScreen(pos);
				int[] posParent = new int[2];
				parent.getLocationOnScreen(posParent);
				
				// The list is three quarters of the field's width; for a 400 px field it is 300
				// px.
				int width = (int) (target.getWidth() * 0.75f);
				int hh = getListHeight(mode, pos[1], posParent[1]);

				ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// Screen positions become offsets inside parent by subtracting the parent's screen
				// origin.
				mlp.leftMargin = pos[0] - posParent[0];

				switch (mode)
				{
					case DISP_DIR_DOWN:
						mlp.topMargin = pos[1] + target.getHeight()  - posParent[1];
						break;

					case DISP_DIR_UP:
						// Going up, the container's bottom (list height plus frame padding) lands
						// on the field's top edge.
						mlp.topMargin = pos[1] - hh -rcPadding.top - rcPadding.bottom - posParent[1];
						break;
				}

				listContainer.setLayoutParams(new RelativeLayout.LayoutParams(mlp));

				ViewGroup.MarginLayoutParams mlp1 = new ViewGroup.MarginLayoutParams (width, hh);
				mlp1.bottomMargin = mlp1.rightMargin = mlp1.topMargin = mlp1.leftMargin = listMargin;
				listView.setLayoutParams(new FrameLayout.LayoutParams(mlp1));

				// The popup view is added to parent lazily on first display and afterwards only
				// switched between visible and gone.
				if (rootView.getParent() == null)
					parent.addView(rootView);

				rootView.setVisibility(View.VISIBLE);
				rootView.bringToFront();
			}else
				close();
		}
	}



	private ViewGroup.MarginLayoutParams getLayoutParams(int width, int height, int margins)
	{
		ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams (width, height);
		mlp.bottomMargin = mlp.rightMargin = mlp.topMargin = mlp.leftMargin = margins;
		return mlp;
	}	

	private ViewGroup.MarginLayoutParams getLayoutParams(int x, int y)
	{
		ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mlp.leftMargin = x;
		mlp.topMargin = y;
		return mlp;
	}	


	/**
	 * Returns the list height clipped to fit the space available. Going down, it ends at the
	 * visible window bottom, which is the keyboard top when it is shown; both it and y are screen
	 * coordinates. Going up, it stops at the parent's top, parentTop on the screen.
	 */
	private int getListHeight(int mode, int y, int parentTop)
	{
		parent.getWindowVisibleDisplayFrame(rcTemp);
		int keyboardTop = rcTemp.bottom;

		int height = getListHeight();

		switch (mode)
		{
			case DISP_DIR_DOWN:
				int containerTop = target.getHeight() + y;
					// Example: field top y 700 and height 100 give containerTop 800; with
					// keyboardTop 1000, padding 20 and a natural height of 300, the total of 1120
					// exceeds 1000, so height becomes 1000 - 800 - 20 = 180.
					if (getListHeight() + (containerTop) + (rcPadding.top + rcPadding.bottom) > keyboardTop)
						height = keyboardTop - containerTop - (rcPadding.top + rcPadding.bottom);
				break;

			case DISP_DIR_UP:
				 containerTop = y - parentTop - height -rcPadding.top - rcPadding.bottom;
				// A negative top means the list would rise past the parent, so height shrinks to
				// the space between the parent's top and the field, minus padding.
				if (containerTop < 0)
					height = y - parentTop - (rcPadding.top + rcPadding.bottom);
				break;
		}

		return height;
	}


	/**
	 * Natural height is one textHeight per match plus the list margin above and below; 3 matches
	 * at 40 px with a margin of 8 give 136.
	 */
	private int getListHeight()
	{
		return (listData.size() * textHeight + ((listMargin) * 2));
	}


	private View.OnClickListener onBackClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v)
		{
			close();
		}
	};



	/**
	 * Returns true only when it actually hid a visible popup, so callers can tell whether anything
	 * was closed.
	 */
	public boolean close()
	{
		boolean ret = false;
		if (rootView.getVisibility() == View.VISIBLE)
		{
			rootView.setVisibility(View.GONE);
			ret = true;
		}

		return ret;		
	}



	/**
	 * Fills listData with the entries of dataId that have a word beginning with text, ignoring
	 * case, sorts them case-insensitively, and returns whether the popup should show. It returns
	 * false when data is null, when dataId has no array (the exception is swallowed after listData
	 * is cleared), when nothing matches, or when the single match equals text ignoring case.
	 */
	private boolean sortData(String dataId, String text)
	{
		boolean ret = false;
		try
		{
			if (data != null)
			{
				listData.clear();
				JSONArray ja = data.getJSONArray(dataId);
				for (int i = 0; i < ja.length(); i++)
				{
					String s = ja.getString(i);
					String su = s.toUpperCase();
					String t = text.toUpperCase();
					int n = su.indexOf(t);
					// Skips hits that are not at a word start: for "Happy" and "app" the hit at 1
					// follows 'H' and the next search finds none, so it is dropped; for "Big
					// Apple" the hit at 4 follows a space and is kept.
					while (n > 0 && ' ' != s.charAt(n - 1))
						n = su.indexOf(t, n + 1);
					if (n >= 0)
					{
						if (n == 0)
							listData.add(s);
						else if (' ' == s.charAt(n - 1))
							listData.add(s);
					}
				}

				Collections.sort(listData, new Comparator<String>() {
					  @Override
					  public int compare(String s1, String s2) {
						return (s1.compareToIgnoreCase(s2));
					  }
				});

				// The adapter is notified even when the result is false, since listData has
				// already changed.
				listAdapter.notifyDataSetChanged();
				ret = (listData.size() > 0);
				if (1 == listData.size() && text.equalsIgnoreCase(listData.get(0)))
					ret = false;
			}
		}catch (Exception e)
		{}

		return ret;
	}


	private boolean isLegal(String text)
	{
		boolean ret = false;
		if (text != null && text.length() > 0)
			ret = true;

		return ret;
	}


	private class MyListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return (listData.size());
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view;
			if (convertView == null)
				view = View.inflate(context, R.layout.input_history_item, null);
			else
				view = convertView;

			try
			{
				TextView tv = (TextView) view.findViewById(R.id.text);
				final String text = listData.get(position);
				// Row height is fixed to textHeight so it agrees with the per-row size used by
				// getListHeight.
				tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, textHeight));
				tv.setText(text);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, listTextSize);
				tv.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						// Writes into whichever field is the target at click time, which is the
						// last one passed to onTextChanged.
						target.setText(text);
						close();
					}
				});
			}catch (Exception e)
			{}

			return view;
		}


	}


	/**
	 * Only the direction is saved; a Bundle without the key yields 0, which is DISP_DIR_DOWN.
	 */
	public void saveState(Bundle state)
	{
		state.putInt(K_DIRECTION, direction);
	}


	public void loadState(Bundle state)
	{
		direction = state.getInt(K_DIRECTION);	
	}




	private View.OnLayoutChangeListener onParentChangeListener = new View.OnLayoutChangeListener()
	{
		@Override
		public void onLayoutChange (View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
		{
			int w = right - left;
			int h = bottom - top;
			// Zero-sized layouts are ignored, and nothing happens before onTextChanged has set a
			// target.
			if (w > 0 && h > 0)
			{
				if (target != null)
				{
					v.getWindowVisibleDisplayFrame(rcTemp);
					// Repositioning happens only when the visible window frame height changes,
					// such as when the keyboard opens or closes.
					if (rcTemp.height() != parentHeight)
					{
						parentHeight = rcTemp.height();

						int width;
						int hh;
						int[] pos = new int[2];
						target.getLocationOnScreen(pos);
						int[] posParent = new int[2];
						parent.getLocationOnScreen(posParent);
						hh = getListHeight(direction, pos[1], posParent[1]);
						width = (int) (target.getWidth() * 0.75f);
						int containerTop;

						switch (direction)
						{
							case DISP_DIR_DOWN:
								containerTop = pos[1] + target.getHeight()  - posParent[1];
								listView.setLayoutParams(new FrameLayout.LayoutParams(getLayoutParams(width, hh, listMargin)));
								listContainer.setLayoutParams(new RelativeLayout.LayoutParams(getLayoutParams(pos[0] - posParent[0], containerTop)));
								break;

							case DISP_DIR_UP:
								// wait for the target to move (e.g. keyboard appearing) before placing the list above it
								listContainer.postDelayed(new LayoutTask(pos[1], width), LayoutTask.DELAY);
								break;
						}

					}
				}
			}
		}
	};



	/**
	 * Polls the field's screen top every DELAY ms while it still equals the top recorded at
	 * posting, for at most LAYOUT_MAX reposts. It then sizes the list and places the container so
	 * its bottom meets the field's top. Example: if the field never moves, the runs with count 0
	 * to 11 each repost, and the thirteenth run lays out, about 3.25 s after posting.
	 */
	private class LayoutTask implements Runnable
	{
		public static final int DELAY = 250;
		private final int LAYOUT_MAX = 12;
		private int top;
		private int width;
		private int count = 0;


		public LayoutTask(int top, int width)
		{
			this.top = top;
			this.width = width;
		}


		@Override
		public void run()
		{
			int[] pos = new int[2];
			target.getLocationOnScreen(pos);
			if (top == pos[1] && count < LAYOUT_MAX)
			{
				count++;
				listContainer.postDelayed(this, DELAY);
			}else
			{
				int [] posParent = new int[2];
				parent.getLocationOnScreen(posParent);							
				int hh = getListHeight(direction, pos[1], posParent[1]);
				listView.setLayoutParams(new FrameLayout.LayoutParams(getLayoutParams(width, hh, listMargin)));
				int x = pos[0] - posParent[0];
				// Same upward placement as in onTextChanged, using the field's new position.
				int y = pos[1] - hh -rcPadding.top - rcPadding.bottom - posParent[1];
				Log.d("aaa", String.format("LayoutTask, pos[1]:%d , posParent[1]:%d , y:%d , hh:%d , count:%d", pos[1], posParent[1], y, hh, count));
				listContainer.setLayoutParams(new RelativeLayout.LayoutParams(getLayoutParams(x, y)));	
			}
		}
	}

}
