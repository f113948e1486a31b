/*
 * Tests methods directly with the test preferences: calculateData's nine values, rounding, the
 * deviation sign in each mode, the total price setting and empty input. It also covers getAvrg's
 * per-car sums and formatDate for every configured format. Settings changed in a test are
 * committed to the same prefs object that the next calculation reads.
 */
package drataVel.gas;

import static drataVel.gas.Ui.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class MethodsTest {
	methods m = new methods();
	SharedPreferences prefs = prefs();

	/**
	 * Fixes prefs so that each call varies only the inputs.
	 */
	String[] calc(String start, String end, String fuel, String price, Double avrg, boolean stored) {
		return m.calculateData(start, end, fuel, price, prefs, avrg, stored);
	}

	@Test
	public void calculatesPer100CostsAndMpg() {
		// 1000 to 1450 with 36 at 1.5 against an average of 7.5 gives a deviation of (8/7.5-1)*100
		// = 6.67, and 12.5 times the factor gives 29.4 MPG.
		assertArrayEquals(new String[] { "8.0", "12.0", "36.0", "1.5", "54.0", "12.5", "6.67", "29.4", "450.0" },
				calc("1000", "1450", "36", "1.5", 7.5, false));
		assertEquals("450.0", calc("0", "450", "36", "1.5", 0.0, false)[8]);
		prefs.edit().putString("decimalPrecision", "1").commit();
		assertEquals("6.7", calc("1000", "1450", "36", "1.5", 7.5, false)[6]);
	}

	@Test
	public void deviationSignFollowsTheMode() {
		assertEquals("-20.0", calc("0", "450", "36", "1", 10.0, false)[6]);
		prefs.edit().putBoolean("show_mpg", true).commit();
		assertEquals("25.0", calc("0", "450", "36", "1", 10.0, false)[6]);
		prefs.edit().putBoolean("show_mpg", false).putBoolean("calc_mpg", true).commit();
		assertEquals("25.0", calc("0", "450", "36", "1", 10.0, false)[6]);
	}

	@Test
	public void totalPriceModeAppliesToTypedPricesOnly() {
		prefs.edit().putBoolean("useTotalPrice", true).commit();
		String[] typed = calc("0", "450", "36", "54", 0.0, false);
		assertEquals("1.5", typed[3]);
		assertEquals("54.0", typed[4]);
		// Stored rows ignore the setting, so 54 counts per unit: 54 × 36 = 1944.
		assertEquals("1944.0", calc("0", "450", "36", "54", 0.0, true)[4]);
	}

	@Test
	public void emptyOrMissingInputGivesZeros() {
		String[] zeros = { "0.0", "0.0", "0.0", "0.0", "0.0", "0.0", "0.0", "0.0", "0.0" };
		assertArrayEquals(zeros, calc(null, null, null, null, 8.0, true));
		assertArrayEquals(zeros, calc("0", "", "", "", 8.0, false));
		// Fuel without a distance still gives 0 per 100.
		assertEquals("0.0", calc("0", "", "36", "1", 8.0, false)[0]);
	}

	@Test
	public void averagesCoverOnlyTheCarsRows() {
		splash s = start(splash.class, new android.content.Intent());
		assertArrayEquals(new Double[] { 0.0, 0.0, 0.0 }, m.getAvrg(s, "1", prefs));
		// The car 2 row is left out, so the sums are 850 km and 76 L.
		sql("INSERT INTO gc_data (km, l, car_id) VALUES ('450.0', '36', 1), ('400', '40', 1), ('100', '50', 2)");
		Double[] avrg = m.getAvrg(s, "1", prefs);
		assertEquals(76.0 / 850 * 100, avrg[0], 1e-9);
		assertEquals(850 / 76.0, avrg[1], 1e-9);
		// 2.352145 is MPG_PER_KPL to six places, hence the looser tolerance.
		assertEquals(850 / 76.0 * 2.352145, avrg[2], 1e-5);
	}

	@Test
	public void formatsDatesInEachFormat() {
		// The expected texts follow the array's order.
		String[] formats = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.date_formats);
		String[] shown = { "07.03.2011", "03/07/2011", "2011-03-07", "07/03/2011" };
		for (int i = 0; i < formats.length; i++)
			assertArrayEquals(new String[] { shown[i], "2011", "03", "07" }, m.formatDate("2011-03-07", formats[i]));
	}
}
