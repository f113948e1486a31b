/*
 * Settings screen built from R.xml.preferences, where distance unit, quantity unit and currency
 * show their current value in the title and date format shows it in the summary. updateList runs
 * on each resume to read the stored values, write those labels and attach one change listener per
 * preference. Each listener rewrites its label from the incoming value and returns true, so the
 * new value is also stored.
 */
package drataVel.gas;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

public class preferences extends PreferenceActivity {
	/**
	 * Filled by updateList from the stored preferences and used only to build the labels there.
	 */
	public String dist_unit, gas_unit, currency_unit, date_format;
	methods m = new methods();
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
	}
	
	@Override
	protected void onResume() {
		super.onResume();		
		updateList();		
	}
	
	Preference.OnPreferenceChangeListener distListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// The listener runs before the new value is stored, so the label is built from
			// newValue; reading the stored preference here would still give the old value.
			ListPreference myDist = (ListPreference) findPreference("distance_unit");
			// Example: with "km" chosen, the title becomes the distance label followed by " (km)".
			myDist.setTitle(getString(R.string.settings_distance_units)+" ("+newValue+")");
			return true;
		}		
	};
	
	Preference.OnPreferenceChangeListener quantListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			ListPreference myQuant = (ListPreference) findPreference("quantity_unit");
			myQuant.setTitle(getString(R.string.settings_quatity_units)+" ("+newValue+")");
			return true;
		}		
	};
	
	Preference.OnPreferenceChangeListener currListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			EditTextPreference myCurr = (EditTextPreference) findPreference("currency");
			myCurr.setTitle(getString(R.string.settings_currency)+" ("+newValue+")");
			return true;
		}		
	};
	
	Preference.OnPreferenceChangeListener dateListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			ListPreference myDate = (ListPreference) findPreference("date_format");
			// Only the date preference puts its value in the summary, leaving its title unchanged.
			myDate.setSummary(" ("+newValue+")");
			return true;
		}		
	};
	
	// List Update
	public void updateList() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// The defaults match those used by the other screens, so an unset key shows the same unit
    	// everywhere.
    	dist_unit = prefs.getString("distance_unit","km");
    	gas_unit = prefs.getString("quantity_unit","L");
    	currency_unit = prefs.getString("currency","€");
    	date_format = prefs.getString("date_format","dd.mm.yyyy");
    	
		ListPreference myDate = (ListPreference) findPreference("date_format");
		myDate.setOnPreferenceChangeListener(dateListener);
		// Listeners are attached on every resume; the labels are also set here because the
		// listeners fire only on later changes.
		myDate.setSummary(" ("+date_format+")");
		
    	ListPreference myDist = (ListPreference) findPreference("distance_unit");
		ListPreference myQuant = (ListPreference) findPreference("quantity_unit");
		EditTextPreference myCurr = (EditTextPreference) findPreference("currency");
		
		myDist.setOnPreferenceChangeListener(distListener);
		myQuant.setOnPreferenceChangeListener(quantListener);
		myCurr.setOnPreferenceChangeListener(currListener);
		
		myDist.setTitle(getString(R.string.settings_distance_units)+" ("+dist_unit+")");
		myQuant.setTitle(getString(R.string.settings_quatity_units)+" ("+gas_unit+")");
		myCurr.setTitle(getString(R.string.settings_currency)+" ("+currency_unit+")");
	}
}
