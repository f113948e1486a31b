/*
 * Follows the app's start. The splash screen creates the database with a default car and opens the
 * main screen after the timer or at once on a tap, but not while it is left. With the about extra
 * it waits for a tap. The tests also upgrade an old database to the current columns and start the
 * leftover screens. Screens are drawn natively and saved as PNG files so that what the user sees
 * can be inspected.
 */
package drataVel.gas;

import static drataVel.gas.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** The app's start as a launcher runs it; writes what the user sees to target/screens/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void launcherStartCreatesDatabaseAndOpensMainScreen() throws Exception {
		splash s = Robolectric.buildActivity(splash.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertTrue(((TextView) s.findViewById(R.id.appInfo)).getText().toString().contains("package: drataVel.gas"));
		// Starting the splash screen alone leaves a default car in gc_cars.
		SQLiteDatabase db = s.openOrCreateDatabase("drataVel.db", 0, null);
		Cursor car = db.rawQuery("SELECT car FROM gc_cars", null);
		assertTrue(car.moveToFirst());
		assertEquals("default", car.getString(0));
		car.close();
		db.close();
		snap(s, "splash");

		// Nothing starts before the looper idles for three seconds; after that the main screen
		// does.
		assertNull(shadowOf(s).getNextStartedActivity());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(drataVel_2.class.getName(), next.getComponent().getClassName());

		drataVel_2 main = Robolectric.buildActivity(drataVel_2.class, next).setup().get();
		assertTrue(((TextView) main.findViewById(R.id.actCarName)).getText().toString().startsWith("default"));
		snap(main, "main");
	}

	@Test
	public void launcherStartOpensMainScreenOnceOnTapAndWaitsWhileLeft() {
		splash s = start(splash.class, new Intent(Intent.ACTION_MAIN));
		// A tap opens the main screen at once, and the timer then starts nothing more.
		click(s, R.id.area);
		next(s, drataVel_2.class);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertNull(shadowOf(s).getNextStartedActivity());

		s = start(splash.class, new Intent(Intent.ACTION_MAIN));
		// While the splash screen is stopped the timer opens nothing; after its return it opens
		// the main screen.
		shown.get(s).pause().stop();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertNull(shadowOf(s).getNextStartedActivity());
		shown.get(s).restart().start().resume();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		next(s, drataVel_2.class);
	}

	@Test
	public void aboutWaitsForATapThatOpensMainScreenAtOnce() {
		drataVel_2 main = main();
		main.onOptionsItemSelected(new RoboMenuItem(R.id.about));
		splash about = next(main, splash.class);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// The about screen does not move on by itself.
		assertNull(shadowOf(about).getNextStartedActivity());
		click(about, R.id.area);
		next(about, drataVel_2.class);
	}

	@Test
	public void upgradesAnOldDatabase() {
		SQLiteDatabase db = db();
		db.execSQL("CREATE TABLE gc_data (data_id integer primary key autoincrement, km VARCHAR(12), l VARCHAR(12), price VARCHAR(12), note VARCHAR(255), date VARCHAR(10), car_id INT)");
		db.execSQL("CREATE TABLE gc_cars (car_id integer primary key autoincrement, car VARCHAR(128), note VARCHAR(255))");
		db.execSQL("INSERT INTO gc_cars (car) VALUES ('old car')");
		// Old rows store dd.MM.yyyy in date, and one row has an empty date.
		db.execSQL("INSERT INTO gc_data (km, l, date, car_id) VALUES ('450', '36', '07.03.2011', 1), ('300', '30', '', 1), ('400', '40', '28.12.2010', 1)");
		db.close();
		start(splash.class, new Intent(Intent.ACTION_MAIN));
		// Dates become yyyy-MM-dd in true_date, and the row with the empty date contributes no
		// value to the list.
		assertEquals("2011-03-07,2010-12-28", row("SELECT GROUP_CONCAT(true_date) FROM gc_data")[0]);
		// The single car stays, and the new last_start_km and start_km columns start as NULL.
		assertArrayEquals(new String[] { "old car", null, "1" }, row("SELECT car, last_start_km, COUNT(*) FROM gc_cars"));
		assertNull(row("SELECT start_km FROM gc_data")[0]);
	}

	@Test
	public void leftoverScreensShowTheirLayouts() {
		assertNotNull(start(editCar.class, new Intent()).findViewById(android.R.id.content));
		assertEquals("import", text(start(message.class, new Intent()), R.id.messageHead));
		assertEquals("test", text(start(list_element.class, new Intent()), R.id.date));
	}

	/**
	 * Lays the window out at 480 by 800 and draws it into a bitmap before writing a PNG; without
	 * measure and layout the view has no size to draw.
	 */
	static void snap(android.app.Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		new File("target/screens").mkdirs();
		// try-with-resources closes the file even if compress throws.
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
