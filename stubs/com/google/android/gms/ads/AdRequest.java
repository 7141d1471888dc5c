/*
 * Stand-in for the ad service's request: a plain object that asks for nothing. No ad is loaded.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
