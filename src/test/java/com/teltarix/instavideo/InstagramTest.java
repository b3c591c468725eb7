/*
 * Robolectric tests of the Instagram account flow against the local Instagram server from the base
 * class. signIn drives the OAuth screen by handing its web view the redirect the server returns,
 * then passes the result back to the main screen. Later tests start from that signed-in state to
 * check sign-out, picking recent photos, and how a refused token is handled.
 */
package com.teltarix.instavideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.teltarix.instavideo.data.MySharedPreferencesEdit;
import com.teltarix.instavideo.host.InstagramServer;
import com.zalsario.instavine.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class InstagramTest extends AppTestBase {

	private MySharedPreferencesEdit preferences(MainActivity main) {
		// The preferences singleton is cleared by the base class before each test, so every test
		// starts with no stored account.
		return MySharedPreferencesEdit.getInstancePublic(main);
	}

	/** Connects from the main screen: the sign-in page redirects with a token, as a browser sees it. */
	private MainActivity signIn() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		main.findViewById(R.id.instagramLayout).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(OauthActivity.class.getName(), request.intent.getComponent().getClassName());
		OauthActivity oauth = Robolectric.buildActivity(OauthActivity.class, request.intent).setup().get();
		WebView web = (WebView) oauth.findViewById(R.id.webView);
		// The server answers the authorize URL the web view loaded with the redirect a browser
		// would follow, which carries the token.
		String redirect = InstagramServer.followAuthorize(shadowOf(web).getLastLoadedUrl());
		// Feeding the redirect to the web view client lets the OAuth screen read the token and
		// finish, as if the page had navigated.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
		assertTrue(oauth.isFinishing());
		// The OAuth result is handed back to the main screen by hand, because activities in this
		// test are built one by one.
		shadowOf(main).receiveResult(request.intent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
		final TextView name = (TextView) main.findViewById(R.id.userNameText);
		// The profile request runs in the background, so the test waits until the server's
		// username is shown.
		waitFor("the user's name", () -> instagram.getUsername().equals(name.getText().toString()));
		return main;
	}

	@Test
	public void signInShowsTheUserAndKeepsTheToken() throws Exception {
		MainActivity main = signIn();

		assertEquals(View.VISIBLE, main.findViewById(R.id.loginOutLayout).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.instagramLayout).getVisibility());
		assertNotNull(preferences(main).getTokenID());
		assertEquals(instagram.getUserId(), preferences(main).getUserId());
		assertTrue(preferences(main).getUserInstagramLogoUrl().endsWith("/profile.jpg"));
	}

	@Test
	public void signOutAsksAndYesForgetsTheUser() throws Exception {
		MainActivity main = signIn();
		String token = preferences(main).getTokenID();

		main.findViewById(R.id.signOutText).performClick();
		// Answering no keeps the token. Only yes clears the token and name and brings back the
		// connect button.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
		assertEquals(token, preferences(main).getTokenID());

		main.findViewById(R.id.signOutText).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
		assertNull(preferences(main).getTokenID());
		assertNull(preferences(main).getUserInstagramName());
		assertEquals(View.VISIBLE, main.findViewById(R.id.instagramLayout).getVisibility());
	}

	@Test
	public void recentPhotosFillTheGridAndTwoChosenFillTheBucket() throws Exception {
		MainActivity main = signIn();
		main.findViewById(R.id.loginInstagramLayout).performClick();
		Intent recent = shadowOf(main).getNextStartedActivity();
		ChooseImageActivity choose = Robolectric.buildActivity(ChooseImageActivity.class, recent).setup().visible().get();
		final GridView grid = (GridView) choose.findViewById(R.id.image_gridview);
		final int count = instagram.mediaNames().size();
		// Waits until the grid has both an adapter and laid-out children for every photo, because
		// performClick needs the cell views to exist.
		waitFor("the recent photos", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == count
				&& grid.getChildCount() == count);

		grid.getChildAt(0).performClick();
		grid.getChildAt(2).performClick();
		assertEquals(choose.getString(R.string.xliff_selected_count, 2),
				((TextView) choose.findViewById(R.id.navigation_title)).getText().toString());
		choose.findViewById(R.id.btn_accept).performClick();

		assertEquals(2, ChoosedImagesBucket.getInstance().getImagesCount());
		// The bucket keeps the tap order, so its second image is the third media item.
		assertTrue(ChoosedImagesBucket.getInstance().getImage(1).imagePath.endsWith(instagram.mediaNames().get(2)));
		assertEquals(ChooseImageResultActivity.class.getName(),
				shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refusedTokenClosesTheProgressDialog() {
		// The server now rejects every token, and a revoked token is stored before the main screen
		// starts its profile request.
		instagram.forgetTokens();
		MySharedPreferencesEdit.getInstancePublic(RuntimeEnvironment.getApplication())
				.setTokenID("revoked");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		final Dialog progress = ReflectionHelpers.getField(main, "pDialog");

		waitFor("the failed profile request", () -> shadowOf(progress).hasBeenDismissed());
		assertFalse(progress.isShowing());
		assertFalse(main.isFinishing());
		// After the rejected request the progress dialog is dismissed, the screen stays open and
		// no username is shown.
		assertEquals("", ((TextView) main.findViewById(R.id.userNameText)).getText().toString());
	}
}
