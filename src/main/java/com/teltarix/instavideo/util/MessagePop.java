/*
 * Shows the string resource resId as a short toast.
 */
package com.teltarix.instavideo.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short messages for the user.
 */
public class MessagePop {

	public static void ToastMessage(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}
}
