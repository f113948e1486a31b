/*
 * Checks the export screen: CSV export of the current car's entries, numbered database backups,
 * the file list's context menu and the car chooser. Each test starts from an empty export folder
 * and a freshly linked database path, and the After method removes both again. The expected CSV
 * text pins down column order, separators and number formatting, so any change to the export
 * format must be matched here.
 */
package drataVel.gas;

import static drataVel.gas.Ui.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The test plays the device: /sdcard exists, the app's database is where a device keeps it
 * (Environment.getDataDirectory() + /data/drataVel.gas/databases) and the storage is mounted.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {
	/**
	 * The export folder; clean() empties it but leaves the folder itself.
	 */
	static final File DIR = new File("/sdcard/fuelCalculator");
	static final Path DEVICE_DB = Paths.get(Environment.getDataDirectory() + "/data/drataVel.gas/databases/drataVel.db");
	drataVel_2 main;

	@Before
	public void device() throws Exception {
		// clean() also runs first, because createSymbolicLink throws FileAlreadyExistsException
		// while a link from an earlier run is still there.
		clean();
		DIR.mkdirs();
		main = main();
		Files.createDirectories(DEVICE_DB.getParent());
		// The link makes the device-style path and the test database the same file, so a backup
		// copied from that path holds what the screens wrote.
		Files.createSymbolicLink(DEVICE_DB, RuntimeEnvironment.getApplication().getDatabasePath("drataVel.db").toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void clean() throws Exception {
		File[] files = DIR.listFiles();
		// listFiles returns null when the folder is missing, and the loop guard allows for that.
		for (int i = 0; files != null && i < files.length; i++)
			files[i].delete();
		// deleteIfExists removes the link itself, not the database it points to.
		Files.deleteIfExists(DEVICE_DB);
	}

	export openExport() {
		main.onOptionsItemSelected(new RoboMenuItem(R.id.export));
		return next(main, export.class);
	}

	@Test
	public void csvExportWritesCurrentCarsEntries() throws Exception {
		type(main, R.id.startDist, "1000");
		type(main, R.id.endDist, "1450");
		type(main, R.id.fuel, "36");
		type(main, R.id.price, "1.5");
		((EditText) main.findViewById(R.id.note)).setText("full");
		click(main, R.id.b2);
		export e = openExport();
		click(e, R.id.save_details);
		Date now = new Date();
		// The file name is the car name, today's date as yyyy-MM-dd, and .csv.
		File csv = new File(DIR, "default." + new SimpleDateFormat("yyyy-MM-dd").format(now) + ".csv");
		assertEquals(csv.getPath() + " - saved", ShadowToast.getTextOfLatestToast());
		// The one entry at 8.0 is also the whole average, so the deviation column reads +0.0%. The
		// start is shown as typed, and the end and distance come back as doubles.
		assertEquals(" date ;note ;  start km ;  end km ;  distance (km) ;  fuel (L) ;  price per L(€) ;  total price (€); L/100km ; KPL ; % of avrg (8.0) ; €/100km ; \n"
				+ new SimpleDateFormat("dd.MM.yyyy").format(now) + " ; full ; 1000 ; 1450.0 ; 450.0 ; 36 ; 1.5 ; 54.0 ; 8.0 ; 12.5 ; +0.0% ; 12.0 ; \n",
				new String(Files.readAllBytes(csv.toPath()), "UTF-8"));
		assertEquals(csv.getName(), rowText(list(e, R.id.fname), 0, R.id.fileName));
	}

	@Test
	public void databaseBackupTakesNextNumber() throws Exception {
		export e = openExport();
		click(e, R.id.exportDB);
		// With no backups yet the number is 1. A stray -12 file makes the next one 13, so the
		// number follows the highest, not the count.
		assertEquals("databse exported to drataVel-1.db", ShadowToast.getTextOfLatestToast());
		new File(DIR, "drataVel-12.db").createNewFile();
		click(e, R.id.exportDB);
		assertArrayEquals(Files.readAllBytes(DEVICE_DB), Files.readAllBytes(new File(DIR, "drataVel-13.db").toPath()));
		// The list shows all three files: -1, -12 and -13.
		assertEquals(3, list(e, R.id.fname).getCount());
	}

	@Test
	public void fileListDeletesAndOnlyNoticesImport() throws Exception {
		new File(DIR, "a.csv").createNewFile();
		export e = openExport();
		ListView files = list(e, R.id.fname);
		// Context item 1 is import, which here only shows a toast and starts nothing; item 0
		// deletes the file and refreshes the list.
		contextItem(files, 0, 1);
		assertEquals("import is not supported in the free version.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(e).getNextStartedActivity());
		contextItem(files, 0, 0);
		assertEquals("deleted", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(DIR, "a.csv").exists());
		assertEquals(0, list(e, R.id.fname).getCount());
	}

	@Test
	public void fullVersionButtonOpensMarketAndCarCanChange() {
		sql("INSERT INTO gc_cars (car) VALUES ('van')");
		export e = openExport();
		// The full version button starts a view intent for the store search. Picking car item 1
		// then relabels the screen with that car's zero average.
		click(e, R.id.export_get_full);
		Intent i = shadowOf(e).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("market://search?q=pname:drataVelFull.gas", i.getDataString());
		click(e, R.id.actCarName);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("van (Ø0.0)", text(e, R.id.actCarName));
	}
}
