/*
 * Drives the main entry form: the keypad, the live results, saving and resetting, the date picker,
 * the car chooser, the first-start dialog and the ad banner. Saved rows are read back from gc_data
 * and gc_cars to show what a save writes, including when it updates instead of inserting and when
 * it moves last_start_km. A test that changes a setting commits it first and then starts a new
 * main screen for it.
 */
package drataVel.gas;

import static drataVel.gas.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	drataVel_2 main;

	@Before
	public void start() {
		main = main();
	}

	/**
	 * A 450 km trip with 36 L at 1.5 per litre, used by several tests.
	 */
	void fill() {
		type(main, R.id.startDist, "1000");
		type(main, R.id.endDist, "1450");
		type(main, R.id.fuel, "36");
		type(main, R.id.price, "1.5");
	}

	@Test
	public void keypadEntryUpdatesResults() {
		fill();
		assertEquals("1450", text(main, R.id.endDist));
		assertEquals("8.0 L/100km", text(main, R.id.result1));
		assertEquals("12.0 €/100km", text(main, R.id.result2));
		assertEquals("distance: 450.0 km\ntotal price: 54.0 €", text(main, R.id.result3));
		// No rows are saved yet, so the average is 0, and the deviation stays 0 and shows with a
		// plus sign.
		assertEquals("+0.0%", text(main, R.id.percent));
	}

	@Test
	public void keypadAllowsOneDotTenCharactersAndDeletes() {
		// A second dot is ignored and an eleventh character is dropped. d deletes the character
		// before the cursor and does nothing at position 0.
		type(main, R.id.fuel, "1..5");
		assertEquals("1.5", text(main, R.id.fuel));
		type(main, R.id.price, "12345678901");
		assertEquals("1234567890", text(main, R.id.price));
		type(main, R.id.fuel, "d");
		assertEquals("1.", text(main, R.id.fuel));
		((EditText) main.findViewById(R.id.fuel)).setSelection(0);
		type(main, R.id.fuel, "d");
		assertEquals("1.", text(main, R.id.fuel));
	}

	@Test
	public void saveStoresEntryAndMovesLastStart() {
		fill();
		((EditText) main.findViewById(R.id.note)).setText("full tank");
		click(main, R.id.b2);
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// km holds the distance, not the end value. l and price keep the typed text, and start_km
		// keeps the start.
		assertArrayEquals(new String[] { "450.0", "36", "1.5", today, "1", "full tank", "1000" },
				row("SELECT km, l, price, true_date, car_id, note, start_km FROM gc_data"));
		assertEquals("1450.0", row("SELECT last_start_km FROM gc_cars WHERE car_id=1")[0]);

		// the same form saves again into the same row, and an update leaves last_start_km alone
		type(main, R.id.fuel, "d");
		click(main, R.id.b2);
		assertArrayEquals(new String[] { "1", "3" }, row("SELECT COUNT(*), l FROM gc_data"));
		assertEquals("1450.0", row("SELECT last_start_km FROM gc_cars")[0]);
	}

	@Test
	public void saveWithoutStartKeepsLastStart() {
		type(main, R.id.endDist, "450");
		type(main, R.id.fuel, "36");
		click(main, R.id.b2);
		// Without a start the distance is the end value, start_km is 0, and last_start_km stays
		// NULL.
		assertArrayEquals(new String[] { "450.0", "0" }, row("SELECT km, start_km FROM gc_data"));
		assertNull(row("SELECT last_start_km FROM gc_cars")[0]);
	}

	@Test
	public void saveWithoutDistanceOrFuelShowsFieldError() {
		type(main, R.id.fuel, "36");
		click(main, R.id.b2);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A save with fuel but no distance stops at a message and writes nothing.
		assertEquals("Please enter the distance (km) and the fuel.", shadowOf(d).getMessage().toString());
		assertEquals("0", row("SELECT COUNT(*) FROM gc_data")[0]);
	}

	@Test
	public void resetAfterSaveSettingClearsFormAndNextSaveInserts() {
		prefs().edit().putBoolean("reset", true).commit();
		main = main();
		fill();
		click(main, R.id.b2);
		// With the reset setting, a save clears the form and carries the end into the start, so
		// the next save is a new row.
		assertEquals("1450.0", text(main, R.id.startDist));
		assertEquals("", text(main, R.id.endDist));
		saveNext(main, "1900");
		assertEquals("2", row("SELECT COUNT(*) FROM gc_data")[0]);
	}

	@Test
	public void datePickerSetsShownAndSavedDate() {
		prefs().edit().putString("date_format", "mm/dd/yyyy").commit();
		main = main();
		pickDate(main, R.id.b1, 2011, 2, 7);
		// The shown date follows the mm/dd/yyyy setting, while true_date is stored as yyyy-MM-dd.
		assertEquals("03/07/2011", text(main, R.id.b1));
		fill();
		click(main, R.id.b2);
		assertEquals("2011-03-07", row("SELECT true_date FROM gc_data")[0]);
	}

	@Test
	public void resetClearsFormKeepsStartAndInsertsNext() {
		fill();
		click(main, R.id.b2);
		pickDate(main, R.id.b1, 2011, 2, 7);
		click(main, R.id.b3);
		// A reset after a save keeps the end as the next start, clears the rest and puts today
		// back as the date, and the next save inserts.
		assertEquals("1450.0", text(main, R.id.startDist));
		assertEquals("", text(main, R.id.fuel));
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), text(main, R.id.b1));
		saveNext(main, "1900");
		assertEquals("2", row("SELECT COUNT(*) FROM gc_data")[0]);
	}

	@Test
	public void carNameTapChangesCurrentCar() {
		sql("INSERT INTO gc_cars (car) VALUES ('van')");
		click(main, R.id.actCarName);
		// Item 1 of the chooser is the inserted car; picking it writes c_car and relabels the
		// screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("2", prefs().getString("c_car", null));
		assertTrue(text(main, R.id.actCarName).startsWith("van"));
	}

	@Test
	public void marketDialogShowsOnceAndOpensMarket() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Another app", shadowOf(d).getTitle().toString());
		// OK on the first-start dialog opens a view intent, and a second start shows no dialog, so
		// it appears only on the first start.
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
		ShadowAlertDialog.reset();
		main();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void adBannerIsAddedAndLoaded() {
		LinearLayout admob = (LinearLayout) main.findViewById(R.id.admob);
		assertEquals("ad", ((AdView) admob.getChildAt(0)).getText().toString());
		leaveAndReturn(main);
		leaveAndReturn(main);
		// After leaving and returning twice there is still one banner, so it is added once, not on
		// every return.
		assertEquals(1, admob.getChildCount());
	}
}
