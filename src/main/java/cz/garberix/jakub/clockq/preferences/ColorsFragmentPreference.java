/*
 * A preference that, when clicked, adds a ColorsFragment for its key into R.id.cFragmentHolder of
 * the hosting SettingsApp. It passes the title, the summary, the stored color (default "#000000")
 * and the color value array. The transaction goes onto the back stack, so back removes the
 * chooser.
 */
package cz.garberix.jakub.clockq.preferences;

import android.content.Context;
import android.preference.Preference;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;

import cz.garberix.jakub.clockq.R;
import cz.garberix.jakub.clockq.SettingsApp;

public class ColorsFragmentPreference extends Preference {

	public ColorsFragmentPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ColorsFragmentPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ColorsFragmentPreference(Context context) {
		super(context);
	}

	public String getDefaultValue() {
		return getSharedPreferences().getString(getKey(), "#000000");
	}


	/**
	 * The context must be a SettingsApp; the tag is "fonts_" plus the key, for example
	 * "fonts_dateColor".
	 */
	@Override
	protected void onClick() 
	{
		SettingsApp act = (SettingsApp)getContext();
		FragmentTransaction ft = act.getSupportFragmentManager().beginTransaction();
		ft.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		ft.add(R.id.cFragmentHolder, ColorsFragment.getInstance(getKey(), getTitle(), getSummary(), getDefaultValue(), getContext().getResources().getStringArray(R.array.color_values)), "fonts_" + getKey());
		ft.addToBackStack(null);
		ft.commit();
	}

}
