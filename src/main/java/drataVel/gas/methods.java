/*
 * Holds what the screens share: the fuel and cost arithmetic, car averages read from the SQLite
 * database, date formatting, the adapter for the list of saved entries, the options menu and user
 * messages. Every database method opens its own connection by DB_NAME, queries, and closes it
 * before it returns, so no connection lives between calls. calculateData is the core. getAvrg
 * supplies the average it compares against, roundTwoDecimals rounds each of its results by the
 * decimalPrecision setting, and createListOfSavedItems runs it on every stored row of the current
 * car. The class keeps no state besides the database and table names.
 */
package drataVel.gas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.MenuItem;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What every screen shares: the calculations, the car's averages, dates, the list of saved
 * entries, the options menu and the messages.
 */
public class methods {
	/**
	 * The database and table names that every query here uses; the tests query the same names
	 * directly.
	 */
	public String DB_NAME = "drataVel.db";
	public String DB_CARS_TABLE = "gc_cars";
	public String DB_DATA_TABLE = "gc_data";
	// miles per US gallon = km per litre * MPG_PER_KPL
	static final double MPG_PER_KPL = 0.621371192 / 0.264172052;

	public void toast(Context c, String text) {
		Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A message that stays until the user taps OK.
	 */
	public void simpleMessage(Context c, String text) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
		builder.setMessage(text);
		// A null listener on OK makes the button only dismiss the dialog.
		builder.setPositiveButton(R.string.buttOK, null);
		builder.show();
	}

	/**
	 * The options menu of every screen. "about" opens the start screen with the about extra, so
	 * it stays until tapped.
	 */
	public void menuItemClick(Activity a, MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
		case R.id.about:
			i = new Intent(a, splash.class);
			i.putExtra("about", "about");
			break;
		case R.id.settings:
			i = new Intent(a, preferences.class);
			break;
		case R.id.menage_cars:
			i = new Intent(a, menage_cars.class);
			break;
		case R.id.export:
			i = new Intent(a, export.class);
			break;
		case R.id.stats:
			i = new Intent(a, stats.class);
			break;
		// Items without a case start nothing.
		default:
			return;
		}
		a.startActivity(i);
	}

	/**
	 * The car's name, or "" when there is no such car.
	 */
	public String basicCarData(Context c, String carId) {
		// A fresh connection is opened for each call, car_id is bound as a parameter, and only the
		// first matching row is read.
		SQLiteDatabase db = c.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		Cursor car = db.rawQuery("SELECT car FROM " + DB_CARS_TABLE + " WHERE car_id=?", new String[] { carId });
		String name = car.moveToFirst() ? car.getString(0) : "";
		car.close();
		db.close();
		return name;
	}

	/**
	 * Averages over all saved rows of the car: 0 fuel per 100 distance units, 1 distance per fuel
	 * unit, 2 calculated MPG. All are 0 without rows, distance or fuel.
	 */
	public Double[] getAvrg(Context c, String carId, SharedPreferences prefs) {
		SQLiteDatabase db = c.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		// TOTAL yields 0.0 instead of NULL when the car has no rows, so the single result row
		// always holds numbers.
		Cursor sum = db.rawQuery("SELECT TOTAL(km), TOTAL(l) FROM " + DB_DATA_TABLE + " WHERE car_id=?", new String[] { carId });
		sum.moveToFirst();
		double dist = sum.getDouble(0), fuel = sum.getDouble(1);
		sum.close();
		db.close();

		Double[] avrg = { 0.0, 0.0, 0.0 };
		// Both sums must be positive so that neither division is by zero. Example: 850 km and 76 L
		// give 8.94 per 100, 11.18 per unit and about 26.3 MPG.
		if (dist > 0 && fuel > 0) {
			avrg[0] = fuel / dist * 100;
			avrg[1] = dist / fuel;
			avrg[2] = avrg[1] * MPG_PER_KPL;
		}
		return avrg;
	}

	/**
	 * Rounds to the "decimalPrecision" setting's number of places (2 when it is not a number).
	 */
	public Double roundTwoDecimals(Double d, SharedPreferences prefs) {
		int places;
		try {
			// A missing key gets the default, and a value that is not an integer falls back to 2
			// in the catch.
			places = Integer.parseInt(prefs.getString("decimalPrecision", "2"));
		} catch (NumberFormatException e) {
			places = 2;
		}
		// BigDecimal.valueOf goes through the double's decimal string, so 6.666… becomes 6.67 at
		// two places and 6.7 at one; HALF_UP rounds halves away from zero.
		return BigDecimal.valueOf(d).setScale(places, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * date is yyyy-MM-dd. 0 is the date in date_format (dd, mm and yyyy filled in), 1 to 3 are
	 * year, month and day as they stand in date.
	 */
	public String[] formatDate(String date, String date_format) {
		// The date needs three dash-separated parts; with fewer, part[2] throws
		// ArrayIndexOutOfBoundsException.
		String[] part = date.split("-");
		// The replacements run dd, mm, yyyy in turn, so mm/dd/yyyy puts month, day and year in
		// that order, each exactly as stored, zero padding included.
		String shown = date_format.replace("dd", part[2]).replace("mm", part[1]).replace("yyyy", part[0]);
		return new String[] { shown, part[0], part[1], part[2] };
	}

	/**
	 * 0 fuel per 100 distance units, 1 cost per 100, 2 fuel, 3 price per unit, 4 total price,
	 * 5 distance per fuel unit, 6 deviation from avrg in percent, 7 calculated MPG, 8 distance
	 * (end - start), each rounded. Empty or missing input counts as 0. With stored false the
	 * price is the total paid when useTotalPrice is set; a stored row's price is per unit.
	 */
	public String[] calculateData(String start, String end, String fuel, String price, SharedPreferences prefs, Double avrg, boolean stored) {
		// toNumber turns null, empty or unparsable text into 0, so an empty start makes the end
		// the whole distance. An end below the start gives a negative distance, and the per-100
		// values below then stay 0.
		double dist = toNumber(end) - toNumber(start);
		double f = toNumber(fuel), p = toNumber(price), total = p * f;
		// Only a typed price can be a total; with stored true the price is per unit whatever the
		// setting. Example with the setting on: price 54 and fuel 36 give total 54 and unit price
		// 1.5, and without fuel the unit price is 0.
		if (!stored && prefs.getBoolean("useTotalPrice", false)) {
			total = p;
			p = f > 0 ? total / f : 0;
		}
		// The guards keep division by zero out: per100 needs a distance and perUnit needs fuel.
		double per100 = dist > 0 ? f / dist * 100 : 0;
		double perUnit = f > 0 ? dist / f : 0;

		// Positive is more fuel per 100 than the average, or in the MPG modes more distance
		// per fuel unit.
		double deviation = 0;
		// The deviation stays 0 without an average or without a per100 value. Example with average
		// 10 and per100 8: the fuel mode gives (8/10-1)*100 = -20 and the MPG modes (10/8-1)*100 =
		// 25, since average/per100 equals this entry's distance per unit over the average's.
		if (per100 > 0 && avrg != null && avrg > 0) {
			if (prefs.getBoolean("show_mpg", false) || prefs.getBoolean("calc_mpg", false))
				deviation = (avrg / per100 - 1) * 100;
			else
				deviation = (per100 / avrg - 1) * 100;
		}

		// The order here fixes the documented indexes. Example: 1000 to 1450 with 36 at 1.5 gives
		// 8.0, 12.0, 36.0, 1.5, 54.0, 12.5, the deviation, 29.4 and 450.0.
		double[] values = { per100, dist > 0 ? total / dist * 100 : 0, f, p, total, perUnit, deviation, perUnit * MPG_PER_KPL, dist };
		String[] calculated = new String[values.length];
		// Every value, fuel and price included, is rounded and turned into text with
		// Double.toString, so whole numbers read like 36.0.
		for (int i = 0; i < values.length; i++)
			calculated[i] = roundTwoDecimals(values[i], prefs).toString();
		return calculated;
	}

	/**
	 * Every exception is caught, so null (a NullPointerException) as well as text that is not a
	 * number gives 0.
	 */
	double toNumber(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * The saved rows of the current car, newest first, as list_element rows. Each item's "did"
	 * holds the row's data_id.
	 */
	public SimpleAdapter createListOfSavedItems(Context c, SharedPreferences prefs, Double avrg) {
		String dist_unit = prefs.getString("distance_unit", "km");
		String gas_unit = prefs.getString("quantity_unit", "L");
		String currency_unit = prefs.getString("currency", "€");
		String date_format = prefs.getString("date_format", "dd.mm.yyyy");
		boolean show_mpg = prefs.getBoolean("show_mpg", false);
		boolean calc_mpg = prefs.getBoolean("calc_mpg", false);

		SQLiteDatabase db = c.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
		String[] col = { "data_id", "km", "l", "price", "note", "true_date" };
		// The car comes from c_car, defaulting to 1, and rows with the same true_date come newest
		// data_id first.
		Cursor rows = db.query(DB_DATA_TABLE, col, "car_id=?", new String[] { prefs.getString("c_car", "1") }, null, null, "true_date DESC ,data_id DESC");

		List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
		while (rows.moveToNext()) {
			// A start of 0 makes the stored km column the distance itself, and stored true keeps
			// the stored price per unit.
			String[] calc = calculateData("0", rows.getString(1), rows.getString(2), rows.getString(3), prefs, avrg, true);
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("did", rows.getString(0));
			map.put("date", formatDate(rows.getString(5), date_format)[0]);
			// calc_mpg wins over show_mpg. With show_mpg the unit is built from first letters, so
			// mi and gal give MPG and km and L give KPL.
			if (calc_mpg)
				map.put("listResult", calc[7] + " MPG (calc)");
			else if (show_mpg)
				map.put("listResult", calc[5] + " " + dist_unit.substring(0, 1).toUpperCase() + "P" + gas_unit.substring(0, 1).toUpperCase());
			else
				map.put("listResult", calc[0] + " " + gas_unit + "/100" + dist_unit);
			// plusP takes a deviation above the average, minusP one below it.
			if (calc[6].indexOf("-") == -1)
				map.put("plusP", "+" + calc[6] + "%");
			else
				map.put("minusP", calc[6] + "%");
			// The cost per 100 and the overview's distance, fuel and total price all come from the
			// same rounded calc values.
			map.put("listResult2", calc[1] + " " + currency_unit + "/100" + dist_unit);
			map.put("resultOverview", calc[8] + " " + dist_unit + ", " + calc[2] + " " + gas_unit + ", " + calc[4] + " " + currency_unit);
			map.put("note", rows.getString(4));
			fillMaps.add(map);
		}
		rows.close();
		db.close();

		// Each map holds only one of plusP and minusP; SimpleAdapter shows empty text for a
		// missing key, so the other view stays blank.
		String[] from = { "date", "listResult", "plusP", "minusP", "listResult2", "resultOverview", "note", "did" };
		int[] to = { R.id.date, R.id.listResult, R.id.plusP, R.id.minusP, R.id.listResult2, R.id.resultOverview, R.id.note, R.id.did };
		return new SimpleAdapter(c, fillMaps, R.layout.list_element, from, to);
	}
}
