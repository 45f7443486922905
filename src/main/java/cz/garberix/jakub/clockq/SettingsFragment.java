/*
 * Runs the clock widget's preferences screen. onActivityCreated loads the settings XML, and init
 * then sets up the banner ad, the tracker, the preview image and the preference click handlers.
 * Every write to the default shared preferences comes back through onSharedPreferenceChanged,
 * which reloads Settings, updates the widget and redraws the preview. The clock editor returns
 * through onActivityResult, where skipResponseToPreferenceChange stops the save from re-entering
 * the listener. Several calls cast getActivity() to SettingsApp, so that must be the host.
 */
package cz.garberix.jakub.clockq;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import cz.garberix.jakub.clockq.widget.ClockQ;
import cz.garberix.jakub.dialogs.RateDialog;
import cz.garberix.jakub.jkutils.JKUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsFragment extends PreferenceListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Fixed id so that init can find a banner it already added to mainLayout and reuse it.
	 */
	private final static int AD_VIEW_ID = 879821793;

	private ImageView preview;
	private AdView adView;

	private int mListPos;
	
	/**
	 * True only while Settings.saveEdits runs in onActivityResult, so the writes it makes do not
	 * reload Settings halfway through the save.
	 */
	private boolean skipResponseToPreferenceChange = false;

	private GoogleAnalyticsTracker tracker;

	private boolean whiteMode = false;

	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Default the 24-hour setting to the device's format
		if(!prefs.contains("2412")) 
		{
			prefs.edit().putBoolean("2412", DateFormat.is24HourFormat(getActivity())).commit();
		}

		((android.widget.ListView) getActivity().findViewById(android.R.id.list)).setScrollingCacheEnabled(false);
		// Loaded after the 24-hour default is stored and before init, which looks up several of
		// these preferences by key.
		addPreferencesFromResource(R.xml.settings);
		init(Config.isPremium);
		((SettingsApp)getActivity()).stopLoading();
	}

	/**
	 * Shows the progress indicator, sets up ads, tracking, listeners and labels, then draws the
	 * preview and hides the indicator again; premium picks whether the banner loads and the
	 * edition in the tracked page name.
	 */
	@SuppressLint("NewApi")
	private void init(boolean premium)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		getActivity().setProgressBarIndeterminate(true);
		getActivity().setProgressBarIndeterminateVisibility(true);

		// Show changelog dialog
		int currentVersion = 0;
		// If the lookup fails, currentVersion stays 0, and that beats the stored default of -1
		// only on a first run.
		try
		{
			currentVersion = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
		} 
		catch (PackageManager.NameNotFoundException e) { }
		int lastVersion = prefs.getInt("lastVersion", -1);
		// Example: with 12 stored and version 13 installed, the changelog shows and 13 is stored,
		// so the next launch compares 13 > 13 and skips it.
		if(currentVersion > lastVersion)
		{
			showChangelogDialog();
			
			SharedPreferences.Editor e = prefs.edit().putInt("lastVersion", currentVersion);
			// apply writes asynchronously but exists only from Gingerbread on.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
				e.apply();
			else
				e.commit();
		}

		
		// The banner is created only when no view with AD_VIEW_ID exists yet, so a repeated init
		// adds no second banner.
		adView = (AdView)getActivity().findViewById(AD_VIEW_ID);
		if(adView==null)
		{
			adView = new AdView(getActivity());
			adView.setAdSize(AdSize.SMART_BANNER);
			adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adView.setId(AD_VIEW_ID);
			adView.setVisibility(View.GONE);
			
			LinearLayout layout = (LinearLayout)getActivity().findViewById(R.id.mainLayout);
			layout.addView(adView);
		}
		
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession("UA-00000000-0", getActivity());

		// For example, version 13 in the free edition gives "/SettingsApp_13_free".
		tracker.trackPageView("/SettingsApp_"+currentVersion+"_"+(premium?"pro":"free"));
		tracker.dispatch();

		if(!premium)
			loadAdvertisment();
		else
			hideAdvertisment();

		Settings.load(getActivity());

		//Update Widget and Refresh Weather

		ClockQ.updateWidget(getActivity());
		
		// The listener redraws the preview once the fetch ends, and init also draws the preview at
		// its end without waiting.
		ClockQ.updateWeather(getActivity(), new ClockQ.WeatherLoadedListener()
		{
			@Override
			public void onWeatherLoaded()
			{
				updatePreview();
			}
		});


		preview = (ImageView)getActivity().findViewById(R.id.previewImage);
		preview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v){
				// Request code 1; onActivityResult looks only at the result code.
				startActivityForResult(new Intent(getActivity(), ClockEditor.class), 1);
			}
		});

		// From here on, every preference write calls onSharedPreferenceChanged, including writes
		// made by this screen's own widgets; onDestroy unregisters the listener.
		prefs.registerOnSharedPreferenceChangeListener(this);

		Preference donate = findPreference("donate");
		Preference about = findPreference("about");

		// Premium turns the donate entry into a store link whose package Config.PREMIUM_APK picks;
		// the free edition opens the premium dialog instead.
		if(Config.isPremium)
		{
			about.setSummary(about.getSummary() + " " + getString(R.string.premium));

			donate.setTitle(getString(R.string.rate));
			donate.setSummary(getString(R.string.rate_description));
			donate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference) 
				{
					if(Config.PREMIUM_APK)
						startActivity(new Intent(Intent.ACTION_VIEW, 
								Uri.parse("market://details?id=cz.garberix.jakub.clockqpro")));
					else
						startActivity(new Intent(Intent.ACTION_VIEW, 
								Uri.parse("market://details?id=cz.garberix.jakub.clockq")));
					return true;
				}
			});

		} else
		{
			donate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference) {

					showPremiumDialog();
					return true;
				}
			});
		}

		Preference clockqa = findPreference("clockqa");
		clockqa.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference) {

				startActivity(new Intent(Intent.ACTION_VIEW, 
						Uri.parse("market://details?id=cz.garberix.jakub.clockqa")));
				return true;
			}
		});

		Preference designEditor = findPreference("designEditor");
		designEditor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			public boolean onPreferenceClick(Preference preference) {
				startActivityForResult(new Intent(getActivity(), ClockEditor.class), 1);
				return true;
			}
		});

		
		// Each entry value is a SimpleDateFormat pattern, so each label shows that pattern applied
		// to the current time while the pattern itself stays the stored value.
		ListPreference dateFormat = (ListPreference)findPreference("dateformat");
		CharSequence[] vals = new CharSequence[dateFormat.getEntryValues().length];
		Date timeStamp = new Date();
		for(int i=0;i<vals.length;i++)
		{
			vals[i] = new SimpleDateFormat(dateFormat.getEntryValues()[i].toString()).format(timeStamp);
		}
		dateFormat.setEntries(vals);

		RateDialog.appLaunched(getActivity(), getActivity().getSupportFragmentManager());
		
		updateLocationString();
		updatePreview();
		
		getActivity().setProgressBarIndeterminateVisibility(false);
		
		
	}

	
	/**
	 * Marks the emulator and each Config.TEST_DEVICES id as test devices; the banner becomes
	 * visible only in onAdLoaded, so a failed load leaves it hidden.
	 */
	private void loadAdvertisment()
	{
		
		
	    AdRequest.Builder builder = new AdRequest.Builder();
	    builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
	    for(String dev : Config.TEST_DEVICES)
	    	builder.addTestDevice(dev);
	    AdRequest adRequest = builder.build();
	    adView.loadAd(adRequest);
	    adView.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				super.onAdLoaded();
				adView.setVisibility(View.VISIBLE);
			}
		});
		
    	
		
	}

	private void hideAdvertisment()
	{
		adView.destroy();
		adView.setVisibility(View.GONE);
	}

	private void showChangelogDialog()
	{
		((SettingsApp)getActivity()).showChangelog();
	}

	private void showPremiumDialog()
	{
		((SettingsApp)getActivity()).showPremium();
	}

	/**
	 * Edits are kept only on RESULT_OK in premium; the free edition reloads Settings, shows an
	 * error and offers premium, and any other result reloads Settings too. Each path then redraws
	 * the preview and the widget.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(resultCode == Activity.RESULT_OK)
		{
			if(Config.isPremium)
			{
				skipResponseToPreferenceChange = true;
				Settings.saveEdits(getActivity());
				skipResponseToPreferenceChange = false;
				JKUtils.croutonSuccess(getActivity(), R.string.changes_saved);
			}
			else
			{
				Settings.load(getActivity());
				JKUtils.croutonError(getActivity(), R.string.editor_feature_only_premium);
				showPremiumDialog();
			}
		}
		else
		{
			Settings.load(getActivity());
		}
		
		updatePreview();
		ClockQ.updateWidget(getActivity());
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void updateLocationString()
	{
		findPreference("weatherLocation").setSummary(Settings.WEATHER_LOCATION_NAME);
	}

	/**
	 * The drawable's callback is cleared first, then a new bitmap is rendered; a failure in the
	 * first step is ignored silently and one in the second is printed.
	 */
	public void updatePreview()
	{
		try
		{
			preview.getDrawable().setCallback(null);
		} catch (Exception e) { }

		try
		{
			preview.setImageBitmap(ClockQ.getNewBitmap(getActivity()));
			Log.d("clockq", "Clock preview updated");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * ColorsFragment.onActionCancel also calls this directly with the key "test", which takes the
	 * non-weather path and so just reloads and redraws.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs,
			String key)
	{
		if(!skipResponseToPreferenceChange)
		{
			Settings.load(getActivity());
			
			// Only weather-related keys trigger a weather refresh; any other key, or none (a
			// clear reports a null key), just reloads settings and redraws.
			if("weatherEnabled".equals(key) || "weatherLocation".equals(key) 
					|| "weatherUnit".equals(key) || "weatherUpdateRate".equals(key))
			{
				ClockQ.updateWeather(getActivity(), new ClockQ.WeatherLoadedListener()
				{
					@Override
					public void onWeatherLoaded()
					{
						updatePreview();
						// The fetch has stored the place's name that the service returned.
						updateLocationString();
					}
				});
				
				// Set now from the freshly loaded Settings, then set again by the listener once
				// the fetch ends.
				updateLocationString();
			}
			
			ClockQ.updateWidget(getActivity());
			updatePreview();
		}

	}

	/**
	 * One try covers every step, so an exception skips the steps after it and is only printed;
	 * super.onDestroy still runs.
	 */
	@Override
	public void onDestroy()
	{
		try
		{
			if(preview!=null && preview.getDrawable() != null)
				preview.getDrawable().setCallback(null);
			
			PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
			tracker.dispatch();
			tracker.stopSession();
		} catch (Exception e) { e.printStackTrace(); }

		super.onDestroy();
	}

	@Override
	public void onStop()
	{
		ListView list = (android.widget.ListView) getActivity().findViewById(android.R.id.list);
		mListPos = list.getScrollX();

		super.onStop();
	}

	/**
	 * Reapplies the offset stored in onStop, which is 0 until the first onStop.
	 */
	@Override
	public void onResume()
	{
		ListView list = (android.widget.ListView) getActivity().findViewById(android.R.id.list);
		list.scrollTo(mListPos, 0);

		super.onResume();
	}
}
