/*
 * Inflates tab_layout with the given label as its text, making a custom tab indicator view for a
 * TabHost.
 */
package cz.garberix.jakub.clockq;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class Tab 
{
	public static View getTab(Context c, String label)
	{
		View v = LayoutInflater.from(c).inflate(R.layout.tab_layout, null);
		TextView text = (TextView)v.findViewById(R.id.label);
		text.setText(label);
		return v;
	}
}
