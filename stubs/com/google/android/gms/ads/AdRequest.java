/*
 * Stand-in for the ads library's request, which is not served here: the stand-in banner loads no
 * ads, so a request carries nothing and test devices need no special treatment.
 */
package com.google.android.gms.ads;

public final class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static final class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
