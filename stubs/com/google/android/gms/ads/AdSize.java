// Plain stand-in for the Google Mobile Ads service, which is not served by the project's registries.
// It keeps only the members the launcher calls.
package com.google.android.gms.ads;

public final class AdSize {
	/**
	 * Holds no dimensions here; the real BANNER is 320 by 50 density-independent pixels.
	 */
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
