/*
 * Test helpers that drive the app through Robolectric the way a user would, then read back what it
 * stored. main and next build each screen from the intent the previous one asked for, and start
 * records its controller so leaveAndReturn can later walk that activity through the lifecycle.
 * Typing, clicks, dialog buttons and list taps each idle the main looper afterwards, so work the
 * app posts has run before a test checks text, preferences or rows. The database helpers open the
 * app's database file by name and close their own handle on every call.
 */
package drataVel.gas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Drives the app as a user does: launcher start, taps, keypad touches. */
class Ui {

	/** Starts the launcher screen, waits its 3 s and opens the main screen it starts. */
	static drataVel_2 main() {
		splash s = Robolectric.buildActivity(splash.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Runs whatever the launcher posted within those 3 s; its start request is recorded only
		// after that, so the next line finds it.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		return start(drataVel_2.class, shadowOf(s).getNextStartedActivity());
	}

	/**
	 * Only activities built by start are in here; leaveAndReturn on any other activity gets null
	 * and fails. Entries are never removed.
	 */
	static final Map<Activity, ActivityController<?>> shown = new HashMap<>();

	static <T extends Activity> T start(Class<T> c, Intent i) {
		ActivityController<T> screen = Robolectric.buildActivity(c, i).setup();
		shown.put(screen.get(), screen);
		return screen.get();
	}

	/** The user goes to the home screen and comes back. */
	static void leaveAndReturn(Activity a) {
		// Same order the system uses for leaving and returning: pause, stop, restart, start,
		// resume.
		shown.get(a).pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper();
	}

	/** Opens the activity that a has asked for, as the system does. */
	static <T extends Activity> T next(Activity a, Class<T> c) {
		Intent i = shadowOf(a).getNextStartedActivity();
		// Fails with the component that was really started, so a test that lands on the wrong
		// screen reports it.
		if (!c.getName().equals(i.getComponent().getClassName()))
			throw new AssertionError("started " + i.getComponent());
		return start(c, i);
	}

	static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		// A DOWN and an UP at (0,0), 50 ms apart, reach the view as one tap through its touch
		// handling rather than through performClick.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	/** Taps a field of the main screen and types on the in-app keypad; 'd' is delete. */
	static void type(Activity a, int field, String keys) {
		touch(a.findViewById(field));
		int[] digits = { R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9 };
		// '.' maps to numComa and 'd' to numDel; any other key indexes digits by k - '0', so "1.5"
		// taps num1, numComa, num5. Letters other than 'd' go outside the array and throw.
		for (char k : keys.toCharArray())
			touch(a.findViewById(k == '.' ? R.id.numComa : k == 'd' ? R.id.numDel : digits[k - '0']));
	}

	/** Two fill-ups typed on the main screen: 450 km on 36 L at 1.5, then 400 km on 40 L at 2. */
	static void saveTwo(Activity main) {
		type(main, R.id.startDist, "1000");
		type(main, R.id.endDist, "1450");
		type(main, R.id.fuel, "36");
		type(main, R.id.price, "1.5");
		click(main, R.id.b2);
		click(main, R.id.b3);
		// The start distance is not typed again, so the 400 km of the second entry depends on what
		// the screen holds after b2 and b3 (1850 - 1450).
		type(main, R.id.endDist, "1850");
		type(main, R.id.fuel, "40");
		type(main, R.id.price, "2");
		click(main, R.id.b2);
	}

	/** Types an end distance and 30 units of fuel on the main screen and saves them. */
	static void saveNext(Activity main, String end) {
		type(main, R.id.endDist, end);
		type(main, R.id.fuel, "30");
		click(main, R.id.b2);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	static void press(android.app.Dialog d, int button) {
		((android.app.AlertDialog) d).getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps a date button and sets that date in the picker it opens (month 0-based, as the picker's). */
	static void pickDate(Activity a, int button, int year, int month, int day) {
		click(a, button);
		// Expects the tap to have opened a date picker; the cast fails if the latest dialog is
		// another kind.
		android.app.DatePickerDialog d = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
		d.updateDate(year, month, day);
		press(d, android.content.DialogInterface.BUTTON_POSITIVE);
	}

	/** Lays a list out on a 480 x 800 screen so that its rows exist. */
	static ListView list(Activity a, int id) {
		ListView list = (ListView) a.findViewById(id);
		// A ListView makes its row views only during layout. Without measure and layout,
		// getChildAt returns null. Only rows that fit in the 800 px stay reachable by index.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	static void tapRow(ListView list, int n) {
		// Passes the row view, its position and its adapter id, the same arguments a real tap
		// hands to the item click listener.
		list.performItemClick(list.getChildAt(n), n, list.getItemIdAtPosition(n));
		ShadowLooper.idleMainLooper();
	}

	/** Long-presses row n of a list and picks item k of the context menu that opens. */
	static void contextItem(ListView list, int n, int k) {
		list.getChildAt(n).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(k);
		ShadowLooper.idleMainLooper();
	}

	static String rowText(ListView list, int n, int id) {
		return ((TextView) list.getChildAt(n).findViewById(id)).getText().toString();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static SQLiteDatabase db() {
		return RuntimeEnvironment.getApplication().openOrCreateDatabase("drataVel.db", 0, null);
	}

	static void sql(String sql) {
		SQLiteDatabase db = db();
		db.execSQL(sql);
		db.close();
	}

	/** The first row of a query, its columns as strings. */
	static String[] row(String sql) {
		SQLiteDatabase db = db();
		Cursor c = db.rawQuery(sql, null);
		String[] r = null;
		// An empty result leaves r null; a SQL NULL column comes back as a null string.
		if (c.moveToFirst()) {
			r = new String[c.getColumnCount()];
			for (int i = 0; i < r.length; i++)
				r[i] = c.getString(i);
		}
		c.close();
		db.close();
		return r;
	}
}
