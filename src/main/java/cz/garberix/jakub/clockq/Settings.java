/*
 * Holds the clock widget's configuration as process-wide static fields that other code reads
 * directly. load copies every value from the default SharedPreferences into the fields, falling
 * back to a built-in default for each key. saveEdits writes back only the layout values (bounds,
 * scales, rotations) of the five elements: time, date, AM/PM, weather and battery. clear wipes the
 * stored preferences and calls load, so every field returns to load's defaults. Until load has run
 * once, fields keep their initializer values or stay zero, null or false, so callers need load
 * before reading them.
 */
package cz.garberix.jakub.clockq;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

public class Settings {

	/**
	 * Reference canvas size in pixels; every default bounds rectangle below fits inside 414 by
	 * 258.
	 */
	public static int TOTAL_WIDTH = 414;
	public static int TOTAL_HEIGHT = 258;
	
	/**
	 * Rects take left, top, right, bottom, so the time area spans 405 by 163 pixels (412-7,
	 * 208-45). These initializers hold only until load replaces them, and load's defaults differ
	 * slightly, for example time top 55 and bottom 203.
	 */
	public static Rect TIME_BOUNDS = new Rect(7, 45, 412, 208);
	public static Rect DATE_BOUNDS = new Rect(7, 7, 305, 40);
	public static Rect AMPM_BOUNDS = new Rect(309, 7, 407, 40);
	public static Rect WEATHER_BOUNDS = new Rect(209, 218, 407, 251);
	public static Rect BATTERY_BOUNDS = new Rect(7, 218, 255, 251);
	
	/**
	 * Per-element scale factors and rotations stay 1 and 0 until load or an editor changes them;
	 * saveEdits persists them together with the bounds.
	 */
	public static float TIME_SCALE = 1;
	public static float DATE_SCALE = 1;
	public static float AMPM_SCALE = 1;
	public static float WEATHER_SCALE = 1;
	public static float BATTERY_SCALE = 1;

	public static int BATTERY_ROT = 0;
	public static int WEATHER_ROT = 0;
	public static int AMPM_ROT = 0;
	public static int DATE_ROT = 0;
	public static int TIME_ROT = 0;
	
	public static int AMPM_COLOR;
	public static int WEATHER_COLOR;
	public static int BATTERY_COLOR;
	
	public static boolean SHADOW;
	public static boolean STROKE_MODE;
	
	public static int OPACITY;
	
	public static String WEATHER_UNIT;
	public static String WEATHER_STYLE;
	public static boolean STRETCH;
	public static String FONT;
	public static int COLOR;
	public static int DATE_COLOR;
	public static boolean CLICK_APP_ENABLED;
	public static String CLICK_APP;
	public static boolean WEATHER_AUTO;
	/**
	 * Fallback pattern for DATE_FORMAT when the dateformat key is absent.
	 */
	static String sDateFormatDefault = "d.M.yyyy";
	public static String DATE_FORMAT;
	public static int WEATHER_UPDATE_RATE;
	public static int SHADOW_COLOR;
	public static boolean IS_24;
	public static boolean LEADING_ZERO;
	public static int SCALE;
	public static int ROTATE_ANGLE;
	/**
	 * Starts true, but load replaces it with the stored value, whose default is false.
	 */
	public static boolean BOLD_HOURS = true;
	public static boolean WEATHER_ENABLED;
	public static String WEATHER_LOCATION;
	public static String WEATHER_LOCATION_NAME;
	public static boolean DATE;
	public static boolean AMPM;
	public static boolean BATTERY;

    /**
     * Each call builds new bounds Rects, so a Rect reference taken before the call is no longer
     * the one held in these fields.
     */
    public static void load(Context context) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

		WEATHER_UNIT = sp.getString("weatherUnit", "f"); //$NON-NLS-1$ //$NON-NLS-2$
		WEATHER_STYLE = sp.getString("weatherStyle", "temp"); //$NON-NLS-1$ //$NON-NLS-2$
		
		FONT = sp.getString("font", "Roboto-Light.ttf"); //$NON-NLS-1$ //$NON-NLS-2$
		// Color.parseColor throws IllegalArgumentException for a stored string it cannot parse,
		// which aborts load and leaves every later field unchanged.
		COLOR = Color.parseColor(sp.getString("color", "#ffffff")); //$NON-NLS-1$ //$NON-NLS-2$
		DATE_COLOR = Color.parseColor(sp.getString("dateColor", "#ffffff")); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Each element's bounds come from four separate int keys, so a partly stored set mixes
		// stored edges with default ones.
		TIME_BOUNDS = new Rect(sp.getInt("timeLeft", 7), sp.getInt("timeTop", 55), sp.getInt("timeRight", 412), sp.getInt("timeBottom", 203)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		DATE_BOUNDS = new Rect(sp.getInt("dateLeft", 7), sp.getInt("dateTop", 7), sp.getInt("dateRight", 305), sp.getInt("dateBottom", 50)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		AMPM_BOUNDS = new Rect(sp.getInt("ampmLeft", 309), sp.getInt("ampmTop", 7), sp.getInt("ampmRight", 407), sp.getInt("ampmBottom", 50)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		WEATHER_BOUNDS = new Rect(sp.getInt("weatherLeft", 209), sp.getInt("weatherTop", 208), sp.getInt("weatherRight", 407), sp.getInt("weatherBottom", 251)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		BATTERY_BOUNDS = new Rect(sp.getInt("batteryLeft", 7), sp.getInt("batteryTop", 208), sp.getInt("batteryRight", 255), sp.getInt("batteryBottom", 251)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		
		TIME_SCALE = sp.getFloat("timeScale", 1); //$NON-NLS-1$
		DATE_SCALE = sp.getFloat("dateScale", 1); //$NON-NLS-1$
		AMPM_SCALE = sp.getFloat("ampmScale", 1); //$NON-NLS-1$
		WEATHER_SCALE = sp.getFloat("weatherScale", 1); //$NON-NLS-1$
		BATTERY_SCALE = sp.getFloat("batteryScale", 1); //$NON-NLS-1$
		
		TIME_ROT = sp.getInt("timeRot", 0); //$NON-NLS-1$
		DATE_ROT = sp.getInt("dateRot", 0); //$NON-NLS-1$
		AMPM_ROT = sp.getInt("ampmRot", 0); //$NON-NLS-1$
		WEATHER_ROT = sp.getInt("weatherRot", 0); //$NON-NLS-1$
		BATTERY_ROT = sp.getInt("batteryRot", 0); //$NON-NLS-1$
		
		AMPM_COLOR = Color.parseColor(sp.getString("ampmColor", "#ffffff")); //$NON-NLS-1$ //$NON-NLS-2$
		WEATHER_COLOR = Color.parseColor(sp.getString("weatherColor", "#ffffff")); //$NON-NLS-1$ //$NON-NLS-2$
		BATTERY_COLOR = Color.parseColor(sp.getString("batteryColor", "#ffffff")); //$NON-NLS-1$ //$NON-NLS-2$
		
		SHADOW = sp.getBoolean("shadow", false); //$NON-NLS-1$
		STROKE_MODE = sp.getBoolean("strokemode", false); //$NON-NLS-1$
		
		OPACITY = sp.getInt("opacity", 90); //$NON-NLS-1$
		
		CLICK_APP_ENABLED = sp.getBoolean("clickAppEnabled", true); //$NON-NLS-1$
		// With no stored choice, the click target defaults to this app's own package name.
		CLICK_APP = sp.getString("clickApp", context.getPackageName()); //$NON-NLS-1$
		
		// The rate is stored as a string: blank or whitespace-only text falls back to 10, but any
		// other non-numeric text makes Integer.parseInt throw NumberFormatException.
		String tmp = sp.getString("weatherUpdateRate", "10"); //$NON-NLS-1$ //$NON-NLS-2$
		if(tmp.trim().equals("")) tmp = "10"; //$NON-NLS-1$ //$NON-NLS-2$
        WEATHER_UPDATE_RATE = Integer.parseInt(tmp);
        
        // The default is a color name rather than a hex code, which Color.parseColor also accepts.
        SHADOW_COLOR = Color.parseColor(sp.getString("shadowColor", "black")); //$NON-NLS-1$ //$NON-NLS-2$
        // With no stored choice, this follows the device's 24-hour setting as it is at load time.
        IS_24 = sp.getBoolean("2412", DateFormat.is24HourFormat(context)); //$NON-NLS-1$
        
        WEATHER_LOCATION = sp.getString("weatherLocation", "2459115"); //$NON-NLS-1$ //$NON-NLS-2$
        WEATHER_LOCATION_NAME = sp.getString("weatherLocationName", "New York, United States"); //$NON-NLS-1$ //$NON-NLS-2$
        
        DATE_FORMAT = sp.getString("dateformat", sDateFormatDefault); //$NON-NLS-1$
        ROTATE_ANGLE = sp.getInt("rotate", 0); //$NON-NLS-1$
        SCALE = sp.getInt("scale",100); //$NON-NLS-1$
        BOLD_HOURS = sp.getBoolean("boldHours", false); //$NON-NLS-1$
        
        DATE = sp.getBoolean("date", false); //$NON-NLS-1$
        AMPM = sp.getBoolean("ampm", false); //$NON-NLS-1$
        BATTERY = sp.getBoolean("battery", false); //$NON-NLS-1$
        LEADING_ZERO = sp.getBoolean("leading_zero", false); //$NON-NLS-1$
        WEATHER_ENABLED = sp.getBoolean("weatherEnabled", false); //$NON-NLS-1$
        WEATHER_AUTO = sp.getBoolean("weatherAuto", true); //$NON-NLS-1$
        STRETCH = sp.getBoolean("stretch",false); //$NON-NLS-1$
    }
    
    /**
     * Runs on the caller's thread, because the Runnable is created and its run called at once
     * rather than posted. Only bounds, scales and rotations are written, so in-memory changes to
     * any other field are not persisted here.
     */
    public static void saveEdits(final Context context) {
    	new Runnable() {
    		@SuppressLint("NewApi")
			@Override
    		public void run() {
    	    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    	    	
    	    	SharedPreferences.Editor e = sp.edit();
    	    	e.putInt("timeLeft", TIME_BOUNDS.left).putInt("timeTop", TIME_BOUNDS.top).putInt("timeRight", TIME_BOUNDS.right).putInt("timeBottom", TIME_BOUNDS.bottom); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    	    	e.putInt("dateLeft", DATE_BOUNDS.left).putInt("dateTop", DATE_BOUNDS.top).putInt("dateRight", DATE_BOUNDS.right).putInt("dateBottom", DATE_BOUNDS.bottom); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    	    	e.putInt("ampmLeft", AMPM_BOUNDS.left).putInt("ampmTop", AMPM_BOUNDS.top).putInt("ampmRight", AMPM_BOUNDS.right).putInt("ampmBottom", AMPM_BOUNDS.bottom); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    	    	e.putInt("weatherLeft", WEATHER_BOUNDS.left).putInt("weatherTop", WEATHER_BOUNDS.top).putInt("weatherRight", WEATHER_BOUNDS.right).putInt("weatherBottom", WEATHER_BOUNDS.bottom); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    	    	e.putInt("batteryLeft", BATTERY_BOUNDS.left).putInt("batteryTop", BATTERY_BOUNDS.top).putInt("batteryRight", BATTERY_BOUNDS.right).putInt("batteryBottom", BATTERY_BOUNDS.bottom); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    	    	
    	    	e.putFloat("timeScale", TIME_SCALE); //$NON-NLS-1$
    	    	e.putFloat("dateScale", DATE_SCALE); //$NON-NLS-1$
    	    	e.putFloat("ampmScale", AMPM_SCALE); //$NON-NLS-1$
    	    	e.putFloat("weatherScale", WEATHER_SCALE); //$NON-NLS-1$
    	    	e.putFloat("batteryScale", BATTERY_SCALE); //$NON-NLS-1$
    	    	
    	    	e.putInt("timeRot", TIME_ROT); //$NON-NLS-1$
    	    	e.putInt("dateRot", DATE_ROT); //$NON-NLS-1$
    	    	e.putInt("ampmRot", AMPM_ROT); //$NON-NLS-1$
    	    	e.putInt("weatherRot", WEATHER_ROT); //$NON-NLS-1$
    	    	e.putInt("batteryRot", BATTERY_ROT); //$NON-NLS-1$
    	    	
    	    	// apply exists from API 9 and writes to disk asynchronously, while older versions
    	    	// use the blocking commit. Either way the in-memory preferences are updated before
    	    	// the call returns.
    	    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
    	    		e.apply();
    	    	else e.commit();
    		}
    	}.run();
    }

	@SuppressLint("NewApi")
    public static void clear(Context context) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Clear all the current settings
		SharedPreferences.Editor e = sp.edit().clear();
		// apply updates the in-memory preferences at once, so the load below already sees the
		// cleared map even while the disk write is still pending.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
    		e.apply();
    	else e.commit();
		
    	// Reload settings, now falling back to the defaults
    	load(context);
    }
    
}
