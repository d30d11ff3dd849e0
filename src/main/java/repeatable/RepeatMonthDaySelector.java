/*
 * Builds a vertical grid of up to four mutually exclusive buttons. Each button offers a monthly
 * repeat rule derived from one date: the same day of month, a day counted back from month end, the
 * Nth weekday, or the last weekday. setArguments reads the date and the current option tag from a
 * bundle, builds the option tags and lays them out two per row. It then checks the button whose
 * option kind matches the incoming tag. Clicking a button checks it alone and replaces the public
 * repeatOptionTag with that button's tag, which the owner reads afterwards.
 */
package repeatable;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.telrivo.p103_2.R;

import event.MyButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import main.MyDimension;
import repeatable.RepeatOptionDialog.RepeatOptionTag;

public class RepeatMonthDaySelector extends LinearLayout {
    private Context context;
    private Calendar calendar;
    /**
     * Next id for a new button. It starts at a random value from 0 to 9999 and counts up, so the
     * buttons in one selector get distinct consecutive ids, which the click handler compares to
     * find the tapped button.
     */
    private int button_id_pointer;
    private int textSize;
    private int initChoice; //延續option
    /**
     * The option currently chosen: first the one passed in the bundle, later whichever button was
     * clicked last.
     */
    public RepeatOptionTag repeatOptionTag;

    public RepeatMonthDaySelector(Context context){
        this(context, null);
    }

    public RepeatMonthDaySelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
        button_id_pointer = new Random().nextInt(10000);
    }

    /**
     * Expects the bundle to carry a Calendar under CALENDAR and a RepeatOptionTag under TAG. It
     * adds rows to this layout, so it is meant to run once, before any click.
     */
    public void setArguments(Bundle args){
        textSize = args.getInt(RepeatOptionDialog.TEXT_SIZE, 0);
        initChoice = args.getInt(RepeatOptionDialog.DEF_CHOICE_1, 0);
        calendar = (Calendar)args.getSerializable(RepeatOptionDialog.CALENDAR);
        repeatOptionTag = args.getParcelable(RepeatOptionDialog.TAG);
        // Counts the days from the date through month end, including the date itself. For example,
        // Jan 31 gives 1 and Jan 25 gives 7; both month-end options depend on this count.
        int countdownDays = getCountdownDays(calendar);
        // Full weekday name in the default locale, inserted into the two weekday option texts.
        SimpleDateFormat sdFormat = new SimpleDateFormat("EEEE");
        String weekday = sdFormat.format(calendar.getTime());

        //取得option tags
        ArrayList<RepeatOptionTag> tags = new ArrayList<>();

        //日期選項
        RepeatOptionTag  tag = getMonthDayTag(context, calendar);
        if(tag != null)
            tags.add(tag);

        //倒數第N天選項
        tag = getCountdownDayTag(countdownDays);
        if(tag != null)
            tags.add(tag);

        //第N個星期N選項
        tag = getMonthWeekDayTag(calendar, weekday);
        if(tag != null)
            tags.add(tag);

        //最後一個星期N選項
        tag = getMonthWeekLastTag(calendar, countdownDays, weekday);
        if(tag != null)
            tags.add(tag);

        //依選項數產生對應的row/buttons
        switch (tags.size()){
            case 2:
                addView(newRow(2));
                break;
            case 3:
                addView(newRow(2));
                addView(newRow(1));
                break;
            case 4:
                addView(newRow(2));
                addView(newRow(2));
                break;
        }

        //初始化 = 延續選項(初始值開始)
        for(int i=0; i<tags.size(); i++){
            setButtonTag(i, tags.get(i), repeatOptionTag.monthDayIndex);
        }
    }

    private View newRow(int colCount) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for(int i=0; i<colCount; i++)
            layout.addView(newButton());

        return layout;
    }

    private MyButton newButton() {
        MyButton btn = new MyButton(context);
        btn.setId(button_id_pointer++);
        // Zero width with weight 1 splits a row evenly, so the lone button in a one-button row
        // spans the full width.
        btn.setLayoutParams(new LayoutParams(0, MyDimension.get(R.dimen.EL_DIALOG_BUTTON_HEIGHT), 1));
        btn.setOnClickListener(onButtonClick);
        btn.setCheck(false);
        return btn;
    }

    /**
     * Returns null when the row does not exist; getChildAt also gives null for a missing column,
     * e.g. index 3 when the second row holds one button.
     */
    private MyButton getButton(int index){
        int col = index%2;
        int row = index/2;
        LinearLayout layout = (LinearLayout)getChildAt(row);
        if(layout != null) return (MyButton)layout.getChildAt(col);
        return null;
    }

    private void setButtonTag(int index, RepeatOptionTag tag, int checkIdx){
        MyButton btn = getButton(index);
        if(btn != null) {
            btn.setText(textSize, Color.BLACK, tag.text);
            btn.setTag(tag);
            boolean isCheck = (checkIdx == tag.monthDayIndex);
            btn.setCheck(isCheck, isCheck ? CHECKED_TEXT_COLOR : UNCHECKED_TEXT_COLOR);
        }
    }

    private final int CHECKED_TEXT_COLOR = Color.RED;
    private final int UNCHECKED_TEXT_COLOR = Color.BLACK;
    private RepeatOptionTag getMonthDayTag(Context context, Calendar calendar){
        RepeatOptionTag tag = new RepeatOptionTag();
        int monthDay = calendar.get(Calendar.DAY_OF_MONTH);

        //設定rule
        tag.rule = String.format("%s=%d;", RepeatableEvents.S_BYMONTHDAY, monthDay);
        tag.monthDayIndex = RepeatOptionDialog.MONTH_NORMAL_DAY;
        tag.text = getMonthDayText(context, "every month ", monthDay);
        return tag;
    }

    /**
     * In any locale whose language matches Locale.TAIWAN's, the text comes from a string resource
     * with the day number and the prefix is unused. Otherwise it is the prefix followed by the
     * ordinal, e.g. "every month 2nd".
     */
    public static String getMonthDayText(Context context, String prefix, int monthDay){
        String dayText;
        Locale locale = Locale.getDefault();

        //support zh_TW and others now.
        if(locale.getLanguage().equalsIgnoreCase(Locale.TAIWAN.getLanguage())) {
            dayText = context.getResources().getString(R.string.repeat_month_day_1, monthDay);
        } else {
            dayText = prefix + getOrdinalText(monthDay);
        }

        return dayText;
    }

    /**
     * 1, 2 and 3 get st, nd and rd; every other value gets th appended, e.g. 4 gives 4th.
     */
    private static String getOrdinalText(int order){
        String text;

        switch (order) {
            case 1:
                text = "1st";
                break;
            case 2:
                text = "2nd";
                break;
            case 3:
                text = "3rd";
                break;
            default:
                text = String.format("%dth", order);
                break;
        }

        return text;
    }

    private RepeatOptionTag getCountdownDayTag(int countdownDays){
        RepeatOptionTag tag = null;

        //倒數第一天
        if(1 == countdownDays){
            tag = new RepeatOptionTag();
            String text = context.getResources().getString(R.string.repeat_month_day_3);
            tag.text = text;
            tag.rule = String.format("%s=-%d;", RepeatableEvents.S_BYMONTHDAY, countdownDays);
            tag.monthDayIndex = RepeatOptionDialog.MONTH_LAST_DAY;
        } else if(countdownDays < 8) { //倒數第N天(限制8天以內)
            tag = new RepeatOptionTag();
            String text = context.getResources().getString(R.string.repeat_month_day_2);
            tag.text = String.format(text, countdownDays);
            tag.rule = String.format("%s=-%d;", RepeatableEvents.S_BYMONTHDAY, countdownDays);
            tag.monthDayIndex = RepeatOptionDialog.MONTH_COUNTDOWN_DAY;
        }

        return tag;
    }

    private RepeatOptionTag getMonthWeekDayTag(Calendar calendar, String weekday){
        RepeatOptionTag tag = null;
        // Which occurrence of its weekday the date is within the month: the 15th gives
        // ceil(15/7)=3 and the 29th gives 5. A fifth occurrence is not offered.
        int nthWeek = (int)Math.ceil(calendar.get(Calendar.DATE)/7f);

        if(nthWeek < 5) { //限制4週以內
            tag = new RepeatOptionTag();
            String ord = getOrdinalText(nthWeek);

            String text = context.getResources().getString(R.string.repeat_month_week_day_2, ord, weekday);

            tag.text = text;
            // Rule is the BYDAY key, the occurrence number, then the code WeekDays returns for the
            // Calendar day of week.
            tag.rule = String.format("%s=%d%s;", RepeatableEvents.S_BYDAY, nthWeek, WeekDays.getWeekDay(calendar.get(Calendar.DAY_OF_WEEK)));
            tag.monthDayIndex = RepeatOptionDialog.MONTH_WEEK_DAY;
        }

        return tag;
    }

    private RepeatOptionTag getMonthWeekLastTag(Calendar calendar, int countdownDays, String weekday){
        RepeatOptionTag tag = null;

        // Offered only within the last seven days of the month, where the date is the last
        // occurrence of its weekday.
        if(countdownDays < 8) { //限制8天以內
            tag = new RepeatOptionTag();
            String text = context.getResources().getString(R.string.repeat_month_week_day_1);
            text = String.format(text, weekday);

            tag.text = text;
            // The -1 before the weekday code marks the last occurrence in the month.
            tag.rule = String.format("%s=-1%s;", RepeatableEvents.S_BYDAY, WeekDays.getWeekDay(calendar.get(Calendar.DAY_OF_WEEK)));
            tag.monthDayIndex = RepeatOptionDialog.MONTH_LAST_WEEK_DAY;
        }

        return tag;
    }

    private int getCountdownDays(Calendar source){
        int countdownDays = 0;
        // Works on a clone so the caller's calendar is not moved; the loop runs at least once, so
        // the result is never below 1.
        Calendar cal = (Calendar)source.clone();

        //由source逐天往後加，並計算天數，
        do {
            cal.add(Calendar.DATE, 1);
            countdownDays++;
        }
        while(source.get(Calendar.MONTH) == cal.get(Calendar.MONTH)); //至下個月為止

        return countdownDays;
    }

    private OnClickListener onButtonClick =
        new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected;

                //針對4個按鈕互斥選擇
                for(int i=0; i<4; i++){
                    // Index 3 returns null when the second row holds a single button, and index 2
                    // and 3 return null when there is only one row; those are skipped.
                    MyButton btn = getButton(i);
                    if(btn != null) {
                        selected = (btn.getId() == v.getId());   //單選，確認是否為點下的按鈕
                        btn.setCheck(selected, selected ? CHECKED_TEXT_COLOR : UNCHECKED_TEXT_COLOR);
                        // The clicked button's tag replaces repeatOptionTag, so after any click
                        // the owner sees the last button chosen.
                        if(selected) repeatOptionTag = (RepeatOptionTag)btn.getTag();
                    }
                }
            }
        };

}
