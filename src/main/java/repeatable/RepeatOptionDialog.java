/*
 * Shows a dialog for picking a repeat interval from a grid of numbered buttons. For the
 * every-month-day radio id, it also shows a RepeatMonthDaySelector above the grid. The argument
 * bundle drives everything: the radio id picks the mode, the count, text index and size shape the
 * grid, and the option tag seeds the current choice. In single-select mode a tap on an interval
 * button reports it at once and dismisses. In multi-select mode taps only move the check, and OK
 * merges the chosen interval into the selector's tag before reporting to the listener.
 */
package repeatable;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telrivo.p103_2.R;

import event.MyButton;

import java.util.Random;

import main.DialogManager;
import main.MyDimension;

public class RepeatOptionDialog extends DialogFragment{
    /**
     * Bundle keys read both here and by RepeatMonthDaySelector.setArguments.
     */
    public static String
            COUNT = "count",
            TEXT_INDEX = "text index",
            RADIO_ID = "radio id",
            TEXT_SIZE = "text size",
            DEF_CHOICE_1 = "default choice 1",
            DEF_CHOICE_2 = "default choice 2",
            CALENDAR = "calendar",
            TAG = "option tag";
    /**
     * Kinds of monthly option stored in RepeatOptionTag.monthDayIndex, used to decide which
     * selector button starts checked.
     */
    public static final int
		MONTH_NORMAL_DAY = 0,
        MONTH_LAST_DAY = 1,
        MONTH_COUNTDOWN_DAY = 2,
        MONTH_WEEK_DAY = 3,
        MONTH_LAST_WEEK_DAY = 4;

    private final int MODE_SINGLE_SELECT = 0;
    private final int MODE_MULTI_SELECT = 1;
    private int mode;
    private Context context;
    private ListView listView;
    private OnDialogResultListener listener;
    private OptionAdapter optionAdapter;
    private RepeatMonthDaySelector mdSelector;
    /**
     * Protected, so a subclass can give the interval list a different title.
     */
    protected int titleResId = R.string.repeat_frequency_dialog_title;

    /**
     * OK is added only in multi-select mode, the only mode that sets mdSelector. The selector's
     * tag holds the monthly rule while the adapter holds the interval, so the interval is copied
     * in before the tag is reported.
     */
    private DialogInterface.OnClickListener onOK = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if(listener != null) {
                //填入主介面傳入的interval =》 這邊取出塞到mdSelector.repeatOptionTag.interval
                mdSelector.repeatOptionTag.interval = optionAdapter.interval;
                listener.onDialogResult(optionAdapter.id, mdSelector.repeatOptionTag);
            }

            dismiss();
        }
    };

    private DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dismiss();
        }
    };

    public RepeatOptionDialog() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must be set before OptionAdapter is built, since its constructor reads the orientation
        // through context.
        context = getActivity();
        Bundle args = getArguments();
        int id = args.getInt(RADIO_ID);
        // Only ID_EVERY_MONTH_DAY shows the month-day selector together with an OK button. Every other
        // id selects immediately when tapped.
        mode = (RepeatFrequencyRadioGroup.ID_EVERY_MONTH_DAY == id) ? MODE_MULTI_SELECT : MODE_SINGLE_SELECT;

        optionAdapter = new OptionAdapter(args);
        String intervalTitle = context.getResources().getString(titleResId);
        String mdTitle = context.getResources().getString(R.string.repeat_month_day_dialog_title);
        AlertDialog.Builder builder = null;

        // Before Lollipop both titles are text views inside the layout; from Lollipop the top
        // title goes on the builder instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            builder = getOldDialogBuilder(context, args, mode, mdTitle, intervalTitle);
        } else {
            builder = getNewDialogBuilder(context, args, mode, mdTitle, intervalTitle);
        }

        return DialogManager.addAlertDialog(builder);
    }

    private AlertDialog.Builder getOldDialogBuilder(Context context, Bundle args, int mode,
                                                    String mdTitle, String intervalTitle){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_repeat_requency, null);

        switch (mode) {
            case MODE_SINGLE_SELECT:{
                setTitleText(view, R.id.title2, intervalTitle);
                break;
            }

            case MODE_MULTI_SELECT: {
                setTitleText(view, R.id.title1, mdTitle);
                setTitleText(view, R.id.title2, intervalTitle);

                //設定月重複的選項
                mdSelector = (RepeatMonthDaySelector)view.findViewById(R.id.mdSelector);
                mdSelector.setArguments(args);

                view.findViewById(R.id.mdLayout).setVisibility(View.VISIBLE);
                builder.setPositiveButton(context.getResources().getString(android.R.string.ok), onOK);
                break;
            }
        }

        // Both modes share the interval grid.
        listView = ((ListView)view.findViewById(R.id.list));
        listView.setAdapter(optionAdapter);

        builder.setView(view)
                .setNegativeButton(context.getResources().getString(android.R.string.cancel), onCancel);

        return builder;
    }

    private AlertDialog.Builder getNewDialogBuilder(Context context, Bundle args, int mode,
                                                    String mdTitle, String intervalTitle){
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A separate layout resource from the pre-Lollipop path, whose first title comes from the
        // builder.
        final View view = View.inflate(context, R.layout.dialog_repeat_requency_after_5_0_1, null);

        switch (mode) {
            case MODE_SINGLE_SELECT:{
                builder.setTitle(intervalTitle);
                break;
            }

            case MODE_MULTI_SELECT: {
                //設定月重複的選項
                setTitleText(view, R.id.title2, intervalTitle);

                mdSelector = (RepeatMonthDaySelector)view.findViewById(R.id.mdSelector);
                mdSelector.setArguments(args);
                view.findViewById(R.id.mdLayout).setVisibility(View.VISIBLE);

                builder.setTitle(mdTitle)
                        .setPositiveButton(context.getResources().getString(android.R.string.ok), onOK);

                break;
            }
        }

        listView = (ListView)view.findViewById(R.id.list);
        listView.setAdapter(optionAdapter);
        builder.setView(view)
                .setNegativeButton(context.getResources().getString(android.R.string.cancel), onCancel);

        return builder;
    }

    /**
     * Sets the text and a pixel size taken from the dimension resource.
     */
    private void setTitleText(View root, int resId, String text){
        int titleTextSize = MyDimension.get(R.dimen.EL_ALARM_DIALOG_TITLE_TEXT_SIZE);
        TextView tv = ((TextView)root.findViewById(resId));
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize);
    }

    public void setOnDialogResultListener(OnDialogResultListener l){
        listener = l;
    }

    /**
     * Single-select result: a fresh tag holding only the interval, so text and rule are null and
     * monthDayIndex is 0.
     */
    private void dismissWithResult(int interval){
        if(listener != null) {
            listener.onDialogResult(optionAdapter.id, new RepeatOptionTag(interval));
        }

        dismiss();
    }

    
    // S inner class / interface --------------------
    public interface OnDialogResultListener {
    	void onDialogResult(int id, RepeatOptionTag tag);
    }
    
    
    /**
     * Carries an interval and, for monthly options, display text, a rule fragment and the option
     * kind. It is Parcelable so it can travel in the argument bundle.
     */
    public static class RepeatOptionTag implements Parcelable{
        public int interval, monthDayIndex;
        public String text, rule;

        public RepeatOptionTag(){}
        public RepeatOptionTag(int interval){
            this.interval = interval;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The fields are written in the order interval, text, rule, monthDayIndex.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(interval);
            dest.writeString(text);
            dest.writeString(rule);
            dest.writeInt(monthDayIndex);
        }

        public static final Parcelable.Creator<RepeatOptionTag> CREATOR = new Parcelable.Creator<RepeatOptionTag>() {
            @Override
            public RepeatOptionTag createFromParcel(Parcel in) {
                // Reads in the same order writeToParcel writes; a change to either order needs the
                // same change in the other.
                RepeatOptionTag tag = new RepeatOptionTag(in.readInt());
                tag.text = in.readString();
                tag.rule = in.readString();
                tag.monthDayIndex = in.readInt();
                return tag;
            }

            @Override
            public RepeatOptionTag[] newArray(int size) {
                return new RepeatOptionTag[size];
            }
        };
    }

    /**
     * Each list row is one horizontal LinearLayout of up to colNum buttons, numbered 1 to
     * itemCount across rows.
     */
    private class OptionAdapter extends BaseAdapter {
        private int itemCount, textIndex, textSize, button_id_pointer, choice, colNum;
        public int id, interval;

        public OptionAdapter(Bundle args) {
            super();

            // itemCount is the number of interval buttons, and textIndex picks the entry in both
            // interval text arrays.
            itemCount = args.getInt(COUNT, 0);
            textIndex = args.getInt(TEXT_INDEX, 0);
            textSize = args.getInt(TEXT_SIZE, 0);
            id = args.getInt(RADIO_ID, 0);
            button_id_pointer = new Random().nextInt(10000);
            RepeatOptionTag tag = args.getParcelable(TAG);
            // Without a tag, choice stays 0, so the button for 1 is shown checked.
            if(tag != null){
                interval = tag.interval;
                choice = choiceFromInterval(interval);
            }

            //依橫向與否決定column數目
            int orientation = context.getResources().getConfiguration().orientation;
            // Four buttons per row in portrait, five in any other orientation.
            colNum = (Configuration.ORIENTATION_PORTRAIT == orientation) ? 4 : 5;
        }

        @Override
        public int getCount() {
            // Rows needed, rounded up: 30 buttons at 4 per row gives ceil(7.5)=8.
            return (int)Math.ceil((float)itemCount / colNum);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout ll;

            // A reused row keeps the button count it was created with, and setLayout goes by the
            // child count, so only a full row is reused, and never for the last row, which may be
            // short.
            if(convertView == null || position == getCount()-1
                    || ((LinearLayout)convertView).getChildCount() != colNum){
                ll = newLayout(position);
            } else {
                ll = (LinearLayout)convertView;
            }

            setLayout(ll, position);

            return ll;
        }

        private LinearLayout newLayout(int index){
            LinearLayout ll = new LinearLayout(context);
            ll.setOrientation(LinearLayout.HORIZONTAL);

            //index：是否最後一個item由LinearLayout的childCount決定，同時不須再重複傳入該參數
            int count_mod = itemCount%colNum;
            int columnCount = (0 == count_mod) ? colNum : count_mod;
            if(index != getCount()-1) columnCount = colNum;
            for(int i=0; i<columnCount; i++) {
                MyButton btn = new MyButton(context);
                btn.setLayoutParams(new LinearLayout.LayoutParams(0
                        , MyDimension.get(R.dimen.EL_DIALOG_BUTTON_HEIGHT), 1));
                btn.setOnClickListener(onClickListener);
                ll.addView(btn);
            }

            return ll;
        }

        private void setLayout(LinearLayout ll, int index) {
            boolean checked;
            for(int i=0; i<ll.getChildCount(); i++){
                // Button value counts across rows: row 2, column 0 with colNum 4 gives 9.
                int val = colNum*index + (i+1);
                MyButton btn =(MyButton)ll.getChildAt(i);

                // Both sides subtract 1, so a button is checked exactly when its value equals the
                // selected interval.
                checked = (choice == choiceFromInterval(val));
                btn.setTag(val);
                btn.setText(textSize, checked ? Color.RED : Color.BLACK, getIntervalText(context, textIndex, val));
                btn.setCheck(checked);
            }
        }

        protected View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch(mode) {
                    case MODE_SINGLE_SELECT: {
                        // The tag holds the button's interval value, set in setLayout.
                        dismissWithResult((Integer) v.getTag());
                        break;
                    }

                    case MODE_MULTI_SELECT: {
                        interval = (Integer)v.getTag();
                        choice = choiceFromInterval(interval);
                        // Redraws the visible rows so setLayout moves the check to the tapped
                        // button.
                        listView.invalidateViews();
                        break;
                    }
                }
            }
        };

        /**
         * Intervals count from 1 and choices from 0.
         */
        private int choiceFromInterval(int interval) {
            return interval-1;
        }

    } // - inner class -

    protected String getIntervalText(Context context, int textIndex, int val) {
        return retrieveIntervalText(context, textIndex, val);
    }

    /**
     * A value above 1 formats the plural-form entry with the number; any other value uses the
     * single-form entry without one. Both arrays are indexed by textIndex, so that index must
     * exist in each.
     */
    public static String retrieveIntervalText(Context context, int textIndex, int val) {
        String text;
        if(val > 1) {
            String[] txtArys = context.getResources().getStringArray(R.array.repeat_dialog_options_multiple);
            text = txtArys[textIndex];
            text = String.format(text, val);
        } else {
            String[] txtArys = context.getResources().getStringArray(R.array.repeat_dialog_options_single);
            text = txtArys[textIndex];
        }

        return text;
    }
}
