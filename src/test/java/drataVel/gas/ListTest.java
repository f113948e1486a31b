/*
 * Covers the list of saved entries and the results screen. Every test starts from the two entries
 * saved in the Before method: 450 km with 36 L, and a newer 400 km with 40 L, which average 8.94
 * per 100. The tests check the ordering, the deviation marks, editing by tap or by context menu,
 * deleting and car switching. They also check that edits update rows while new saves insert them.
 */
package drataVel.gas;

import static drataVel.gas.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListTest {
	drataVel_2 main;

	@Before
	public void saveTwo() {
		main = main();
		// Ui.saveTwo is named in full because this class's own saveTwo shadows the static import,
		// so an unqualified call would not compile.
		Ui.saveTwo(main);
	}

	@Test
	public void listShowsEntriesNewestFirstAndTapEditsOne() {
		click(main, R.id.b4);
		list_view l = next(main, list_view.class);
		assertEquals("default (Ø8.94)", text(l, R.id.actCarName));
		ListView liste = list(l, R.id.liste);
		assertEquals(2, liste.getCount());
		// Row 0 is the newer entry: 10.0 against 8.94 is +11.84%, and the 8.0 in row 1 gives
		// -10.53% in the minus view.
		assertEquals("10.0 L/100km", rowText(liste, 0, R.id.listResult));
		assertEquals("+11.84%", rowText(liste, 0, R.id.plusP));
		assertEquals("-10.53%", rowText(liste, 1, R.id.minusP));
		assertEquals("12.0 €/100km", rowText(liste, 1, R.id.listResult2));

		// Tapping row 1 opens the editor on the older entry, whose end shows as the start plus the
		// stored distance, 1000 + 450.0.
		tapRow(liste, 1);
		drataVel_2 edit = next(l, drataVel_2.class);
		assertEquals("1000", text(edit, R.id.startDist));
		assertEquals("1450.0", text(edit, R.id.endDist));
		assertEquals("36.0", text(edit, R.id.fuel));
		assertEquals("1.5", text(edit, R.id.price));
		((EditText) edit.findViewById(R.id.note)).setText("edited");
		click(edit, R.id.b2);
		// Saving an edit updates data_id 1 instead of inserting, and last_start_km keeps the 1850
		// from the newer entry.
		assertEquals("2", row("SELECT COUNT(*) FROM gc_data")[0]);
		assertEquals("1", row("SELECT data_id FROM gc_data WHERE note='edited'")[0]);
		assertEquals("1850.0", row("SELECT last_start_km FROM gc_cars")[0]);

		// after a reset the form stays new when the user leaves and comes back
		click(edit, R.id.b3);
		leaveAndReturn(edit);
		assertEquals("", text(edit, R.id.fuel));
		saveNext(edit, "2300");
		assertEquals("3", row("SELECT COUNT(*) FROM gc_data")[0]);
	}

	@Test
	public void longPressEditsOrDeletesEntry() {
		click(main, R.id.b4);
		list_view l = next(main, list_view.class);
		ListView liste = list(l, R.id.liste);
		// Context item 0 edits by starting the editor with did 2, the newest row; item 1 deletes
		// that row.
		contextItem(liste, 0, 0);
		assertEquals("2", shadowOf(l).getNextStartedActivity().getStringExtra("did"));
		contextItem(liste, 0, 1);
		assertEquals("deleted", ShadowToast.getTextOfLatestToast());
		assertEquals("1", row("SELECT data_id FROM gc_data")[0]);
		assertEquals(1, list(l, R.id.liste).getCount());
		sql("INSERT INTO gc_cars (car) VALUES ('van')");
		click(l, R.id.actCarName);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("van (Ø0.0)", text(l, R.id.actCarName));
		assertEquals(0, list(l, R.id.liste).getCount());
	}

	/**
	 * Extras for the results screen, as for a new entry from 1850 to 2300.
	 */
	Intent given() {
		return new Intent(RuntimeEnvironment.getApplication(), results.class).putExtra("startDist", "1850")
				.putExtra("endDist", "2300").putExtra("fuel", "36").putExtra("price", "1.5").putExtra("note", "trip");
	}

	@Test
	public void resultsScreenComputesAndSavesGivenValues() {
		results r = start(results.class, given());
		// 450 km with 36 L at 1.5 gives 8.0 per 100 and a cost of 12.0 per 100.
		assertEquals("8.0 L/100km", text(r, R.id.result1));
		assertEquals("12.0 €/100km", text(r, R.id.result2));
		assertTrue(text(r, R.id.result3).startsWith("start km: 1850 km\ndistance: 450.0 km"));
		// Month index 2 shows as 03 because the picker counts months from zero, and the row keeps
		// the yyyy-MM-dd form.
		pickDate(r, R.id.editDate, 2011, 2, 7);
		assertEquals("07.03.2011", text(r, R.id.editDate));
		click(r, R.id.buttSave);
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
		// The new row is data_id 3 and keeps the distance, not the end value, while last_start_km
		// moves to the end value 2300.
		assertArrayEquals(new String[] { "450.0", "36", "1.5", "2011-03-07", "trip", "1850" },
				row("SELECT km, l, price, true_date, note, start_km FROM gc_data WHERE data_id=3"));
		assertEquals("2300.0", row("SELECT last_start_km FROM gc_cars")[0]);
		assertEquals(3, list(r, R.id.liste).getCount());
		// Reset closes the results screen.
		click(r, R.id.buttReset);
		assertTrue(r.isFinishing());
	}

	@Test
	public void resultsScreenChangesCarAndEditsOrDeletesListedEntries() {
		sql("INSERT INTO gc_cars (car) VALUES ('van')");
		results r = start(results.class, given());
		ListView liste = list(r, R.id.liste);
		// Deleting row 1, the older entry, leaves only data_id 2, which row 0 then opens.
		contextItem(liste, 1, 1);
		assertEquals("2", row("SELECT GROUP_CONCAT(data_id) FROM gc_data")[0]);
		tapRow(list(r, R.id.liste), 0);
		assertEquals("2", shadowOf(r).getNextStartedActivity().getStringExtra("did"));
		click(r, R.id.actCarName);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("van (Ø0.0)", text(r, R.id.actCarName));
		assertEquals(0, list(r, R.id.liste).getCount());
	}
}
