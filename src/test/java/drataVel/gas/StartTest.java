package drataVel.gas;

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
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The app's start as a launcher runs it; writes what the user sees to target/screens/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void launcherStartCreatesDatabaseAndOpensMainScreen() throws Exception {
		splash s = Robolectric.buildActivity(splash.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertTrue(((TextView) s.findViewById(R.id.appInfo)).getText().toString().contains("package: drataVel.gas"));
		SQLiteDatabase db = s.openOrCreateDatabase("drataVel.db", 0, null);
		Cursor car = db.rawQuery("SELECT car FROM gc_cars", null);
		assertTrue(car.moveToFirst());
		assertEquals("default", car.getString(0));
		db.close();
		snap(s, "splash");

		assertNull(shadowOf(s).getNextStartedActivity());
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = shadowOf(s).getNextStartedActivity();
		assertEquals(drataVel_2.class.getName(), next.getComponent().getClassName());

		drataVel_2 main = Robolectric.buildActivity(drataVel_2.class, next).setup().get();
		assertTrue(((TextView) main.findViewById(R.id.actCarName)).getText().toString().startsWith("default"));
		snap(main, "main");
	}

	static void snap(android.app.Activity a, String name) throws Exception {
		View v = a.getWindow().getDecorView();
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		new File("target/screens").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
