/*
 * Yes/no confirmation dialog that passes the choice to a DialogEvent and then closes itself. The
 * title text and the event are stored beforehand and used in onCreate and onClick.
 */
package com.teltarix.instavideo.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zalsario.instavine.R;

/**
 * 是否要刪除所有檔案的對話盒
 * 
 */
public class RemoveAllDialog extends Dialog implements
		android.view.View.OnClickListener {

	private TextView mTitle;
	private String mTitleStr;

	private Button btnYes;
	private Button btnNo;
	private DialogEvent mDialogEvent;

	public RemoveAllDialog(Context context) {
		super(context, R.style.theme_dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_remove_all);
		// 設定寬滿佈,要在setContentView之後
		getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;
		setCanceledOnTouchOutside(false);

		// findViewById
		mTitle = (TextView) findViewById(R.id.txt_title);
		// A title set after the dialog was created is not shown, since the text is applied only
		// here.
		if (mTitleStr != null)
			mTitle.setText(mTitleStr);
		btnYes = (Button) findViewById(R.id.btn_yes);
		btnNo = (Button) findViewById(R.id.btn_no);

		// 加入監聽
		btnYes.setOnClickListener(this);
		btnNo.setOnClickListener(this);
	}

	public void setDialogEvent(DialogEvent dialogEvent) {
		mDialogEvent = dialogEvent;

	}

	/**
	 * 設定大標
	 */
	public void setTitle(String title) {
		// Takes a String, so it overloads rather than replaces Dialog.setTitle(CharSequence), and
		// String arguments resolve here.
		mTitleStr = title;
	}

	@Override
	public void onClick(View v) {

		// 點確定
		if (v == btnYes) {
			// setDialogEvent must be called first, because the event is called without a null
			// check.
			mDialogEvent.yes();
		}

		// 點取消
		if (v == btnNo) {
			mDialogEvent.no();
		}

		dismiss();
	}

	/**
	 * 對話盒事件
	 * 
	 */
	public static interface DialogEvent {
		void yes();

		void no();
	}

}
