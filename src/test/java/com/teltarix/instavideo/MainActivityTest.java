/*
 * Checks MainActivity under Robolectric: on a start, the title text, its non-default font and
 * which layouts show, and that a rating prompt appears only on the fourth start in a test, with
 * its positive button opening the app's store page.
 */
package com.teltarix.instavideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalsario.instavine.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainActivityTest extends AppTestBase {

	@Test
	public void startShowsTitleInAssetFontAndConnectButton() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();

		TextView name = (TextView) main.findViewById(R.id.mainNameText);
		assertEquals(main.getString(R.string.app_name), name.getText().toString());
		// Any typeface other than the default shows that a font was applied to the title.
		assertNotEquals(Typeface.DEFAULT, name.getTypeface());
		assertEquals(View.VISIBLE, main.findViewById(R.id.instagramLayout).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.loginOutLayout).getVisibility());
	}

	@Test
	public void fourthStartAsksToRateAndOpensTheStorePage() {
		// Three starts pass with no dialog, so the launch count carries across activity instances
		// and the prompt waits for the fourth.
		for (int i = 0; i < 3; i++) {
			Robolectric.buildActivity(MainActivity.class).setup();
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(prompt);

		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs work the click posts before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.zalsario.instavine", market.getDataString());
	}
}
