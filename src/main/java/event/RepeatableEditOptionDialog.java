/*
 * A DialogFragment that builds a warning AlertDialog whose title, and optionally three radio
 * options, come from its argument Bundle. With options shown, onShow disables OK until a radio
 * button is chosen, and the checked-change listener enables it again. On OK the checked radio id
 * is mapped to an OPTION_ constant and passed to the listener set with setOnOKClickListener, then
 * the fragment is dismissed. Cancel only dismisses.
 */
package event;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.telrivo.p103_2.R;

import main.DialogManager;
import main.MyDimension;

/**
 * 刪除對話框：刪除重複事項時，可以選擇刪除&修改的選項
 *
 */
public class RepeatableEditOptionDialog extends DialogFragment {
	public static final String K_TITLE = "title";
	public static final String K_OPTION_TEXT_1 = "option text 1";
	public static final String K_OPTION_TEXT_2 = "option text 2";
	public static final String K_OPTION_TEXT_3 = "option text 3";
	/**
	 * When this boolean argument is false or missing, no radio group is shown and OK reports
	 * OPTION_EDIT_UNREPEATABLE.
	 */
	public static final String K_EDIT_OPTION  = "edit option";
	
	// 選取的刪除選項
	public static final int OPTION_EDIT_UNREPEATABLE = 0;	// 編輯非重複項目的選項，沒有這個選項
	public static final int OPTION_EDIT_SINGLE = 1;			// 刪除單一項目
	public static final int OPTION_EDIT_FUTURE = 2;			// 刪除現在及未來的項目
	public static final int OPTION_EDIT_ALL = 3;			// 刪除全部的項目
	
	private Context context; 
	private RadioGroup editOption;
	private Button btnOK;
	private Button btnCancel;
	
	private boolean hasOptions;
	private OnOKListener listener;
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Stays empty when there are no arguments.
		String title = "";
		
		context = getActivity();
		Resources res = context.getResources();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		Bundle args = getArguments();
		
		if(args != null) {
			title = args.getString(K_TITLE);
			
			// 是否顯示重複事項的刪除/修改選項
			if(hasOptions = args.getBoolean(K_EDIT_OPTION)) {
				View rootView = View.inflate(context, R.layout.dialog_delete_option, null);
				editOption = (RadioGroup) rootView.findViewById(R.id.deleteOption);
				editOption.setOnCheckedChangeListener(onCheckedChangeListener);
				((RadioButton) rootView.findViewById(R.id.deleteSingle)).setText(args.getString(K_OPTION_TEXT_1));
				((RadioButton) rootView.findViewById(R.id.deleteFuture)).setText(args.getString(K_OPTION_TEXT_2));
				((RadioButton) rootView.findViewById(R.id.deleteAll)).setText(args.getString(K_OPTION_TEXT_3));
				
				// 增加刪除的選項rootView到dialog裏
				builder.setView(rootView);
			}
		}
		
		// 其它dialog內容設定(title, bitmap, OnClick 事件)
		builder.setIcon(R.drawable.warning)
			   .setTitle(title)
			   .setPositiveButton(res.getString(android.R.string.ok), onOK)
			   .setNegativeButton(res.getString(android.R.string.cancel), onCancel);
		
		AlertDialog dlg = builder.create();
		// OK is disabled in onShow because getButton returns the dialog's buttons only once it has
		// been shown.
		dlg.setOnShowListener(onShowListener);
		DialogManager.add(dlg);
		
		return dlg;
	}
	
	/**
	 * 在按下OK鈕之前，有選擇了刪除重複事項的選項
	 */
	private DialogInterface.OnClickListener onOK = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Without a listener nothing is reported and this handler does not call dismiss.
			if(listener != null) {
				int option = OPTION_EDIT_UNREPEATABLE;
				
				if(hasOptions) {
					// An id that matches no option, such as -1 for no choice, keeps
					// OPTION_EDIT_UNREPEATABLE.
					switch (editOption.getCheckedRadioButtonId()) {
					case R.id.deleteSingle:
						option = OPTION_EDIT_SINGLE;
						break;
					case R.id.deleteFuture:
						option = OPTION_EDIT_FUTURE;
						break;
					case R.id.deleteAll:
						option = OPTION_EDIT_ALL;
						break;
					}
				}
				
				listener.onOK(option);
				dismiss();
			}
		}
	};
	
	/**
	 * 按下取消鈕
	 */
	private DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dismiss();
		}
	};

	/**
	 * 選取了刪除的選項，要enable OK Button
	 */
	private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// btnOK is set in onShow; a choice restored before the dialog shows is read there.
			if(btnOK != null) btnOK.setEnabled(true);
		}
	};
	
	/**
	 * onShow時取得OK&cancel按鈕參考，沒有選取任何delete選項的話，不可以按下OK
	 */
	private DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {
		
		@Override
		public void onShow(DialogInterface dialog) {
			AlertDialog dlg = (AlertDialog)dialog;
			btnOK = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
			btnCancel = dlg.getButton(DialogInterface.BUTTON_NEGATIVE);
			
			// RadioGroup reports -1 when nothing is checked. hasOptions is tested first because
			// editOption is null without options.
			if(hasOptions && editOption.getCheckedRadioButtonId() == -1) {
				btnOK.setEnabled(false);
			}
			
			// 修改按鈕字型大小
			int ts = MyDimension.get(R.dimen.EEDD_BUTTON_TEXT_SIZE);
			btnOK.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
			btnCancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, ts);
		}
	};
	
	/**
	 * The listener receives one of the OPTION_ constants when OK is pressed.
	 */
	public void setOnOKClickListener(OnOKListener l) {
		listener = l;
	}
	
	public interface OnOKListener {
		abstract void onOK(int option);
	}
}
