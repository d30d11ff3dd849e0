/*
 * A radio group choosing how often an event repeats (daily, weekly, monthly or yearly), with each
 * button's tag holding a RepeatOptionTag of its interval and text. setData stores the event and
 * reference day, fills all four texts and tags through setRadioText, and checks the button
 * matching the event's frequency. Clicking a button's text opens a RepeatOptionDialog configured
 * for that frequency, and its result updates the shared interval field, that button's tag and its
 * text. getFrequencyString builds the FREQ and INTERVAL rule fragment from the checked button and
 * the interval field. saveState/loadState store the checked id and interval; loadState reads the
 * tags and event that setData left behind.
 */
package repeatable;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

import com.telrivo.p103_2.R;

import java.util.Calendar;

import main.MyDimension;

public class RepeatFrequencyRadioGroup
	extends MyRadioGroup
{
///////////////////////////////////////////////////////
// 定数定義
///////////////////////////////////////////////////////
	public static final int ID_EVERY_DAY = 100;
	public static final int ID_EVERY_WEEK = 101;
	public static final int ID_EVERY_MONTH_DAY = 102;
	public static final int ID_EVERY_YEAR = 103;
	private final String K_RADIO_CHECKED_ID = "radio checked id";
	private final String K_INTERVAL = "interval";
	private final int DEF_TEXT_SIZE = 80;

	public int period = 100;
	public int periodCount = 1;


//////////////////////////////////////////////////////
// イベントリスナーを宣言する
/////////////////////////////////////////////////////
	//「何ヶ月に一度」等の数値を入力するダイアログを
	//表示させるためのイベントリスナー
	private OnClickListener onClickListener =  new MyRadioGroup.OnClickListener(){
		@Override
		public void onClick(int id, Object tag){
			// ダイアログを表示させるための引数を準備
			Bundle b = new Bundle();
			// The radio id is returned to onDialogResult, which uses it to pick the button to
			// update.
			b.putInt(RepeatOptionDialog.RADIO_ID,id);
			b.putInt(RepeatOptionDialog.TEXT_SIZE, MyDimension.get(R.dimen.EL_DIALOG_BUTTON_TEXT_SIZE));
			b.putInt(RepeatOptionDialog.DEF_CHOICE_1,0);
			// The dialog's default choice is the button's current interval minus one, e.g. a
			// weekly tag with interval 2 gives 1.
			b.putInt(RepeatOptionDialog.DEF_CHOICE_2,
									(getRadioInterval(id)-1));
			b.putSerializable(RepeatOptionDialog.CALENDAR, dayInfo);
			b.putParcelable(RepeatOptionDialog.TAG, (RepeatOptionDialog.RepeatOptionTag)tag);

			// TEXT_INDEX follows the same 0-3 order as the ids and string arrays.
			switch(id){
				case ID_EVERY_DAY:
					b.putInt(RepeatOptionDialog.COUNT,150);
					b.putInt(RepeatOptionDialog.TEXT_INDEX,0);
					break;
				case ID_EVERY_WEEK:
					b.putInt(RepeatOptionDialog.COUNT,20);
					b.putInt(RepeatOptionDialog.TEXT_INDEX,1);
					break;
				case ID_EVERY_MONTH_DAY:
					b.putInt(RepeatOptionDialog.COUNT,24);
					b.putInt(RepeatOptionDialog.TEXT_INDEX,2);
					break;
				case ID_EVERY_YEAR:
					b.putInt(RepeatOptionDialog.COUNT,10);
					b.putInt(RepeatOptionDialog.TEXT_INDEX, 3);
					break;
				default:
			}

			// ダイアログを表示させる
			FragmentManager fm =
						((FragmentActivity)RepeatFrequencyRadioGroup.this.context).getSupportFragmentManager();
			RepeatOptionDialog dlg = new RepeatOptionDialog();
			dlg.setOnDialogResultListener(onDialogResultListener);
			dlg.setArguments(b);
			dlg.show(fm,"");
		}
	};


	//「何日間隔」「何ヶ月に一度」等の数値を入力するダイアログが
	//閉じられるときの動作
	private int interval;
	private RepeatableEvents repEvents;
	private Calendar dayInfo;
	private RepeatOptionDialog.OnDialogResultListener onDialogResultListener =
																						new RepeatOptionDialog.OnDialogResultListener(){
			@Override
			public void onDialogResult(int id, RepeatOptionDialog.RepeatOptionTag tag){
				// メンバー変数(=インターバル)の変更
				interval = tag.interval;
				// The dialog's tag replaces the old one, so a monthly tag carries the rule and
				// text that getFrequencyString and the monthly text read.
				findViewById(id).setTag(tag);

				// テキストの修正
				switch(id){
					case ID_EVERY_DAY:
						setUnderlineText(ID_EVERY_DAY,getEveryText(0,interval));
						break;
					case ID_EVERY_WEEK:
						setUnderlineText(ID_EVERY_WEEK,getEveryText(1,interval));
						break;
					case ID_EVERY_MONTH_DAY:
						// The monthly text keeps a second line, the day rule text returned by the
						// dialog.
						setUnderlineText(ID_EVERY_MONTH_DAY,
														getMonthDayText(repEvents,interval,tag.text));
						break;
					case ID_EVERY_YEAR:
						setUnderlineText(ID_EVERY_YEAR,getEveryText(3,interval));
						break;
					default:
				}
			}
	};



///////////////////////////////////////////////////////
// 普通のインスタンスメソッド
// ・コンストラクタ
// ・setter/getter
///////////////////////////////////////////////////////
	public RepeatFrequencyRadioGroup(Context context){
		this(context,null);
	}

	public RepeatFrequencyRadioGroup(Context context, AttributeSet attrs){
		super(context, attrs);

		// In the layout editor no buttons, listeners or resources are set up.
		if(isInEditMode()){
			return;
		}

		// ダイアログの初期化
		setOnClickListener(onClickListener);

		int textSize = (isInEditMode() ? DEF_TEXT_SIZE : MyDimension.get(R.dimen.EL_MAIN_TEXT_SIZE));

		// 期間を選ぶラジオボタンを設定する
		// ・毎日
		// ・毎週
		// ・毎月
		// ・毎年
		addView(generateRadioButton(	context,
																0,
																RadioGroup.LayoutParams.MATCH_PARENT,
																ID_EVERY_DAY,
																RP_BOTTOM,
																textSize,
																onRadioClickListener));
		addView(generateRadioButton(	context,
																0,
																RadioGroup.LayoutParams.MATCH_PARENT,
																ID_EVERY_WEEK,
																RP_BOTTOM,
																textSize,
																onRadioClickListener));
		addView(generateRadioButton(	context,
																0,
																RadioGroup.LayoutParams.MATCH_PARENT,
																ID_EVERY_MONTH_DAY,
																RP_BOTTOM,
																textSize,
																onRadioClickListener));
		addView(generateRadioButton(	context,
																0,
																RadioGroup.LayoutParams.MATCH_PARENT,
																ID_EVERY_YEAR,
																RP_BOTTOM,
																textSize,
																onRadioClickListener));
		// Daily is checked until setData selects a button by the event's frequency.
		checkRadioButton(ID_EVERY_DAY,null);
	}




///////////////////////////////////////////////////////////////
// データの動作を制御するインスタンスメソッド
// ・setData(RepeatableEvents)	繰り返し頻度に関するデータを設定する
///////////////////////////////////////////////////////////////
	// ラジオボタンのテキストとタグを設定する
	private void setRadioText(int id, int idStart, RepeatableEvents re){
		// テキストを設定する
		String s;
		// An interval of 1 uses the singular array as is; otherwise the plural entry is formatted
		// with the interval, e.g. 3 is inserted into it.
		if(1==re.interval){
			String ss[] = context.getResources().getStringArray(R.array.repeat_frequency_single);
			// idStart is ID_EVERY_DAY, so the index runs from 0 for daily to 3 for yearly.
			s = ss[id - idStart];
		}else{
			String ss[] = context.getResources().getStringArray(R.array.repeat_frequency_multiple);
			String t = ss[id - idStart];
			s = String.format(t,re.interval);
		}
		RepeatOptionDialog.RepeatOptionTag tag;
		// The monthly tag comes from the event and dayInfo, and its text is appended as a second
		// line.
		if(ID_EVERY_MONTH_DAY == id){
			tag = re.getMonthDayTag(context, dayInfo);
			s = s + "\n" + tag.text;
		}else{
			tag = new RepeatOptionDialog.RepeatOptionTag(re.interval);
			tag.text = s;
		}
		// Both kinds of tag end up with the event's interval, so all four buttons start with the
		// same value.
		tag.interval = re.interval;
		setUnderlineText(id,s);
		findViewById(id).setTag(tag);
	}



	@Override
	public void setData(RepeatableEvents re, Calendar dayInfo){
		// メンバー変数を更新する
		repEvents = re;
		// dayInfo must be stored before setRadioText runs, because the monthly tag is built from
		// it.
		this.dayInfo = dayInfo;

		interval = re.interval;
		setRadioText(ID_EVERY_DAY,ID_EVERY_DAY,re);
		setRadioText(ID_EVERY_WEEK,ID_EVERY_DAY,re);
		setRadioText(ID_EVERY_MONTH_DAY,ID_EVERY_DAY,re);
		setRadioText(ID_EVERY_YEAR,ID_EVERY_DAY,re);

		// 繰り返しに用いられている周期に従って、ラジオボタンをチェックする
		switch(re.frequency)
		{
			// Calendar constants and RepeatableEvents.WEEKLY map to buttons; any other frequency
			// leaves the current check unchanged.
			case Calendar.YEAR: // 毎年
				checkRadioButton(ID_EVERY_YEAR,null);
				break;
			case Calendar.MONTH: // 毎月
				checkRadioButton(ID_EVERY_MONTH_DAY,null);
				break;
			case RepeatableEvents.WEEKLY: // 毎週
				checkRadioButton(ID_EVERY_WEEK,null);
				break;
			case Calendar.DATE: // 毎日
				checkRadioButton(ID_EVERY_DAY,null);
				break;
			default:
		}
	}



	private String getEveryText(int index, int interval){
		String ret;
		// Only an interval above 1 uses the plural form; 1, 0 or negative values give the singular
		// text.
		if(interval > 1){
			String ss[] = context.getResources().getStringArray(R.array.repeat_frequency_multiple);
			String s = ss[index];
			ret = String.format(s,interval);
		}else{
			String ss[] = context.getResources().getStringArray(R.array.repeat_frequency_single);
			String s = ss[index];
      ret = s;

		}
		return ret;
	}


	private String getMonthDayText(RepeatableEvents re, int interval, String text){
		// テキストを作成する
		String s = RepeatOptionDialog.retrieveIntervalText(context,
														2,
														interval);
		// The result has two lines: the interval text, then the day rule text.
		return String.format("%s\n%s",s,text);
	}


	// 現在のラジオボタンの状態を文字列として、返す
	public String getFrequencyString(Calendar cal){
		String ret=null;
		String fmt = "%s=%s;";
		switch(getCheckedRadioButtonId()){
			case ID_EVERY_DAY: // 毎日
				ret = String.format(fmt, RepeatableEvents.S_FREQ, RepeatableEvents.S_DAILY);
				break;
			case ID_EVERY_WEEK: // 毎週
				ret = String.format(fmt, RepeatableEvents.S_FREQ, RepeatableEvents.S_WEEKLY);
				break;
			case ID_EVERY_MONTH_DAY: // 毎月
				{
					RepeatOptionDialog.RepeatOptionTag tag = (RepeatOptionDialog.RepeatOptionTag)
																	findViewById(ID_EVERY_MONTH_DAY).getTag();
					ret = String.format(fmt, RepeatableEvents.S_FREQ,
																		RepeatableEvents.S_MONTHLY);
					// The monthly fragment is followed by the tag's own rule, set by setData or by
					// the dialog.
					ret = ret + tag.rule;
				}
				break;
			case ID_EVERY_YEAR:// 毎年
				ret = String.format(fmt, RepeatableEvents.S_FREQ, RepeatableEvents.S_YEARLY);
				break;
			default:
		}
		// Weekly with an interval of 2 gives "<S_FREQ>=<S_WEEKLY>;<S_INTERVAL>=2;".
		if(interval > 1){
			// インターバルが１より大きい場合は、rfcのフォーマットにあわせて、
			// 「INTERVAL=<インターバルの数値>;」を追加する
			ret = ret + String.format("%s=%d;", RepeatableEvents.S_INTERVAL, interval);
		}
		// The whole string is upper-cased, including the appended monthly rule.
		return ret.toUpperCase();
	}


	// 繰り返しの周期に合わせて、インターバルの数値を取り出す
	private int getRadioInterval(int id){
		// Returns 1 when the view or its tag is missing, so the dialog's default choice becomes 0.
		View view = findViewById(id);
		int itv = 1;
		if(null != view){
			Object tag = view.getTag();
			if(null != tag){
				itv = ((RepeatOptionDialog.RepeatOptionTag)tag).interval;
			}
		}
		return itv;
	}


///////////////////////////////////////////////////////
// Fragmentの動作を制御するためのライフサイクルメソッド
// ・ワンタイムイベントの時修正してください
///////////////////////////////////////////////////////
	public void saveState(Bundle state){
		int radioId = getCheckedRadioButtonId();
		state.putInt(K_RADIO_CHECKED_ID, radioId);
		// The interval saved is read from the checked button's tag, not from the interval field.
		state.putInt(K_INTERVAL, getRadioInterval(radioId));
	}


	public void loadState(Bundle state){
		int id = state.getInt(K_RADIO_CHECKED_ID);
		interval = state.getInt(K_INTERVAL);
		// repEvents comes from setData, which must have run so the tags checkRadio reads already
		// exist.
		checkRadio(id, interval, repEvents);
	}


	private void checkRadio(int id, int interval, RepeatableEvents re){
		RepeatOptionDialog.RepeatOptionTag tag =
									(RepeatOptionDialog.RepeatOptionTag)findViewById(id).getTag();
		// The existing tag is changed in place, so the monthly tag keeps its text and rule from
		// setData.
		tag.interval = interval;

		switch(id){
			case ID_EVERY_DAY:
			case ID_EVERY_WEEK:
			case ID_EVERY_YEAR:
				// The array index is id - ID_EVERY_DAY, e.g. weekly gives 1.
				checkRadioButton(id, getEveryText(id - ID_EVERY_DAY, interval));
				break;
			// The monthly day rule is not saved, so its text comes from the tag setData made.
			case ID_EVERY_MONTH_DAY:
				checkRadioButton(id, getMonthDayText(re, interval, tag.text));
				break;
			// An unknown id is not re-checked.
			default:
		}
	}
}
