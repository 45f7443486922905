/*
 * Puts a PreferenceScreen inside a support Fragment by driving a PreferenceManager through
 * reflection. onCreate builds the manager and onCreateView supplies the list, so both must have
 * run before addPreferencesFromResource inflates a screen, makes it the manager's root and binds
 * it to that list. Activity results, stop and destroy are forwarded to the manager so its
 * preferences follow the fragment's lifecycle.
 */
package cz.garberix.jakub.clockq;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support Fragment that shows a PreferenceScreen in a ListView with the id android.R.id.list,
 * as PreferenceFragment does for framework fragments. The PreferenceManager calls it needs are
 * hidden, so they are made by reflection.
 */
public class PreferenceListFragment extends Fragment {

	/** First request code the preference manager may use for activities its preferences start. */
	private static final int FIRST_REQUEST_CODE = 100;

	private PreferenceManager mPreferenceManager;
	private ListView mList;

	/** Told when a preference screen has been inflated and shown by the fragment. */
	public interface OnPreferenceAttachedListener {
		void onPreferenceAttached(PreferenceScreen root, int xmlId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// This constructor is not public, so it is looked up and opened here; any failure ends
			// in IllegalStateException rather than leaving the manager null.
			Constructor<PreferenceManager> c = PreferenceManager.class.getDeclaredConstructor(android.app.Activity.class, int.class);
			c.setAccessible(true);
			mPreferenceManager = c.newInstance(getActivity(), FIRST_REQUEST_CODE);
		} catch (Exception e) {
			throw new IllegalStateException("PreferenceManager cannot be created", e);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mList = new ListView(getActivity());
		mList.setId(android.R.id.list);
		return mList;
	}

	public void addPreferencesFromResource(int xmlId) {
		// setPreferences makes the inflated screen the manager's root, which findPreference
		// searches, and bind attaches it to mList, so mList must already exist.
		PreferenceScreen screen = (PreferenceScreen) callManager("inflateFromResource",
				new Class<?>[] { Context.class, int.class, PreferenceScreen.class }, getActivity(), xmlId, null);
		callManager("setPreferences", new Class<?>[] { PreferenceScreen.class }, screen);
		screen.bind(mList);

		// Only a host activity that implements the listener is told, and the xmlId lets it tell
		// screens apart.
		if (getActivity() instanceof OnPreferenceAttachedListener) {
			((OnPreferenceAttachedListener) getActivity()).onPreferenceAttached(screen, xmlId);
		}
	}

	public Preference findPreference(CharSequence key) {
		return mPreferenceManager.findPreference(key);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callManager("dispatchActivityResult", new Class<?>[] { int.class, int.class, Intent.class }, requestCode, resultCode, data);
	}

	@Override
	public void onStop() {
		super.onStop();
		callManager("dispatchActivityStop", new Class<?>[0]);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		callManager("dispatchActivityDestroy", new Class<?>[0]);
	}

	/**
	 * Looks the method up by its exact parameter types on every call; any reflective failure,
	 * including an exception thrown inside the method, becomes IllegalStateException naming the
	 * method.
	 */
	private Object callManager(String name, Class<?>[] types, Object... args) {
		try {
			Method m = PreferenceManager.class.getDeclaredMethod(name, types);
			m.setAccessible(true);
			return m.invoke(mPreferenceManager, args);
		} catch (Exception e) {
			throw new IllegalStateException("PreferenceManager." + name + " failed", e);
		}
	}
}
