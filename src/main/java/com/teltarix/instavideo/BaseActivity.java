/*
 * Common Activity base for the screens here; it adds no behavior of its own.
 */
package com.teltarix.instavideo;

import android.app.Activity;

public class BaseActivity extends Activity {

}
