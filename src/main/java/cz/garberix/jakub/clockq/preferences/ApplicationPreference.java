/*
 * A list preference whose choices are an alarm-settings entry followed by the installed
 * applications, sorted by label. The list is built once, in the constructor through setup. Each
 * choice stores a package name, or "%%ALARM%%" for the first entry.
 */
package cz.garberix.jakub.clockq.preferences;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.ListPreference;
import android.util.AttributeSet;

import cz.garberix.jakub.clockq.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApplicationPreference extends ListPreference {

	public ApplicationPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public ApplicationPreference(Context context) {
		super(context);
		setup(context);
	}


	public String getDefaultValue() {
		return getSharedPreferences().getString(getKey(), "#000000");
	}

	/**
	 * Labels and values are appended in step so that each label keeps the index of its value; a
	 * package already in the list is skipped, so each appears once.
	 */
	void setup(Context context) {
		ArrayList<String> entryValues = new ArrayList<String>(); 
		ArrayList<String> entries = new ArrayList<String>();
		
		entryValues.add("%%ALARM%%");
		entries.add(context.getString(R.string.alarm_settings));

		for (ApplicationInfo app : getInstalledApplication(context)) {
			String label = app.loadLabel(context.getPackageManager()).toString();
			if (label != null && app.packageName != null && (!entryValues.contains(app.packageName))) {
				entries.add(label);
				entryValues.add(app.packageName);
			}
		}

		String[] aEntries = new String[entries.size()];
		String[] aEntryValues = new String[entries.size()];

		entries.toArray(aEntries);
		entryValues.toArray(aEntryValues);

		setEntryValues(aEntryValues);
		setEntries(aEntries);

	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
	}

	@SuppressLint("NewApi")
	public static List<ApplicationInfo> getInstalledApplication(final Context c) {
		// Sorted with String.compareTo on the loaded labels, which is case-sensitive, so "Zebra"
		// sorts before "apple".
		List<ApplicationInfo> apps = c.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);

		// Sort application names
		Collections.sort(apps, new Comparator<ApplicationInfo>()
				{

			@SuppressLint("NewApi")
			@Override
			public int compare(ApplicationInfo lhs, ApplicationInfo rhs) {
				return lhs.loadLabel(c.getPackageManager()).toString().compareTo(rhs.loadLabel(c.getPackageManager()).toString());
			}

				});
		return apps;
	}

}
