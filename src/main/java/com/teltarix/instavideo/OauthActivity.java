/*
 * Runs Instagram's token sign-in in a WebView with caches cleared. shouldOverrideUrlLoading
 * watches for the redirect address and takes the token from its fragment. It stores the token
 * through MySharedPreferencesEdit and finishes with RESULT_OK, and MainActivity answers by
 * re-reading the token.
 */
package com.teltarix.instavideo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.teltarix.instavideo.data.MySharedPreferencesEdit;
import com.teltarix.instavideo.util.MyLog;
import com.zalsario.instavine.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Oauth的验证
 * 
 */
public class OauthActivity extends Activity {

	private String token;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oauth);
		WebView loginWebView = (WebView) findViewById(R.id.webView);
		loginWebView.setWebViewClient(mWebClient);
		loginWebView.clearCache(true);  
		loginWebView.clearView();  
		loginWebView.clearHistory();  
		loginWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		loginWebView.getSettings().setSavePassword(false);
		loginWebView
				.loadUrl("https://instagram.com/oauth/authorize/?client_id=YOUR_INSTAGRAM_CLIENT_ID&redirect_uri=http://justforredirect&response_type=token");
		TextView skipText = (TextView) findViewById(R.id.titleText);
		Typeface tf = Typeface.createFromAsset(getAssets(),
	                "HelveticaNeueLTPro-ThEx.otf");
		skipText.setTypeface(tf);
	}

	private WebViewClient mWebClient = new WebViewClient() {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Every navigation is loaded here and true is returned, so the WebView follows links
			// itself. The anchored pattern matches the redirect address only at the start of the
			// URL.
			view.loadUrl(url);
			Message msg = new Message();
			String regEx = "^http://justforredirect";
			Pattern p = Pattern.compile(regEx);
			Matcher m = p.matcher(url);
			if (m.find()) {
				try {
					// the fragment carries the access token, so only the part before it is logged
					MyLog.e("url-------------:" + url.split("#")[0]);
					// Takes the piece between the first and second "=" of the fragment; for a
					// fragment a=b it is b. A URL without "#" throws, the trace is printed and the
					// screen stays open.
					String s1 = url.split("#")[1].split("=")[1];
					token = s1;
					msg.what = 0;
					MySharedPreferencesEdit.getInstancePublic(
							OauthActivity.this).setTokenID(token);
					Intent intent = new Intent();
					setResult(Activity.RESULT_OK, intent);
					finish();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return true;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {

			// Any certificate error cancels the load.
			handler.cancel();
		}
	};

}
