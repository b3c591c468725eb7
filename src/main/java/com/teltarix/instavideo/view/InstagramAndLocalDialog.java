/*
 * Lets the user pick a photo source, the device or Instagram, and opens ChooseImageActivity for a
 * result on the host activity. Any click first notifies the optional listener, then launches the
 * chosen source and always dismisses the dialog. Choosing Instagram needs a stored token; without
 * one it only shows a not-logged-in toast.
 */
package com.teltarix.instavideo.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.teltarix.instavideo.ChooseImageActivity;
import com.teltarix.instavideo.ChooseImageResultActivity;
import com.teltarix.instavideo.data.MySharedPreferencesEdit;
import com.zalsario.instavine.R;

/**
 * 選擇instagram還是local的對話盒
 * 
 */
public class InstagramAndLocalDialog extends Dialog implements
		android.view.View.OnClickListener {
	/**
	 * A static flag that either button sets to true, including the Instagram case without a token;
	 * nothing here resets it.
	 */
	public static Boolean statusAddPhoto = false;

	/**
	 * An Activity rather than a Context, because startActivityForResult is needed so the result
	 * comes back to it.
	 */
	private Activity mContext;

	private Button btnLocal;
	private Button btnInstagram;
	private OnClickListener mOnClickListener;

	public InstagramAndLocalDialog(Activity context,
			OnClickListener onClickListener) {
		super(context, R.style.theme_dialog);
		this.mContext = context;
		mOnClickListener = onClickListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_instagram_and_local);

		// 設定寬滿佈,要在setContentView之後
		getWindow().getAttributes().width = WindowManager.LayoutParams.MATCH_PARENT;

		// 找到UI
		btnLocal = (Button) findViewById(R.id.btn_choose_local);
		btnInstagram = (Button) findViewById(R.id.btn_choose_instagram);

		// 加入事件
		btnLocal.setOnClickListener(this);
		btnInstagram.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		// The listener hears every click, whichever button, before any activity starts.
		if (mOnClickListener != null)
			mOnClickListener.onClick();

		// 點地端資料集
		if (v == btnLocal) {
			statusAddPhoto = true;
			// The local choice carries no extras; only the Instagram intent has a "url" extra.
			Intent localIntent = new Intent(mContext, ChooseImageActivity.class);
			// Both choices use the same request code, so the result doesn't show which source was picked.
			mContext.startActivityForResult(localIntent, ChooseImageResultActivity.REQUEST_CODE_ADD_PHOTO);
		}

		// 點ins
		if (v == btnInstagram) {
			statusAddPhoto = true;
			MySharedPreferencesEdit mShareEdit = MySharedPreferencesEdit
					.getInstancePublic(mContext);

			if (mShareEdit.getTokenID() != null) {
				Intent instaIntent = new Intent(mContext,
						ChooseImageActivity.class);
				Bundle bundle = new Bundle();
				// The token from shared preferences goes into the query of the feed URL, which
				// ChooseImageActivity receives under the key "url".
				String url = "https://api.instagram.com/v1/users/self/feed?access_token="
						+ mShareEdit.getTokenID();
				bundle.putString("url", url);
				instaIntent.putExtras(bundle);

				mContext.startActivityForResult(instaIntent, ChooseImageResultActivity.REQUEST_CODE_ADD_PHOTO);
			} else
				Toast.makeText(mContext, R.string.has_not_login,
						Toast.LENGTH_SHORT).show();
		}

		dismiss();
	}

	public static interface OnClickListener {
		void onClick();
	}
}
