/*
 * Stand-in for the ads library's banner size, which is not served here.
 */
package com.google.android.gms.ads;

public final class AdSize {

	/** Full width, 50 dp high. */
	public static final AdSize SMART_BANNER = new AdSize(50);

	final int heightDp;

	private AdSize(int heightDp) {
		this.heightDp = heightDp;
	}
}
