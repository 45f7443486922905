/*
 * A color chooser for one preference key, with a tab of predefined colors from
 * R.array.color_values and a tab holding a free color picker. Each pick sets the matching static
 * Settings field and redraws the preview in the fragment tagged "prefs", without storing anything.
 * Confirm writes that field to shared preferences as a hex string and removes this fragment.
 * Cancel, and any detach, has the settings fragment reload Settings from storage and redraw.
 */
package cz.garberix.jakub.clockq.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import cz.garberix.jakub.clockq.R;
import cz.garberix.jakub.clockq.Settings;
import cz.garberix.jakub.clockq.SettingsFragment;
import cz.garberix.jakub.clockq.Tab;

import yuku.ambilwarna.ColorPicker;
import yuku.ambilwarna.OnColorSelectedListener;

public class ColorsFragment extends Fragment implements OnColorSelectedListener
{

	private ColorPicker colorPicker;

	private Button cOk;
	private Button cCancel;
	private TextView cText;

	private TabHost mTabHost;

	/**
	 * The arguments go into a Bundle, which the platform keeps when it recreates the fragment;
	 * text is flattened with toString, so any styling in the title is lost.
	 */
	public static ColorsFragment getInstance(String key, CharSequence text,
			CharSequence subtext, String defaultValue, CharSequence[] entryVals) {
		ColorsFragment f = new ColorsFragment();

		Bundle args = new Bundle();
		args.putString("key", key);
		args.putCharSequenceArray("entryVals", entryVals);
		args.putString("text", text.toString());
		args.putString("defaultValue", defaultValue);

		f.setArguments(args);

		return f;
	}

	/**
	 * Views are found through the activity, so the layout from onCreateView must already be
	 * attached; setup() has to run before addTab on a TabHost that is found by id.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		cText = (TextView)getActivity().findViewById(R.id.cText);
		cText.setText(getArguments().getString("text"));

		mTabHost = (TabHost) getActivity().findViewById(android.R.id.tabhost);
		mTabHost.setup();

		TabHost.TabSpec tab = mTabHost.newTabSpec("tab1");
		tab.setIndicator(Tab.getTab(getActivity(), getString(R.string.clock_predefinedcolor)));
		tab.setContent(R.id.tab1);
		TabHost.TabSpec tab2 = mTabHost.newTabSpec("tab2");
		tab2.setIndicator(Tab.getTab(getActivity(), getString(R.string.clock_colorcustom)));
		tab2.setContent(R.id.tab2);

		GridView grid = (GridView)getActivity().findViewById(R.id.grid);
		grid.setAdapter(new ColorGridAdapter(getActivity(), R.layout.color_cell, 
				getResources().getStringArray(R.array.color_values)));
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes the same array the adapter shows, so the clicked cell's
				// string, for example "#ff0000", is parsed to a color int.
				onColorSelected(Color.parseColor(getResources().getStringArray(R.array.color_values)[position]));
			}
		} );

		LinearLayout customTab = (LinearLayout)getActivity().findViewById(R.id.tab2);
		// Color picker
		// Falls back to white if the key has no stored color yet.
		String color = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(getArguments().getString("key"), "#ffffff");

		// Starts at the stored color, with this fragment as the picker's listener.
		colorPicker = new ColorPicker(getActivity(), Color.parseColor(color), this);
		customTab.addView(colorPicker.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mTabHost.addTab(tab);
		mTabHost.addTab(tab2);
		mTabHost.setCurrentTab(0);

		setHasOptionsMenu(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.colors_fragment, null);		

		// make sure we consume all clicks
		v.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		return v;
	}

	/**
	 * Recognises exactly six keys; for any other key no field changes, though the preview is still
	 * redrawn. The value stays in memory until onActionConfirm stores it.
	 */
	@Override
	public void onColorSelected(int color) {

		if(getArguments().getString("key").equals("color")) {
			Settings.COLOR = color;
		}
		else if(getArguments().getString("key").equals("dateColor")) {
			Settings.DATE_COLOR = color;
		}
		else if(getArguments().getString("key").equals("ampmColor")) {
			Settings.AMPM_COLOR = color;
		}
		else if(getArguments().getString("key").equals("weatherColor")) {
			Settings.WEATHER_COLOR = color;
		}
		else if(getArguments().getString("key").equals("batteryColor")) {
			Settings.BATTERY_COLOR = color;
		}
		else if(getArguments().getString("key").equals("shadowColor")) {
			Settings.SHADOW_COLOR = color;
		}

		((SettingsFragment)getFragmentManager().findFragmentByTag("prefs")).updatePreview();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.context_menu, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Returns true for the two handled items so that the event counts as consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean r = true;

		switch(item.getItemId()) {
		case R.id.menu_cancel:
			onActionCancel();
			break;
		case R.id.menu_confirm:
			onActionConfirm();
			break;
		default:
			r = super.onOptionsItemSelected(item);
		}

		return r;
	}

	/**
	 * Stores the field as hex; for example, an opaque red 0xFFFF0000 becomes "#ffff0000", with
	 * alpha first, which Color.parseColor reads back.
	 */
	public void onActionConfirm()
	{
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

		if(getArguments().getString("key").equals("color")) {
			e.putString("color", "#" + Integer.toHexString(Settings.COLOR));
		}
		else if(getArguments().getString("key").equals("dateColor")) {
			e.putString("dateColor", "#" + Integer.toHexString(Settings.DATE_COLOR));
		}
		else if(getArguments().getString("key").equals("ampmColor")) {
			e.putString("ampmColor", "#" + Integer.toHexString(Settings.AMPM_COLOR));
		}
		else if(getArguments().getString("key").equals("weatherColor")) {
			e.putString("weatherColor", "#" + Integer.toHexString(Settings.WEATHER_COLOR));
		}
		else if(getArguments().getString("key").equals("batteryColor")) {
			e.putString("batteryColor", "#" + Integer.toHexString(Settings.BATTERY_COLOR));
		}
		else if(getArguments().getString("key").equals("shadowColor")) {
			e.putString("shadowColor", "#" + Integer.toHexString(Settings.SHADOW_COLOR));
		}

		e.commit();

		// The removal detaches the fragment, which runs onDetach and so onActionCancel; since the
		// value is already committed, the reload it triggers keeps the confirmed color.
		getFragmentManager().beginTransaction().remove(this).commit();
	}

	/**
	 * Any exception, such as a missing "prefs" fragment, is only printed, and the removal is then
	 * skipped.
	 */
	public void onActionCancel()
	{
		try
		{
			((SettingsFragment)getFragmentManager().findFragmentByTag("prefs")).onSharedPreferenceChanged(PreferenceManager.getDefaultSharedPreferences(getActivity()), "test");
			getFragmentManager().beginTransaction().remove(this).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Whatever the route, the back button included, leaving goes through the cancel path, so
	 * Settings is reloaded from storage.
	 */
	@Override
	public void onDetach() {

		onActionCancel();

		super.onDetach();
	}

	/**
	 * Reuses convertView when one is given and paints each cell's image background with the parsed
	 * color string at that position.
	 */
	private class ColorGridAdapter extends ArrayAdapter<String>
	{

		public ColorGridAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.color_cell, null);
			}
			ImageView color = (ImageView)convertView.findViewById(R.id.colorImage);

			color.setBackgroundColor(Color.parseColor(getItem(position)));

			return convertView;
		}
	}

}
