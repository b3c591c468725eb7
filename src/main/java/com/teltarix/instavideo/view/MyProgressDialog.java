/*
 * Shows a "done/total" label and a bar, updated by direct calls rather than through a handler as
 * in BaseDialog, so callers must update it on the UI thread.
 */
package com.teltarix.instavideo.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsario.instavine.R;

/**
 * 進度條對話盒
 * 
 */
public class MyProgressDialog extends Dialog {

	private ProgressBar mProgressBar;
	private TextView tvLoadMessage;

	/**
	 * Read only in onCreate, so setAllCount must be called before the dialog is first shown for it
	 * to reach the label and the bar's maximum.
	 */
	private int allCount;
	private int succeededCount = 0;

	public MyProgressDialog(Context context) {
		super(context, R.style.theme_dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_progress);

		// 找到Ui
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		tvLoadMessage = (TextView) findViewById(R.id.tv_load_message);

		tvLoadMessage.setText(succeededCount + "/" + allCount);
		mProgressBar.setMax(allCount);

		setCanceledOnTouchOutside(false);
	}

	/**
	 * 更新進度多一個
	 */
	public void updateProgress() {
		succeededCount++;
		loadingUpdate();
	}

	/**
	 * 更新多少數進度
	 */
	public void updateProgress(int count) {
		// Adds to the running count: with a total of 5, updateProgress(2) then updateProgress()
		// shows "3/5".
		succeededCount += count;
		loadingUpdate();
	}

	/**
	 * 設定全部總數
	 */
	public void setAllCount(int count) {
		allCount = count;
	}

	protected void loadingUpdate() {

		tvLoadMessage.setText(succeededCount + "/" + allCount);
		mProgressBar.setProgress(succeededCount);
	}

}
