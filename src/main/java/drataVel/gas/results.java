/*
 * Shows the outcome of one fuel entry passed in through intent extras, lets the user pick its date
 * and save it to the SQLite table gc_data, and lists the entries already saved for the current
 * car. Each time the screen comes to the front, initList rereads the settings and extras, computes
 * the figures through the methods helper and redraws every view. Saving, deleting a list entry and
 * choosing another car each write to the database or preferences first and then call initList
 * again, so the figures, averages and list follow the change. Dates are kept in two forms:
 * saveDate as yyyy-MM-dd for storage, and tmpDate from formatDate for display and the picker.
 */
package drataVel.gas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class results extends Activity {

	/**
	 * Raw inputs, reassigned from the intent extras on every initList run, so each redraw starts
	 * again from the values that were passed in.
	 */
	public String startDist;
	public String endDist;
	public String fuel;
	public String price;
	public String note;
	/**
	 * Results of m.calculateData, read by index going by how initList labels them: 0 amount per
	 * 100 distance, 1 cost per 100 distance, 2 amount filled, 3 price per unit, 4 total price, 5
	 * distance per unit, 6 change in percent, 7 calculated MPG, 8 distance.
	 */
	public String[] calculated;
	public String DB_NAME           = "drataVel.db";
	public String DB_CARS_TABLE     = "gc_cars";
	public String DB_DATA_TABLE     = "gc_data";
	SharedPreferences prefsX;
	public String currentCarID;
	/**
	 * Display mode: calc_mpg takes precedence over show_mpg, and with both false the figures are
	 * shown per 100 distance units.
	 */
	public Boolean show_mpg    = false;
	public Boolean calc_mpg    = false;
	public Boolean reset       = false;
	public String date_format;
	public String dist_unit;
	public String gas_unit;
	public String currency_unit;
	public String prec;
	/**
	 * Key for the entry id, used both in the list row maps and as the extra passed to the details
	 * screen.
	 */
	public static final String DID = "did";
	public Boolean typing  = false;
	SQLiteDatabase myDB = null;
	private Button buttSave;
	private Button buttReset;
	private TextView actCarName;
	private TextView result1;
	private TextView result2;
	private TextView result3;
	private TextView percent;
	private Button editDate;
	public String[] tmpDate;
	private ListView liste;
	methods m = new methods();
	private String saveDate;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result);
    }
	
	/**
	 * Rebuilding here rather than in onCreate means settings changed on another screen show up on
	 * return.
	 */
	protected void onResume(){
		super.onResume();
		
		initList();
	}
	
	void initList(){
		// Also called after every save, delete and car change; each run rereads preferences, so
		// currentCarID always follows the stored "c_car" value.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);		
		this.prefsX = prefs;
		this.dist_unit = prefs.getString("distance_unit", "km");
		this.gas_unit = prefs.getString("quantity_unit", "L");
		this.currency_unit = prefs.getString("currency", "€");
		this.date_format = prefs.getString("date_format", "dd.mm.yyyy");
		this.currentCarID = prefs.getString("c_car", "1");
		this.reset = prefs.getBoolean("reset", false);
		this.show_mpg = prefs.getBoolean("show_mpg", false);
		this.calc_mpg = prefs.getBoolean("calc_mpg", false);
		this.prec = prefs.getString("decimalPrecision", "2");
		
		buttSave = (Button) findViewById(R.id.buttSave);
		buttReset = (Button) findViewById(R.id.buttReset);
		actCarName = (TextView) findViewById(R.id.actCarName);
		editDate = (Button) findViewById(R.id.editDate);
		result1 = (TextView) findViewById(R.id.result1);
		result2 = (TextView) findViewById(R.id.result2);
		result3 = (TextView) findViewById(R.id.result3);
		percent = (TextView) findViewById(R.id.percent);
		liste = (ListView) findViewById(R.id.liste);
		
		buttSave.setOnClickListener(saveClicked);	
		buttReset.setOnClickListener(resetClicked);	
		editDate.setOnClickListener(changeDate);
		liste.setOnCreateContextMenuListener(listChoserX);
        liste.setOnItemClickListener(showDetails);          	
        actCarName.setOnClickListener(changeCar);
        
        // The launching intent must hold these extras; startDist, endDist, fuel and price are
        // measured with length() below, so each must be a string, possibly empty.
        this.startDist = getIntent().getExtras().getString("startDist");
		this.endDist   = getIntent().getExtras().getString("endDist");
		this.fuel      = getIntent().getExtras().getString("fuel");
		this.price     = getIntent().getExtras().getString("price");
		this.note      = getIntent().getExtras().getString("note");
		
		// The default date is today: saveDate gets the yyyy-MM-dd form that is stored, and tmpDate
		// gets the user's display format.
		Date date = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	    String dateString = formatter.format(date);
		tmpDate = m.formatDate(dateString, this.date_format);
		editDate.setText(tmpDate[0]);
		this.saveDate = dateString;
		        
         
        result1.setText(this.startDist);

        // Empty inputs become "0" before calculating; later checks treat a start of "0" as "no
        // start distance given".
        if(this.price.length() == 0)
        {
        	this.price = "0";
        }
        if(this.fuel.length() == 0)
        {
        	this.fuel = "0";
        }
        
        if(this.startDist.length() == 0)
        {
        	this.startDist = "0";
        }
        if(this.endDist.length() == 0)
        {
        	this.endDist = "0";
        }
        // Index 0 of the averages goes with the per-100 mode, index 1 with show_mpg and index 2
        // with calc_mpg, matching the figure appended to the car name below.
        Double[] avrgConsumption = m.getAvrg(this, this.currentCarID, prefs);
        this.calculated = m.calculateData(startDist, endDist, fuel, price, prefs, avrgConsumption[0], false);
        liste.setAdapter(m.createListOfSavedItems(this, prefs, avrgConsumption[0]));
        
        // The reset setting only changes the label here; both labels lead to resetClicked, which
        // just finishes.
        if(this.reset)
        {
        	buttReset.setText(getString(R.string.detail_reset));
        }
        else
        {
        	buttReset.setText(getString(R.string.detail_back));
        }
        
        String _details = "";
        // The start line is added only in that case; it makes the details text one line longer, so
        // its size drops to 13.
        if(!this.startDist.equals("0"))
        {
			_details += getString(R.string.detail_start)+" "+this.dist_unit+": "+this.startDist+" "+
			this.dist_unit+"\n";
			result3.setTextSize(13);
        }
        _details += getString(R.string.detail_distance)+": "+this.calculated[8]+" "+this.dist_unit+"\n"+
		getString(R.string.detail_filled)+": "+calculated[2]+" "+this.gas_unit+"\n"+
		getString(R.string.detail_price_per_unit)+": "+this.calculated[3]+" "+this.currency_unit+"/"+this.gas_unit+"\n"+
		getString(R.string.detail_total_price)+": "+this.calculated[4]+" "+this.currency_unit;
 
        actCarName.setText(m.basicCarData(this, this.currentCarID));
        
		// True only when neither MPG setting is on.
		if((this.show_mpg || this.calc_mpg) == false)
		{
			result1.setText(this.calculated[0]+" "+this.gas_unit+"/100"+this.dist_unit);
			actCarName.append(" (Ø"+Double.toString(m.roundTwoDecimals(avrgConsumption[0], prefs))+")");
		}
		else
		{
			if(this.calc_mpg == true)
			{
				result1.setText(this.calculated[7]+" MPG (calc)");
				actCarName.append(" (Ø"+Double.toString(m.roundTwoDecimals(avrgConsumption[2], prefs))+")");
			}
			else 
			{
				// The unit label is built from first letters, so km and L give "KPL"; both unit
				// settings must be non-empty.
				result1.setText(this.calculated[5]+" "+this.dist_unit.substring(0, 1).toUpperCase()+"P"+this.gas_unit.substring(0, 1).toUpperCase());
				actCarName.append(" (Ø"+Double.toString(m.roundTwoDecimals(avrgConsumption[1], prefs))+")");
			}
		}

		String res2 = "";
		// The cost line is large when shown alone; in calc_mpg mode the per-100 amount is put in
		// front of it and the size drops to 16.
		result2.setTextSize(24);
		if(this.calc_mpg)
		{
			res2 += this.calculated[0]+" "+this.gas_unit+"/100"+this.dist_unit+" - ";
			result2.setTextSize(16);
		}
		
		res2 += this.calculated[1]+" "+this.currency_unit+"/100"+this.dist_unit;
		
		result2.setText(res2);
		result3.setText(_details);	
		
		// With no minus sign, "+" is added. A positive change shows red in per-100 mode and green
		// in either MPG mode, and a negative change shows the reverse.
		if(this.calculated[6].indexOf("-") == -1)
		{
			if((this.show_mpg|| this.calc_mpg) == false)
			{
				percent.setTextColor(0xFFCC0000);
			}
			else
			{
				percent.setTextColor(0xFF00CC00);
			}
			percent.setText("+"+this.calculated[6]+"%");
		}
		else
		{
			if((this.show_mpg|| this.calc_mpg) == false)
			{
				percent.setTextColor(0xFF00CC00);
			}
			else
			{
				percent.setTextColor(0xFFCC0000);
			}	
			percent.setText(this.calculated[6]+"%");
		}	
		
		
	}
	
	 /*
	*  Show datepicker dialog
	*/
 	static final int DATE_DIALOG_ID = 0;
 	
 	/**
 	 * tmpDate[1..3] hold year, month and day. The month is 1-based, so 1 is subtracted for the
 	 * 0-based picker. Android keeps the dialog once an id is shown, so changeDate removes it
 	 * first and every opening is built from the current tmpDate.
 	 */
 	protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DATE_DIALOG_ID:
            return new DatePickerDialog(this,
                        mDateSetListener,
                        (int) Double.parseDouble(tmpDate[1]), (int) (Double.parseDouble(tmpDate[2])-1), (int) Double.parseDouble(tmpDate[3]));
        }
        return null;
    }
 	
 	/*
	*  Show details for clicked item
	*/  
 	AdapterView.OnItemClickListener showDetails = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			// Each list row is a HashMap whose DID entry holds the saved entry's id as a string.
			HashMap e = (HashMap) liste.getItemAtPosition(position);
			showDetails(e);

		}
	};
 	
	public void showDetails(HashMap o)
    {
    	// Opens drataVel_2 with the entry id under the same DID key; both a tap and the context
    	// menu's edit item come here.
    	String id = (String) o.get(DID);
    	Intent i = new Intent (this, drataVel_2.class);
    	i.putExtra(DID, id);
    	startActivity(i); 	
    }
	
	/*
	*  Open the date picker
	*/	
 	View.OnClickListener changeDate = new View.OnClickListener() {
		public void onClick(View v) {
			removeDialog(DATE_DIALOG_ID);
			showDialog(DATE_DIALOG_ID);
		}
	};
	
	/*
	*  Set current date if choosing new date
	*/		 
 	private int mYear;
    private int mMonth;
    private int mDay;
 	
 	 private DatePickerDialog.OnDateSetListener mDateSetListener =
     new DatePickerDialog.OnDateSetListener() {

         // monthOfYear is 0-based, so 1 is added, and a month or day below 10 gets a leading zero:
         // monthOfYear 2 and day 5 give "-03-05". This keeps saveDate in the yyyy-MM-dd form that
         // formatDate also receives.
         public void onDateSet(DatePicker view, int year, 
                               int monthOfYear, int dayOfMonth) {
             mYear = year;
             mMonth = monthOfYear + 1;
             mDay = dayOfMonth;
             
             String tmpM = "";
             if((monthOfYear + 1) < 10) tmpM = "0";
             String tmpD = "";
             if(dayOfMonth < 10) tmpD = "0";
             
             saveDate = mYear+"-"+tmpM+mMonth+"-"+tmpD+mDay;
             tmpDate  = m.formatDate(saveDate, date_format);
             editDate.setText(tmpDate[0]);
         }
     };
     
	/*
	*  Save values
	*/ 	
	View.OnClickListener saveClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// The database is opened and closed on each save.
			myDB = openOrCreateDatabase(DB_NAME, SQLiteDatabase.OPEN_READWRITE, null);

			ContentValues cv = new ContentValues();
			// With a start reading, the car's last_start_km becomes start plus distance, so 1000
			// and 450 give 1450, the reading at the end of this trip.
			if(!startDist.equals("0"))
			{
				ContentValues ld = new ContentValues();
				ld.put("last_start_km", Double.parseDouble(calculated[8]) + Double.parseDouble(startDist));
				myDB.update(DB_CARS_TABLE, ld, "car_id="+currentCarID, null);
			}
			
			// Distance and price per unit come from the calculated values, while the fuel amount
			// and start reading are stored as given; car_id ties the row to the current car.
			cv.put("km",        calculated[8]);
			cv.put("l",         fuel);
			cv.put("price",     calculated[3]);
			cv.put("true_date", saveDate);
			cv.put("car_id",    currentCarID);
			cv.put("note",      note);
			cv.put("start_km",  startDist);
			myDB.insert(DB_DATA_TABLE, null, cv);
			myDB.close();
			
	        m.toast(results.this, "saved");
	        
	        // Redraws so the new row shows in the list and the average; with the reset setting the
	        // screen then closes.
	        initList();
	    	if(reset)
			{
	    		finish();
			}
		}
	};
	
	/*
	*  Reset
	*/ 	
	View.OnClickListener resetClicked = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	
	/*
	*  change car
	*/ 	
	View.OnClickListener changeCar = new View.OnClickListener() {
		public void onClick(View v) {
			myDB = openOrCreateDatabase(DB_NAME, SQLiteDatabase.OPEN_READWRITE, null);
			Cursor cars = myDB.rawQuery("SELECT * FROM "+DB_CARS_TABLE, null);
			
			// Both arrays are sized by the row count and filled in cursor order, with column 0 as
			// the id and column 1 as the name, so a dialog index maps straight to an id.
			String[] carList = new String[cars.getCount()];
			final String[] idArray = new String[cars.getCount()];
			int i = 0;
			// Index of the current car, preselected in the dialog; it stays 0 when no id matches.
			int tmpCarList = 0;
			while(cars.moveToNext())
			{
				carList[i] = cars.getString(1);
				idArray[i] = cars.getString(0);
				if(cars.getString(0).equals(currentCarID)){
					tmpCarList = i;
				}
				i++;
			}
			cars.close();
			myDB.close();
			AlertDialog.Builder c = new AlertDialog.Builder (results.this);
			c.setTitle(getString(R.string.menu_change_car));
			c.setSingleChoiceItems(carList, tmpCarList, new DialogInterface.OnClickListener(){
				
				/*
				*  Save value car id to shared preferences
				*/
				public void onClick (DialogInterface dialog, int item) {
					
					// commit writes synchronously, and initList reads "c_car" from preferences, so
					// the choice must be stored before that call.
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(results.this);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("c_car", idArray[item]);
					editor.commit();
					dialog.cancel();
					currentCarID=idArray[item];
					initList();
				}
			});
			
			c.show();
		    
		}
	};
	
	/*
	*  create options menu
	*/	
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is handed to the shared menu handler and reported as handled.
		m.menuItemClick(this, item);	 
		return true;
	}
    
	/*
	*  create context menu on long click
	*/	
	View.OnCreateContextMenuListener listChoserX = new View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.itemmenu, menu);
		}
	};
	
	/*
	*  handle selected context menu item
	*/	
	public boolean onContextItemSelected(MenuItem item) {
		Log.v("oncontext", "yes");
		// The menu is attached to liste, so the menu info carries the position of the long-pressed
		// row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		HashMap e = (HashMap) liste.getItemAtPosition(info.position);
		switch (item.getItemId()) {
		case R.id.delete:
			deleteItem(e);
			break;
		case R.id.edit:
			showDetails(e);
			break;
		}

		return true;
	}
	
	/*
	*  delete item
	*/
	public void deleteItem(HashMap o){
		String id = (String)o.get(DID);
		myDB = openOrCreateDatabase(DB_NAME, SQLiteDatabase.OPEN_READWRITE, null);
		// Rows are matched by data_id; initList then redraws the list and averages without the
		// entry.
		myDB.delete(DB_DATA_TABLE, "data_id="+id, null);
		myDB.close();
		initList();
		m.toast(this, getString(R.string.message_deleted));
	}
}
