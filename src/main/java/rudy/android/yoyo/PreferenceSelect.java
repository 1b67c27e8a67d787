/*
 * Shows a settings screen whose entries are inflated from an XML preferences resource through the
 * older PreferenceActivity API.
 */
package rudy.android.yoyo;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PreferenceSelect extends PreferenceActivity { // the settings screen
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
