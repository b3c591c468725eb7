package com.loopj.android.http;

/**
 * The app's own helper: every request goes through one shared AsyncHttpClient.
 */
public class FourTeamHttpClient {

	private static FourTeamHttpClient instance;
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static FourTeamHttpClient getInstance() {
		if (instance == null) {
			instance = new FourTeamHttpClient();
		}
		return instance;
	}

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		client.get(url, params, responseHandler);
	}
}
