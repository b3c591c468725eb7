/*
 * Progress dialog that runs a subclass's backgroundTask on a new thread and reports progress back
 * to the UI. The worker calls sendExcutedCountMessage after each item and sendSuccessMessage at
 * the end. mHandler turns these into a "done/total" label and a bar position, and finally into
 * successUpdate and dismissal.
 */
package com.teltarix.instavideo.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsario.instavine.R;

public class BaseDialog extends Dialog {
	private static final int EXECUTE_LOAD = 1;
	private static final int EXECUTE_SUCCESS = 2;

	private ProgressBar mProgressBar;
	private TextView tvLoadMessage;

	/**
	 * The total shown in the label. It is set through setAllCount, which touches views and so must
	 * come after onCreate.
	 */
	private int allCount;
	/**
	 * Incremented on the worker thread and read by the handler when it refreshes the views.
	 */
	private int succeededCount = 0;

	public BaseDialog(Context context) {
		super(context, R.style.theme_dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_progress);

		// 找到Ui
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		tvLoadMessage = (TextView) findViewById(R.id.tv_load_message);

		setCanceledOnTouchOutside(false);
	}

	/**
	 * 設定總數量
	 * 
	 * @param count
	 */
	public void setAllCount(int count) {
		allCount = count;
		tvLoadMessage.setText(succeededCount + "/" + count);
		mProgressBar.setMax(count);
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what){
			case EXECUTE_LOAD:
				loadingUpdate();
				break;
			case EXECUTE_SUCCESS:
				successUpdate();
				// successUpdate runs before dismiss, so subclasses act while the dialog is still
				// showing.
				dismiss();
				break;
			}
		}
	};

	protected void loadingUpdate() {
		tvLoadMessage.setText(succeededCount + "/" + allCount);
		mProgressBar.setProgress(succeededCount);
	}

	protected void successUpdate() {
		
	}

	/**
	 * 在新執行緒中執行背景工作
	 */
	public void excuting() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Gives the worker thread a Looper; quitSafely lets loop() run what is already
				// due and return, so the thread ends after backgroundTask.
				Looper.prepare();
				backgroundTask();
				Looper.myLooper().quitSafely();
				Looper.loop();

			}
		}).start();
	}

	protected void backgroundTask() {
	}

	protected void sendExcutedCountMessage() {
		succeededCount++;

		Message m = mHandler.obtainMessage();
		m.what = EXECUTE_LOAD;
		mHandler.sendMessage(m);
	}

	protected void sendSuccessMessage() {
		Message m = mHandler.obtainMessage();
		m.what = EXECUTE_SUCCESS;
		mHandler.sendMessage(m);
	}

}
