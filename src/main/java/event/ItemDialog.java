/*
 * Builds a dialog with a grid of twelve buttons in three rows of four, each showing the same label
 * over the block drawable for its index, and reports the clicked index to a listener. The parity
 * of the index picks the text colour. show(String) relabels every button before showing, and the
 * constructor registers the dialog with DialogManager.
 */
package event;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.telrivo.p103_2.R;

import main.DialogManager;
import main.MyDimension;
import main.MyImageCache;
import main.MyImageCacheCompact;

public class ItemDialog extends AlertDialog
{
	public static final int RES_ID = 0;
	public static final int COLOR = 1;
	private final int ITEM_COUNT = 12;
	private Context context;
	private String text;
	private LinearLayout mainLayout;
	/**
	 * May be null; a click then only dismisses the dialog.
	 */
	private OnItemSelectedListener listener;

	
	public ItemDialog(Context context, String text, OnItemSelectedListener l)
	{
		super(context);
		this.context = context;
		this.text = text;
		listener = l;

		setTitle(context.getResources().getString(R.string.event_color_dialog_title));
		createMainView();
		DialogManager.add(this);
	}

	
	private void createMainView()
	{
		mainLayout = new LinearLayout(context);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		// Rows start at 0, 4 and 8, so the indices cover 0 to 11, matching ITEM_COUNT.
		mainLayout.addView(getLayout(0));
		mainLayout.addView(getLayout(4));
		mainLayout.addView(getLayout(8));
		setView (mainLayout);
	}

	
	private LinearLayout getLayout(int startId)
	{
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.addView(getView(startId + 0));
		layout.addView(getView(startId + 1));
		layout.addView(getView(startId + 2));
		layout.addView(getView(startId + 3));
		return layout;
	}

	
	/**
	 * Each button sits centred in a weighted FrameLayout cell, so the four cells share a row's
	 * width equally; its tag carries the index that onClick reads back.
	 */
	private View getView(int index)
	{
		FrameLayout flayout = new FrameLayout(context);
		flayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MyDimension.get(R.dimen.CD_ROW_HEIGHT), 1f));

		Button btn = new Button(context);
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(MyDimension.get(R.dimen.CD_BUTTON_WIDTH), MyDimension.get(R.dimen.CD_BUTTON_HEIGHT));
		p.gravity = Gravity.CENTER;
		btn.setLayoutParams(p);
		btn.setTag(index);
		btn.setGravity(Gravity.CENTER);
		btn.setTextColor(getItemTextColor(index));
		btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, MyDimension.get(R.dimen.CD_BUTTON_TEXT_SIZE));

		// An empty label falls back to the default item string.
		btn.setText(text.length() > 0 ? text : context.getResources().getString(R.string.item_default));

		btn.setAllCaps(false);

		btn.setBackground(MyImageCache.getInstance().getBlockDrawable(index, MyImageCacheCompact.BLOCK_NORMAL));

		btn.setOnClickListener(onClick);

		flayout.addView(btn);
		return flayout;
	}


	/**
	 * Even indices get white text and odd ones black: index 4 is white, index 3 black.
	 */
	public static int getItemTextColor(int colorIndex)
	{
		return ((colorIndex % 2) == 0 ? Color.WHITE : Color.BLACK);
	}

	private View.OnClickListener onClick = new View.OnClickListener(){
		@Override
		public void onClick(View v)
		{
			// The dialog is dismissed in every case; the listener is called only for a non-null
			// tag from 0 to ITEM_COUNT - 1.
			if (listener != null)
			{
				Object o = v.getTag();
				if (o != null)
				{
					int index = (Integer) o;
					if (index >= 0 && index < ITEM_COUNT)
						listener.onItemSelected(index);
				}
			}

			dismiss();
		}
	};


	/**
	 * The casts rely on the rows, cells and buttons built by createMainView, so changing that
	 * nesting breaks this loop. Unlike the constructor, this applies no default, so an empty s is
	 * shown as is.
	 */
	public void show(String s)
	{
		for (int i = 0; i < mainLayout.getChildCount(); i++)
		{
			LinearLayout ll = (LinearLayout) mainLayout.getChildAt(i);
			for (int j = 0; j < ll.getChildCount(); j++)
			{
				Button btn = (Button) ((FrameLayout)ll.getChildAt(j)).getChildAt(0);
				btn.setText(s);
			}
		}
		super.show();
	}


	public interface OnItemSelectedListener
	{
		public abstract void onItemSelected(int colorIndex);
	}



}
