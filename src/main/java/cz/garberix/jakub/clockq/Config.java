package cz.garberix.jakub.clockq;

/**
 * Build-wide switches: whether premium is owned (set from the billing inventory by SettingsApp),
 * whether this is the separate premium package, and the devices that get test ads.
 */
public class Config {

	public static boolean isPremium = false;

	/** False: this build sells premium in-app instead of being the premium package itself. */
	public static final boolean PREMIUM_APK = false;

	public static final String[] TEST_DEVICES = {};
}
