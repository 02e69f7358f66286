// Plain stand-in for the Google Mobile Ads service, which is not served by the project's registries.
// It keeps only the members the launcher calls; all of them do nothing.
package com.google.android.gms.ads;

public final class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	private AdRequest() {
	}

	public static final class Builder {
		/**
		 * The device ID is ignored and no list is kept here, whereas the real builder records it
		 * so that device gets test ads.
		 */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
