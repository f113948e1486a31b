/*
 * Manages the gc_cars table: lists every car with the current one marked, and lets the user add,
 * rename and delete cars through dialogs. createListOfCars rebuilds the heading and the list from
 * preferences and the table; it runs on create, after each write and after a car switch. Tapping a
 * row or choosing edit opens a rename dialog, while delete asks for confirmation and refuses the
 * car stored as "c_car". The fields ID2edit and ID2del carry the chosen car id from the method
 * that builds a dialog to that dialog's button handler.
 */
package drataVel.gas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class menage_cars extends Activity {
	public Boolean show_mpg = false, calc_mpg=false, reset=false;
	public String DB_NAME = "drataVel.db", DB_CARS_TABLE = "gc_cars",
				  DB_DATA_TABLE = "gc_data",currentCarID=null,
			  	  dist_unit, gas_unit, currency_unit, startDist, endDist, fuel, price, date_format,note,prec;
	public String[] tmpDate, calculated;
	/**
	 * Set when a rename or delete dialog is built and read when its OK button is pressed; ID2edit
	 * is cleared after a successful rename, while ID2del keeps its last value.
	 */
	public String ID2del=null, ID2edit=null;
	public TextView actCarName;	
	SharedPreferences prefsX;
	SQLiteDatabase myDB = null;
	methods m = new methods();
	private Button addCar;
	private ListView liste;
	
	// list of the saved cars
		public void onCreate(Bundle savedInstanceState) {
		        super.onCreate(savedInstanceState);
		        setContentView(R.layout.menage_cars);
		        
		        // Listeners are attached before the first build; currentCarID is read here and
		        // read again inside createListOfCars.
		        liste = (ListView) findViewById(R.id.carList);
				addCar = (Button)  findViewById(R.id.addCar);

				addCar.setOnClickListener(addNewCar);
				liste.setOnItemClickListener(editCar);
				liste.setOnCreateContextMenuListener(listChoser);
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menage_cars.this);
		        currentCarID = prefs.getString("c_car", "1");
		        
		        createListOfCars();
		}
		
/*========================================================================
 *                              LISTENER
========================================================================*/
		
	// addNewCar istener
		View.OnClickListener addNewCar = new View.OnClickListener() {
			public void onClick(View v) {
				addNewCar();
			}
		};
		
	// editCar listener
		AdapterView.OnItemClickListener editCar = new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> e = (HashMap<String, String>) liste.getItemAtPosition(position);
				showDetails(e);
			}
			
		};
		
	// listen to the list and call the contextMenu
		View.OnCreateContextMenuListener listChoser = new View.OnCreateContextMenuListener() {
			@SuppressWarnings("unchecked")
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// menuInfo carries the long-pressed position, which finds the row so the menu
				// header shows its display name, current marker included when present.
				AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
				
				MenuInflater inflater = getMenuInflater();
				HashMap<String, String> o = (HashMap<String, String>) liste.getItemAtPosition(info.position);
				
				menu.setHeaderTitle(""+o.get("carName"));
				inflater.inflate(R.menu.carlistmenu, menu);
			}
		};
		
		// choose car listener
				View.OnClickListener changeCar = new View.OnClickListener() {
					public void onClick(View v) {
						myDB = openOrCreateDatabase(DB_NAME, MODE_PRIVATE, null);
						Cursor getData = myDB.rawQuery("SELECT * FROM "+DB_CARS_TABLE,null);
						
						// Parallel arrays: carList at index i names the car whose id is idArray at
						// index i; column 0 is the id and column 1 the name, as createListOfCars
						// also reads them.
						final String[] carList = new String[getData.getCount()];
						final String[] idArray = new String[getData.getCount()];
						int tmpCarList=0;
						
						// Put records to String array
						int i=0;
						while (getData.moveToNext()) {
						   carList[i] = getData.getString(1);
						   idArray[i] = getData.getString(0);
						   
						   // If the stored id matches no row, the first car stays preselected.
						   if (getData.getString(0).equals(currentCarID))
							   tmpCarList = i;
						   i++;
						}						
						
						AlertDialog.Builder c = new AlertDialog.Builder(menage_cars.this);
							c.setTitle(getString(R.string.menu_change_car));							
							
							c.setSingleChoiceItems(carList, tmpCarList, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menage_cars.this);
						        	SharedPreferences.Editor editor = prefs.edit();
						        	// commit finishes before createListOfCars reads "c_car" again,
						        	// so the marker and the heading follow the new choice.
						        	editor.putString("c_car", idArray[item]);
						        	editor.commit();
						        	dialog.cancel();
						        	currentCarID = idArray[item];
						        	createListOfCars();
						    }});
						  
						  getData.close();
						  myDB.close();			  
						c.show();
					}
				};
	
	/**
	 * Builds an input dialog in which only the OK handler writes, inserting a row with just the
	 * "car" column; car_id is not supplied, so its value is left to the table.
	 */
	public void addNewCar() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle(getString(R.string.add_car));
	    builder.setMessage(R.string.add_car_hint);
	    builder.setCancelable(true);
		final EditText input = new EditText(this);
		builder.setView(input);
	    builder.setPositiveButton(R.string.buttOK, new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int id) {
    		// save Entry
			    if (input.getText().length() > 0) {	    	
			    	myDB = openOrCreateDatabase(DB_NAME, MODE_PRIVATE, null);
					
					ContentValues cv = new ContentValues();
					cv.put("car", input.getText().toString());								
					myDB.insert(DB_CARS_TABLE, null, cv);
					myDB.close();
					
					m.toast(menage_cars.this, getString(R.string.message_saved));
					// The list is rebuilt after the database is closed, so the new car appears as
					// a row.
					createListOfCars();
					dialog.cancel();
				    	
			    } else {
			    	m.toast(menage_cars.this, getString(R.string.enter_car_name));
			    }
	    }});
	    
	    
	    builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int id) {
			   dialog.cancel();
		  }});
	    
	      AlertDialog alert = builder.create();
	      alert.show();

	}

	/**
	 * Prefills the dialog with "carRealName" rather than "carName", so saving an unchanged name
	 * does not write the " (current)" marker into the table.
	 */
	public void showDetails(HashMap<String, String> o) {
		ID2edit = o.get("carID");
		String n = o.get("carRealName");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage(R.string.add_car_hint);
	    builder.setCancelable(true);
		final EditText input = new EditText(this);
		input.setText(n);
		builder.setView(input);
	    builder.setPositiveButton(R.string.buttonSAVE, new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int id) {
    		// save Entry
			    if (input.getText().length() > 0) {
			    	myDB = openOrCreateDatabase(DB_NAME, MODE_PRIVATE, null);	
			    	ContentValues cv = new ContentValues();
					cv.put("car", input.getText().toString());					
					// ID2edit came from the row's "carID", and it is joined into the where clause
					// so that only that car row is renamed.
					myDB.update(DB_CARS_TABLE, cv, "car_id="+ID2edit, null);
					myDB.close();
					
					ID2edit = null;
					m.toast(menage_cars.this, getString(R.string.message_saved));
					createListOfCars();
					dialog.cancel();
			    	
			    } else {
			    	m.toast(menage_cars.this, getString(R.string.enter_car_name));
			    }
	    }});
	    
	    
	    builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialog, int id) {
			   dialog.cancel();
		  }});
	    
	      AlertDialog alert = builder.create();
	      alert.show();
	}
	
	// edit or delete item from car list  	
	public boolean onContextItemSelected(MenuItem item) {		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		@SuppressWarnings("unchecked")
		HashMap<String, String> o = (HashMap<String, String>) liste.getItemAtPosition(info.position);
		
	    switch (item.getItemId()) {
			case R.id.edit:
				showDetails(o);
				break;
	
			case R.id.delete:
				deleteItem(o);
				break;
		}
	    
	    return true;
	}
	
	public void deleteItem(HashMap<String, String> o) {
		// The id decides which dialog is built below; "carName" is used only in the confirmation
		// title.
		ID2del = o.get("carID");
		String n = o.get("carName");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		// Example: ID2del "1" with currentCarID "1" builds a dialog with only a cancel button; any
		// other id builds the OK/cancel confirmation.
		if (ID2del.equals(currentCarID)) { // If it's the actual car, it can't be deleted!
			builder.setMessage(R.string.cant_delete);
		    builder.setCancelable(true);		
		    builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int id) {
				   dialog.cancel();
		    }});
		} else {
		    builder.setTitle(getString(R.string.really_delete_head)+": "+n);
		    builder.setMessage(R.string.really_delete);
		    builder.setCancelable(true);
		    builder.setPositiveButton(R.string.buttOK, new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int id) {
	    		// delete the db entries
		    	myDB = openOrCreateDatabase(DB_NAME, MODE_PRIVATE, null);	
				// Only the gc_cars row is removed here; this method touches no gc_data rows.
				myDB.delete(DB_CARS_TABLE, "car_id="+ID2del, null);
				myDB.close();
				createListOfCars();				
				m.toast(menage_cars.this, getString(R.string.message_deleted));
				dialog.cancel();
		    }});
		    
		    builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int id) {
				   dialog.cancel();
		    }});
		}
	    
	      AlertDialog alert = builder.create();
	      alert.show();
	}
	
	/**
	 * Reads the same preferences as the entry list, fills the heading, then replaces the list with
	 * one row per car.
	 */
	public void createListOfCars() {
		// Settingsfiles auslesen
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(menage_cars.this);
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
    	
		// Looked up here rather than in onCreate, so the listener is attached again on every
		// rebuild.
		actCarName = (TextView) findViewById(R.id.actCarName);		
		actCarName.setOnClickListener(changeCar);
		Double[] avrgConsumption = m.getAvrg(this, currentCarID, prefs);
		actCarName.setText(m.basicCarData(menage_cars.this, currentCarID));
	   	calculated = m.calculateData(startDist, endDist, fuel, price, prefs, avrgConsumption[0], true);
	   	// This adapter is replaced by the car adapter set at the end of this method.
	   	liste.setAdapter(m.createListOfSavedItems(menage_cars.this, prefs, avrgConsumption[0]));
	   	
	   	// Same slot choice as the entry list: slot 0 by default, slot 2 whenever calc_mpg is on,
	   	// slot 1 when only show_mpg is on.
	   	if (show_mpg==false && calc_mpg==false) {// l/100km is default
	   	   	actCarName.append(" (Ø"+Double.toString(m.roundTwoDecimals(avrgConsumption[0], prefs))+")");
	   	} else if (calc_mpg == true) {
	   		actCarName.append(" (Ø"+Double.toString(m.roundTwoDecimals(avrgConsumption[2], prefs))+")");    	   		
	   	} else {
	   		actCarName.append(" (Ø"+Double.toString(m.roundTwoDecimals(avrgConsumption[1], prefs))+")");    	   		
	   	}
		
	   	myDB = openOrCreateDatabase(DB_NAME, MODE_PRIVATE, null);
	    Cursor actCar = myDB.rawQuery("SELECT * FROM "+DB_CARS_TABLE,null);        
	    
	    // Keys map to view ids in order, "carName" to R.id.carName and so on; the adapter keeps
	    // the list object, so maps added to fillMaps below still appear.
	    String[] from = {"carName", "carID", "carRealName"};
	    List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();
	   
	    SimpleAdapter adapter = new SimpleAdapter(menage_cars.this,
	    		fillMaps, R.layout.car_list_element, from,
	    		new int[] {R.id.carName, R.id.carID, R.id.carRealName});

	    while (actCar.moveToNext()) {        	
	    	HashMap<String, String> map = new HashMap<String, String>();
	    	
	    	String s = actCar.getString(0);
	    	
	    	// Example: with "c_car" = "2" and rows (1, "A") and (2, "B"), the display names are
	    	// "A" and "B" followed by the word_current string in parentheses.
	    	if (s.equals(currentCarID)) {
				s = actCar.getString(1)+" ("+getString(R.string.word_current)+")";
			} else {
				s = actCar.getString(1);
			}
			
        	
	    	map.put("carID", actCar.getString(0));
	    	map.put("carName",s);
	    	map.put("carRealName",actCar.getString(1));
	    	fillMaps.add(map);
	    }
	    // Every row is copied into maps before the cursor closes, so the adapter does not depend
	    // on the open database.
	    actCar.close();
	    myDB.close();
	    
	    liste.setAdapter(adapter);
	    adapter.notifyDataSetChanged();	    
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
}
