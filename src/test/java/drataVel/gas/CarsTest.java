/*
 * Drives the car management and statistics screens through the options menu, checking both what
 * the screens show and what ends up in gc_cars. The first test adds a car, renames it, is refused
 * when deleting the current car, switches car and then deletes the old one. The second checks the
 * current car's sums and that choosing another car resets them. Dialogs are answered through the
 * latest shown AlertDialog, so each step must act on the dialog that the previous click opened.
 */
package drataVel.gas;

import static drataVel.gas.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CarsTest {

	/**
	 * The latest dialog's view must be an EditText; this types the name and presses OK in one
	 * step.
	 */
	AlertDialog named(String name) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(name);
		press(d, DialogInterface.BUTTON_POSITIVE);
		return d;
	}

	@Test
	public void manageCarsAddsRenamesDeletesAndSwitches() {
		drataVel_2 main = main();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.menage_cars));
		menage_cars m = next(main, menage_cars.class);
		assertEquals("default (current)", rowText(list(m, R.id.carList), 0, R.id.carName));

		click(m, R.id.addCar);
		// An empty name is refused with a toast, and nothing is saved.
		named("");
		assertEquals("Please enter a name for the car.", ShadowToast.getTextOfLatestToast());
		click(m, R.id.addCar);
		named("van");
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
		tapRow(list(m, R.id.carList), 1);
		named("truck");
		// Context item 0 reopens the rename dialog with the stored name filled in, which shows
		// that the rename to truck was saved.
		contextItem(list(m, R.id.carList), 1, 0);
		assertEquals("truck", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
		named("my truck");
		assertEquals("my truck", row("SELECT car FROM gc_cars WHERE car_id=2")[0]);

		// Item 1 is delete; for the current car it only shows a message whose OK button is hidden.
		contextItem(list(m, R.id.carList), 0, 1);
		assertEquals("The current car can't be deleted.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());

		click(m, R.id.actCarName);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("2", prefs().getString("c_car", null));
		ListView cars = list(m, R.id.carList);
		assertEquals("my truck (current)", rowText(cars, 1, R.id.carName));
		// Once car 2 is current, the default car in row 0 can be deleted, and its row leaves
		// gc_cars.
		contextItem(cars, 0, 1);
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("deleted", ShadowToast.getTextOfLatestToast());
		assertEquals("my truck", row("SELECT GROUP_CONCAT(car) FROM gc_cars")[0]);
		assertFalse(m.myDB.isOpen());
	}

	@Test
	public void statsSumTheCurrentCar() {
		drataVel_2 main = main();
		saveTwo(main);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.stats));
		stats s = next(main, stats.class);
		assertEquals("850.0 km", text(s, R.id.f1));
		assertEquals("76.0 L", text(s, R.id.f2));
		assertEquals("134.0 €", text(s, R.id.f3));
		// These are the sums of the two saved entries: 76 L over 850 km is 8.94 per 100.
		assertEquals("8.94 L/100km", text(s, R.id.f4));

		// A car inserted straight into the table is item 1 in the chooser; it has no rows, so its
		// average and sums show 0.
		sql("INSERT INTO gc_cars (car) VALUES ('van')");
		click(s, R.id.actCarName);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("van (Ø0.0)", text(s, R.id.actCarName));
		assertEquals("0.0 km", text(s, R.id.f1));
	}
}
