/*
 * A radio group offering three ways a repeating event can end: after a number of occurrences, on
 * an end date, or never. Each choice keeps its value in its button's view tag: a RepeatOptionTag
 * for the count and a Calendar for the end date. setData fills the texts and tags from a
 * RepeatableEvents, sets the earliest allowed end date and checks one button; the click handlers
 * read what it set. Clicking the count or date text opens a count dialog or a date picker, and
 * their result listeners write the new value back into the tag and underlined text.
 * getDurationString turns the checked choice into a rule fragment, and saveState/loadState carry
 * the checked id and its value through a Bundle.
 */
package repeatable;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.telrivo.p103_2.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import main.DialogManager;
import main.MyDimension;

public class RepeatDuration
	extends MyRadioGroup
{
///////////////////////////////////////////////////////
// 定数定義
///////////////////////////////////////////////////////
	private final String K_DURATION_ID = "duration id";
	private final String K_DURATION_TAG = "duration tag";

	/**
	 * These three ids are both the buttons' view ids and the switch cases used throughout.
	 */
	private final int DU_FOREVER = 202;
	public static final int DU_COUNT = 200;
	public static final int DU_UNTIL = 201;
	private final int DEF_DURATION_TEXT_SIZE = 64;
	private final int DEF_COUNT = 10;

//////////////////////////////////////////////////////
// イベントリスナーを宣言する
/////////////////////////////////////////////////////
	// ラジオグループ内の変化を監視するイベントリスナー
	private OnClickListener onClickListener = new MyRadioGroup.OnClickListener(){
		@Override
		public void onClick(int id, Object tag){
			// Only the count and end-date buttons open a dialog; a click on DU_FOREVER falls to
			// the default and does nothing.
			switch(id){
				case DU_COUNT:
					onRepeatCount((RepeatOptionDialog.RepeatOptionTag)tag);
					break;
				case DU_UNTIL:
					onRepeatUntil(id);
					break;
				default:
			}
		}
	};

	// 「何回繰り返し」ダイアログが閉じられた時の動作
	private RepeatOptionDialog.OnDialogResultListener onDialogResultListener
	 = new RepeatOptionDialog.OnDialogResultListener(){
	 	@Override
		public void onDialogResult(int id, RepeatOptionDialog.RepeatOptionTag tag){
			// The field is updated as well as the tag, so getDurationString and the next dialog's
			// default choice both use the new count.
			count = tag.interval;
			setUnderlineText(DU_COUNT,getRepeatCountText(tag.interval));
			findViewById(DU_COUNT).setTag(tag);
		}
	};


	// 「いつまで繰り返し」ダイアログが閉じられた時の動作
	private DatePickerDialog.OnDateSetListener onDateSet =
			new DatePickerDialog.OnDateSetListener(){
		@Override
		public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth){
			// The Calendar held as the DU_UNTIL tag is changed in place, so the tag holds the
			// picked date without another setTag call, and getDurationString and saveState read it
			// from there.
			Calendar cal = (Calendar)findViewById(DU_UNTIL).getTag();
			cal.set(year,monthOfYear,dayOfMonth);
			setUnderlineText(DU_UNTIL, getRepeatUntilText(cal));
		}
	};



	/**
	 * Day after the event start, set in setData; the date picker refuses earlier end dates.
	 */
	private Calendar untilMinDate;
	/**
	 * Current occurrence count, starting at DEF_COUNT (10) and replaced by setData, loadState or
	 * the count dialog.
	 */
	private int count;



///////////////////////////////////////////////////////
// 普通のインスタンスメソッド
// ・コンストラクタ
// ・setter/getter
///////////////////////////////////////////////////////
	public RepeatDuration(Context context){
		this(context,null);
	}

	public RepeatDuration(Context context, AttributeSet attrs){
		super(context, attrs);
		// In the layout editor no buttons, listeners or resources are set up.
		if(isInEditMode()){
			return;
		}

		count = DEF_COUNT;

		setOnClickListener(onClickListener);

		int textSize = (isInEditMode() ? DEF_DURATION_TEXT_SIZE :
													MyDimension.get(R.dimen.EL_DURATION_TEXT_SIZE));

		// 繰り返し期間の選択肢として、以下の3つを用意
		// 1.何回繰り返し
		// 2.いつまで
		// 3.無期限
		addView(generateRadioButton(context,
																0,
																RadioGroup.LayoutParams.MATCH_PARENT,
																DU_COUNT,
																RP_DEFAULT,
																textSize,
																onRadioClickListener));
		// The end-date text is drawn at three quarters of the size, e.g. a size of 64 becomes
		// (int)(64*0.75f) = 48.
		addView(generateRadioButton(context,
																0,
																RadioGroup.LayoutParams.MATCH_PARENT,
																DU_UNTIL,
																RP_DEFAULT,
																(int)(textSize*0.75f),
																onRadioClickListener));
		addView(generateRadioButton(context,
																0,
																RadioGroup.LayoutParams.MATCH_PARENT,
																DU_FOREVER,
																RP_DEFAULT,
																textSize,
																onRadioClickListener));
	}


	private void onRepeatCount(RepeatOptionDialog.RepeatOptionTag tag){
		// 「何回繰り返し」ダイアログをつくる
		Bundle b = new Bundle();
		b.putInt(RepeatOptionDialog.RADIO_ID, 0);
		b.putInt(RepeatOptionDialog.COUNT, 100);
		b.putInt(RepeatOptionDialog.TEXT_INDEX, 0);
		b.putInt(RepeatOptionDialog.TEXT_SIZE, MyDimension.get(R.dimen.EL_DIALOG_BUTTON_TEXT_SIZE));
		// The default choice is passed as count - 1, so the default count of 10 is sent as 9.
		b.putInt(RepeatOptionDialog.DEF_CHOICE_2, (count - 1));
		b.putParcelable(RepeatOptionDialog.TAG,tag);

		// The hosting context must be a FragmentActivity, or this cast throws.
		FragmentManager fm = ((FragmentActivity)context).getSupportFragmentManager();

		RepeatCountDialog dlg = new RepeatCountDialog();
		dlg.setOnDialogResultListener(onDialogResultListener);
		dlg.setArguments(b);
		dlg.show(fm,"");
	}


	private void onRepeatUntil(int radioId){
		// The picker opens on the date stored in the DU_UNTIL tag by setData or loadState.
		Calendar cal = (Calendar)findViewById(radioId).getTag();
		DatePickerDialog dpd =
									DatePickerDialog.newInstance(onDateSet,
																													 cal.get(Calendar.YEAR),
																													 cal.get(Calendar.MONTH),
																													 cal.get(Calendar.DAY_OF_MONTH));
		dpd.setMinDate(untilMinDate);
		DialogManager.add(dpd);
		// This dialog is shown through the framework FragmentManager of the Activity, unlike the
		// count dialog, which uses the support one.
		dpd.show(((Activity)context).getFragmentManager(), "Datepickerdialog");
	}






	// 開始日dtstartに基づいて
	// 繰り返し期間に関するデータを設定する
	@Override
	public void setData(RepeatableEvents re, Calendar dayInfo){
		// とりあえず、ラジオボタンのテキストを設定
		// 何回
		untilMinDate = (Calendar)re.dtStart.clone();
		untilMinDate.add(Calendar.DATE,1);

		Calendar cal;
		// Without an end date the default is one month after the start; Calendar.add clamps the
		// day, so a start on the 31st before a 30-day month ends on that month's last day.
		if(null == re.dtUntil){
			cal = (Calendar)re.dtStart.clone();
			cal.add(Calendar.MONTH,1);
		}else{
			cal = (Calendar)re.dtUntil.clone();
		}
		// The count tag is reset to DEF_COUNT here, and set to re.count below when the event has
		// a count. The text shown for the checked button comes from re.count too.
		findViewById(DU_COUNT).setTag(new RepeatOptionDialog.RepeatOptionTag(DEF_COUNT));
		findViewById(DU_UNTIL).setTag(cal);

		// All three texts are filled, so the unchecked choices still show their values.
		setUnderlineText(DU_COUNT,getRepeatCountText(DEF_COUNT));
		setUnderlineText(DU_UNTIL,getRepeatUntilText(cal));
		setUnderlineText(DU_FOREVER,getForeverText());

		// どのラジオボタンを選択するか
		if(0 < re.count){
			count = re.count;
			findViewById(DU_COUNT).setTag(new RepeatOptionDialog.RepeatOptionTag(count));
			checkRadioButton(DU_COUNT,getRepeatCountText(count));
		}else if(null != re.dtUntil){
			checkRadioButton(DU_UNTIL,getRepeatUntilText(cal));
		}else{
			checkRadioButton(DU_FOREVER,getForeverText());
		}
	}


	private String getRepeatCountText(int count){
		String ss[] = context.getResources().getStringArray(R.array.repeat_duration);
		String s = ss[0];
		return String.format(s,count);
	}

	private String getRepeatUntilText(Calendar cal){
		String ss[] = context.getResources().getStringArray(R.array.repeat_duration);
		String s = ss[1];
		// Year/month/day separated by slashes, without zero padding for month or day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
		return String.format(s,sdf.format(cal.getTime()));

	}


	private String getForeverText(){
		return context.getResources().getStringArray(R.array.repeat_duration)[2];
	}


	// 現在のラジオボタンの設定にそった、繰り返し期間を表す文字列を返す
	public String getDurationString(){
		// With DU_FOREVER or no button checked, the result stays an empty string.
		String ret="";
		int id = getCheckedRadioButtonId();
		switch(id){
			case DU_COUNT:
				// With a count of 10 this yields "<S_COUNT>=10;", upper-cased on return.
				ret = String.format("%s=%d;",RepeatableEvents.S_COUNT, count);
				break;
			case DU_UNTIL:
				{
					Calendar cal = (Calendar)findViewById(DU_UNTIL).getTag();
					ret = RepeatableEvents.getUntilString(cal);
				}
				break;
			default:
		}
		return ret.toUpperCase();
	}



///////////////////////////////////////////////////////
// Fragmentの動作を制御するためのライフサイクルメソッド
// ・saveState(Bundle)
// ・loadState(Bundle)
///////////////////////////////////////////////////////
	public void saveState(Bundle state){
		int radioId = getCheckedRadioButtonId();
		state.putInt(K_DURATION_ID, radioId);
		Object tag = findViewById(radioId).getTag();
		switch(radioId){
			case(DU_COUNT):
				// The count is saved as a plain int and the end date as a serializable Calendar;
				// DU_FOREVER saves only its id.
				state.putInt(K_DURATION_TAG, ((RepeatOptionDialog.RepeatOptionTag)tag).interval);
				break;
			case(DU_UNTIL):
				state.putSerializable(K_DURATION_TAG,(Calendar)tag);
				break;
			default:
		}
	}


	public void loadState(Bundle state){
		int radioId = state.getInt(K_DURATION_ID);
		String s="";
		Object tag=null;
		switch(radioId){
			case(DU_COUNT):
				// The saved int restores both the count field and the DU_COUNT tag.
				count = state.getInt(K_DURATION_TAG);
				tag = new RepeatOptionDialog.RepeatOptionTag(count);
				s = getRepeatCountText(count);
				break;
			case(DU_UNTIL):
				// The restored Calendar becomes the DU_UNTIL tag, which the date picker and
				// getDurationString read later.
				tag = state.getSerializable(K_DURATION_TAG);
				s = getRepeatUntilText((Calendar)tag);
				break;
			case(DU_FOREVER):
				s = getForeverText();
				break;
			default:
		}
		// DU_FOREVER gets a null tag, as it carries no value.
		findViewById(radioId).setTag(tag);
		checkRadioButton(radioId,s);
	}
}
