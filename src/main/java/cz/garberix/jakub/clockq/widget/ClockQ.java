package cz.garberix.jakub.clockq.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import cz.garberix.jakub.clockq.Clock;
import cz.garberix.jakub.clockq.MainWidget;
import cz.garberix.jakub.clockq.R;
import cz.garberix.jakub.clockq.Settings;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The settings screen's way to the clock: draws it from Settings' fields through the shared Clock
 * (MainWidget.clock), pushes it to both widgets, and fetches the weather that the clock shows.
 */
public class ClockQ {

	public interface WeatherLoadedListener {
		void onWeatherLoaded();
	}

	/** The last temperature fetched, with its unit (for example 70°F), or null before the first. */
	public static String weather;

	/** When the last fetch started, in milliseconds. */
	private static long lastWeatherFetch;

	public static Bitmap getNewBitmap(Context context) {
		clock(context).updateParams();
		return Clock.getNewBitmap();
	}

	public static void updateWidget(Context context) {
		Clock clock = clock(context);
		clock.updateParams();
		clock.updateWidget();
	}

	private static Clock clock(Context context) {
		if (MainWidget.clock == null) {
			MainWidget.clock = new Clock(context.getApplicationContext(), AppWidgetManager.getInstance(context));
		}
		return MainWidget.clock;
	}

	/**
	 * When weather is enabled, fetches the temperature and the place's name of WEATHER_LOCATION in
	 * WEATHER_UNIT off the main thread; then, on the main thread, keeps the temperature, stores the
	 * name under weatherLocationName, redraws the widgets and tells the listener. A failed fetch
	 * leaves the last weather as it was.
	 */
	public static void updateWeather(Context context, final WeatherLoadedListener listener) {
		if (!Settings.WEATHER_ENABLED) {
			return;
		}
		lastWeatherFetch = System.currentTimeMillis();

		final Context app = context.getApplicationContext();
		final String unit = Settings.WEATHER_UNIT;
		final String url = app.getString(R.string.weather_url, Uri.encode(Settings.WEATHER_LOCATION), Uri.encode(unit));
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject json = new JSONObject(fetch(url));
					final String temperature = json.getInt("temp") + "\u00b0" + unit.toUpperCase();
					final String name = json.getString("name");
					main.post(new Runnable() {
						@Override
						public void run() {
							weather = temperature;
							PreferenceManager.getDefaultSharedPreferences(app).edit().putString("weatherLocationName", name).commit(); //$NON-NLS-1$
							updateWidget(app);
							if (listener != null) {
								listener.onWeatherLoaded();
							}
						}
					});
				} catch (Exception e) {
					Log.w("clockq", "Weather not loaded from " + url, e);
				}
			}
		}).start();
	}

	/** Called on each alarm tick: fetches again once the last fetch is older than the update rate. */
	public static void updateWeatherIfOld(Context context) {
		if (System.currentTimeMillis() - lastWeatherFetch >= Settings.WEATHER_UPDATE_RATE * 60000L) {
			updateWeather(context, null);
		}
	}

	private static String fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IllegalStateException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
