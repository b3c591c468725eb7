/* Stand-in for the AdMob 6 SDK (com.google.ads), which no registry serves: an ad request
 * carrying nothing. */
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR
	}

	public AdRequest() {
	}
}
