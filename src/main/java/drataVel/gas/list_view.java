/*
 * Shows the saved entries for the car whose id is stored under the "c_car" preference, with the
 * car name and an average figure above the list. initList rebuilds everything from preferences on
 * each resume, after a car switch and after a delete, so the screen follows the stored settings.
 * Tapping an entry, or choosing edit from the long-press menu, opens drataVel_2 with the entry's
 * id under the "did" extra; delete removes the row from gc_data and then rebuilds. Tapping the car
 * name opens a single-choice dialog over gc_cars that rewrites "c_car" and then rebuilds.
 */
package drataVel.gas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

public class list_view extends Activity  {
	public Boolean show_mpg = false, calc_mpg=false, reset=false;
	public String DB_NAME = "drataVel.db", DB_CARS_TABLE = "gc_cars",
				  DB_DATA_TABLE = "gc_data",
			  	  dist_unit, gas_unit, currentCarID, currency_unit, startDist, endDist, fuel, price, date_format, note, prec;
	public String[] tmpDate, calculated;
	public Boolean typing = false;
	/**
	 * Key shared by the list rows and the intent extra: each row map holds its gc_data id under
	 * it, and drataVel_2 receives the id under the same key.
	 */
	public static final String DID = "did";
	private int mYear,mMonth,mDay;
	private TextView actCarName;
	private ListView liste;
	private String saveDate;
	SQLiteDatabase myDB = null;
	SharedPreferences prefsX;
	methods m = new methods();
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_view);
    }
	
	@Override
	protected void onResume() {
		// Rebuilding here rather than in onCreate refreshes the list whenever the user comes back
		// from the detail or settings screens.
		super.onResume();		
		initList();		
	}
	
	// here, the list of calculated data is initiated
	void initList() {
		// Preferences are read again on every call, so changes made on other screens take effect;
		// "c_car" falls back to "1" when no car has been chosen.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsX = prefs;
		dist_unit = prefs.getString("distance_unit","km");
		gas_unit = prefs.getString("quantity_unit","L");
		currency_unit = prefs.getString("currency","€");
		date_format = prefs.getString("date_format","dd.mm.yyyy");
		currentCarID = prefs.getString("c_car", "1");
		reset = prefs.getBoolean("reset", false);    		
		show_mpg = prefs.getBoolean("show_mpg", false);
		calc_mpg = prefs.getBoolean("calc_mpg", false);
		prec = prefs.getString("decimalPrecision", "2");    	    
		
		// The views are looked up and the same listener objects are attached again on every call,
		// which leaves one listener per view.
		actCarName = (TextView) findViewById(R.id.actCarName);
		liste = (ListView) findViewById(R.id.liste);
		
		// OnClickListeners for creating lists etc.
		actCarName.setOnClickListener(changeCar);
		liste.setOnItemClickListener(showDetails);
		liste.setOnCreateContextMenuListener(listChoserX);
		
		// Slot 0 of this array feeds the list adapter and the default heading; slots 1 and 2 are
		// picked by the flags below.
		Double[] avrgConsumption = m.getAvrg(this, currentCarID, prefs);
		
		actCarName.setText(m.basicCarData(this, currentCarID));
    	calculated = m.calculateData(startDist, endDist, fuel, price, prefs, avrgConsumption[0], true);
		liste.setAdapter(m.createListOfSavedItems(this, prefs, avrgConsumption[0]));
		
		// Flag choice: both flags false picks slot 0; calc_mpg true picks slot 2 whatever show_mpg
		// is; show_mpg true with calc_mpg false picks slot 1.
		if (show_mpg==false && calc_mpg==false) {// l/100km is default
    	   	actCarName.append(" (Ø"+Double.toString(m.roundTwoDecimals(avrgConsumption[0], prefs))+")");
    	} else if (calc_mpg == true) {    	   			   		
    		actCarName.append(" (Ø"+Double.toString(m.roundTwoDecimals(avrgConsumption[2], prefs))+")");    	   		
    	} else {
    		actCarName.append(" (Ø"+Double.toString(m.roundTwoDecimals(avrgConsumption[1], prefs))+")");    	   		
    	}
	}
	
	// inflates menu
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
        return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		m.menuItemClick(this, item);
	    return true;
	}
	
	public boolean onContextItemSelected(MenuItem item) {		
		Log.v("oncontext","yes");
		// The position in the menu info indexes the adapter, so the row map fetched is the
		// long-pressed entry.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		@SuppressWarnings("unchecked")
		HashMap<String, String> o = (HashMap<String, String>) liste.getItemAtPosition(info.position);
		
	    // Item ids matched by neither case fall through and still return true, which marks the
	    // event as handled.
	    switch (item.getItemId()) {	    
	    	case R.id.delete:
				deleteItem(o);
	    		break;
			case R.id.edit:	        
				showDetails(o);
				break;
	    }
	    
	    return true;
	}
	
	/*------------------------------------------
	 * |															|
	 * |					L  I  S  T  E  N  E  R 				|
	 * |															|
	 *------------------------------------------*/

	// showdetails listener code
		AdapterView.OnItemClickListener showDetails = new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				HashMap<String, String> e = (HashMap<String, String>) liste.getItemAtPosition(position);				
				showDetails(e);
			}
		};

		/**
		 * Only the id travels to drataVel_2; any edits show up when onResume calls initList on
		 * return.
		 */
		public void showDetails(HashMap<String, String> o) {
			String id = o.get(DID);
			
			Intent i = new Intent(this, drataVel_2.class);
			i.putExtra(DID, id);
			startActivity(i);
		}
		
		// delete Item
		public void deleteItem(HashMap<String, String> o) {
			String id = o.get(DID);
			// The id from the row map is joined straight into the where clause, so only that one
			// gc_data row is matched.
			myDB = openOrCreateDatabase(DB_NAME, MODE_PRIVATE, null);
			myDB.delete(DB_DATA_TABLE, "data_id="+id, null);	
			myDB.close();
			// Rebuilding after the delete drops the row from view and recomputes the heading.
			initList();	
			m.toast(this, getString(R.string.message_deleted));
		}
		
		// choose car listener
		View.OnClickListener changeCar = new View.OnClickListener() {
			public void onClick(View v) {
				myDB = openOrCreateDatabase(DB_NAME, MODE_PRIVATE, null);
				Cursor getData = myDB.rawQuery("SELECT * FROM "+DB_CARS_TABLE,null);
				
				// Both arrays are sized from the cursor count, and index i in one matches index i
				// in the other, so the index chosen in the dialog maps back to a car id.
				final String[] carList = new String[getData.getCount()];
				final String[] idArray = new String[getData.getCount()];
				int tmpCarList=0;
				
				// Put records to String array
				int i=0;
				while (getData.moveToNext()) {
				   carList[i] = getData.getString(1);
				   idArray[i] = getData.getString(0);
				   
				   // Preselects the current car; if its id is in no row, index 0 stays selected.
				   if (getData.getString(0).equals(currentCarID))
					   tmpCarList = i;
				   i++;
				}
				
				AlertDialog.Builder c = new AlertDialog.Builder(list_view.this);
					c.setTitle(getString(R.string.menu_change_car));
					
					c.setSingleChoiceItems(carList, tmpCarList, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(list_view.this);
				        	SharedPreferences.Editor editor = prefs.edit();
				        	// commit writes synchronously, so initList below already reads the new
				        	// id; currentCarID is also set directly.
				        	editor.putString("c_car", idArray[item]);
				        	editor.commit();
				        	dialog.cancel();
				        	currentCarID = idArray[item];
				        	initList();
				    }});
				  
				  // The cursor and database are closed before the dialog appears; the arrays
				  // already hold every value the click handler needs.
				  getData.close();
				  myDB.close();			  
				c.show();
			}
		};		
		
	    // What to do if long-pressing an item
		// on creating a contextmenu, this gets executed
		View.OnCreateContextMenuListener listChoserX = new View.OnCreateContextMenuListener() {			
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				MenuInflater inflater = getMenuInflater();
				
				// Rows are looked up later, in onContextItemSelected, so this menu gets no per-row
				// header.
				inflater.inflate(R.menu.itemmenu, menu);
			}
		};

		
}
