/*
 * Process-wide singleton over a private SharedPreferences file holding four string values: token,
 * logo URL, name and user id. Setters put each value through one shared Editor and commit it at
 * once. Getters return null when a key was never set.
 */
package com.teltarix.instavideo.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressLint("CommitPrefEdits")
public class MySharedPreferencesEdit {

	private static SharedPreferences sPreferences;
	private SharedPreferences.Editor editor;
	private static MySharedPreferencesEdit _instance = null;

	private MySharedPreferencesEdit(Context context) {
		sPreferences = context.getSharedPreferences("MySharedPreferencesEdit", Context.MODE_PRIVATE);
		editor = sPreferences.edit();
	}

	/**
	 * The first Context passed here builds the instance; later calls ignore ct and return that
	 * same instance.
	 */
	public static MySharedPreferencesEdit getInstancePublic(Context ct) {
		if (_instance == null) {
			_instance = new MySharedPreferencesEdit(ct);
		}
		return _instance;
	}

	public void setTokenID(String TokenID) {
		// commit writes synchronously before returning, blocking the calling thread. The same
		// Editor is reused by every setter.
		editor.putString("TokenID", TokenID).commit();
	}

	public String getTokenID() {
		return sPreferences.getString("TokenID", null);
	}

	public void setUserInstagramLogoUrl(String UserInstagramLogoUrl) {
		editor.putString("UserInstagramLogoUrl", UserInstagramLogoUrl).commit();
	}

	public String getUserInstagramLogoUrl() {
		return sPreferences.getString("UserInstagramLogoUrl", null);
	}

	public void setUserInstagramName(String UserInstagramName) {
		editor.putString("UserInstagramName", UserInstagramName).commit();
	}

	public String getUserInstagramName() {
		return sPreferences.getString("UserInstagramName", null);
	}

	public void setUserId(String UserId) {
		editor.putString("UserId", UserId).commit();
	}

	public String getUserId() {
		return sPreferences.getString("UserId", null);
	}

}
