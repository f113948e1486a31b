/*
 * Opens the settings screen from the menu and checks that titles and summaries show the current
 * values and follow a choice. It then starts the main screen under changed settings to see them
 * applied. Settings are written straight to the preferences and committed before each new main
 * screen.
 */
package drataVel.gas;

import static drataVel.gas.Ui.*;
import static org.junit.Assert.*;

import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** What the list dialog does with a choice. */
	static void choose(ListPreference p, String value) {
		// The value is stored only when the change listener accepts it, as the list dialog does.
		if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value))
			p.setValue(value);
	}

	@Test
	public void settingsShowValuesAndScreensApplyThem() {
		drataVel_2 main = main();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		preferences p = next(main, preferences.class);
		for (String key : new String[] { "currency", "show_mpg", "calc_mpg", "reset", "rememberStartDist", "useTotalPrice", "decimalPrecision" })
			assertNotNull(key, p.findPreference(key));
		assertEquals("currency (€)", p.findPreference("currency").getTitle().toString());
		assertEquals(" (dd.mm.yyyy)", p.findPreference("date_format").getSummary().toString());

		ListPreference dist = (ListPreference) p.findPreference("distance_unit");
		assertEquals("distance unit (km)", dist.getTitle().toString());
		choose(dist, "mi");
		assertEquals("distance unit (mi)", dist.getTitle().toString());
		ListPreference quant = (ListPreference) p.findPreference("quantity_unit");
		choose(quant, "gal");
		assertEquals("quantity unit (gal)", quant.getTitle().toString());

		prefs().edit().putBoolean("useTotalPrice", true).putBoolean("show_mpg", true).putString("date_format", "yyyy-mm-dd").commit();
		main = main();
		type(main, R.id.endDist, "450");
		type(main, R.id.fuel, "36");
		type(main, R.id.price, "54");
		// 450 over 36 is 12.5 per unit, shown as MPG for miles and gallons. 54 taken as a total
		// gives 1.5 per gallon and 12.0 per 100 mi.
		assertEquals("12.5 MPG", text(main, R.id.result1));
		assertEquals("12.0 €/100mi", text(main, R.id.result2));
		assertEquals("total price", ((android.widget.EditText) main.findViewById(R.id.price)).getHint().toString());
		assertTrue(text(main, R.id.result3).contains("price per gal: 1.5 €/"));
		assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), text(main, R.id.b1));

		prefs().edit().putBoolean("calc_mpg", true).commit();
		main = main();
		type(main, R.id.endDist, "450");
		type(main, R.id.fuel, "36");
		// calc_mpg converts 12.5 with MPG_PER_KPL to 29.4 whatever the units.
		assertEquals("29.4 MPG (calc)", text(main, R.id.result1));
	}
}
