/*
 * Shows running totals for the selected car. On every resume it reads display preferences and gets
 * an average and a title from the methods helper. It then sums distance, fuel and cost over that
 * car's rows in the SQLite database and fills four text views. Tapping the title opens a
 * single-choice dialog of all cars. Picking one stores its id under "c_car" and reruns initList,
 * so the screen refreshes in place. Each query path opens the database and closes it again before
 * returning.
 */
package drataVel.gas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class stats extends Activity
{
	public static final String DID ="did";
	// UI
	private TextView actCarName, f1, f2, f3, f4;
	
	// Variables
	public String[] calculated, tmpDate;
	public String endDist, startDist, fuel, price, note; // calculation & saving
	public String dist_unit, gas_unit,currency_unit,currentCarID, date_format, prec; // from settings
	public Boolean show_mpg=false, calc_mpg = false, reset = false;
	/**
	 * Filled by getAvrg in initList; indexes 0 to 2 are read, and the mpg flags choose which one.
	 */
	public Double[] avrgConsumption;
	
	// DB
	public String DB_NAME="drataVel.db", DB_CARS_TABLE="gc_cars", DB_DATA_TABLE="gc_data";
	public Boolean typing = false;
	
	// Prefs
	SharedPreferences prefsX;
	
	// Classes
	SQLiteDatabase myDB = null;
	methods calculator = new methods();

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stats);        
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Get current Settings 
		initList();
	}
		
	/**
	 * Runs from onResume and again after a car change, so preferences, view lookups and listener
	 * binding repeat each time. avrgConsumption must be set here before showData, which passes its
	 * first element on.
	 */
	void initList()
    {			
		// Read settings
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsX = prefs;
		dist_unit = prefs.getString("distance_unit","km");
		gas_unit = prefs.getString("quantity_unit","L");
		currency_unit = prefs.getString("currency","\u20AC"); // Euro
		date_format = prefs.getString("date_format", "dd.mm.yyyy");
		currentCarID = prefs.getString("c_car", "1");
		reset = prefs.getBoolean("reset", false);
		show_mpg = prefs.getBoolean("show_mpg", false);
		calc_mpg = prefs.getBoolean("calc_mpg", false);
		prec = prefs.getString("decimalPrecision", "2");
		
        actCarName = (TextView)findViewById(R.id.actCarName);      
        f1 = (TextView)findViewById(R.id.f1);
        f2 = (TextView)findViewById(R.id.f2);
        f3 = (TextView)findViewById(R.id.f3);
        f4 = (TextView)findViewById(R.id.f4);
        
        actCarName.setOnClickListener(changeCar);

        // get average
        avrgConsumption = calculator.getAvrg(this, currentCarID, prefs);

        
        // set area title
        actCarName.setText(calculator.basicCarData(this, currentCarID));
       
        // Calculate cons
        calculated = calculator.calculateData(startDist, endDist, fuel, price, prefs, avrgConsumption[0], true);
        
        // Append average consumption to the title
        if (show_mpg || calc_mpg)
        {
	        // calc_mpg takes precedence over show_mpg. Index 2 is shown when calc_mpg is set,
	        // index 1 when only show_mpg is set, and index 0 when neither is.
	        if (calc_mpg){actCarName.append(" (\u00D8"+Double.toString(calculator.roundTwoDecimals(avrgConsumption[2],prefs))+ ")");}
	        else {actCarName.append(" (\u00D8"+Double.toString(calculator.roundTwoDecimals(avrgConsumption[1],prefs))+ ")");}
        }
        else
        {actCarName.append(" (\u00D8"+Double.toString(calculator.roundTwoDecimals(avrgConsumption[0],prefs))+ ")");}
              
        // Show saved data
        showData();	
    }
	
	    
	void showData()
	{
		// f1=dist f2=fuel f3=price
		myDB=openOrCreateDatabase(DB_NAME, MODE_PRIVATE, null);
		String[] toSelect = {"data_id","km","l","price","note","true_date","start_km"};
		// Only rows whose car_id matches the current id are read. The newest-first ordering does
		// not affect the sums.
		Cursor myCursor = myDB.query(DB_DATA_TABLE, toSelect, "car_id =" + currentCarID,null,null,null,"true_date DESC ,data_id DESC",null);
		
		double value, allKM=0, allGas=0, allMoney=0;
		
		while(myCursor.moveToNext())
		{
			// Column indexes follow toSelect: 1 is km, 2 is l, 3 is price. A null or non-numeric
			// value counts as 0, so one bad row does not abort the totals.
			try{value = Double.parseDouble(myCursor.getString(1));}catch(Exception e){value = 0;}			
			allKM = allKM + value;
			
			try{value = Double.parseDouble(myCursor.getString(2));}catch(Exception e){value = 0;}
			allGas += value;
			
			// Row cost is fuel times unit price, e.g. 40 at 1.5 adds 60. The row is skipped when
			// price is empty, and a parse failure adds nothing.
			try {if (myCursor.getString(3).length()>0){allMoney += Double.parseDouble(myCursor.getString(2))*Double.parseDouble(myCursor.getString(3));}} catch (Exception e) {value = 0;}
		}
		myCursor.close();
		myDB.close();
		
		// Passing "0" as start and allKM as end makes the distance used equal the summed distance.
		String[]  results = calculator.calculateData("0", Double.toString(allKM), Double.toString(allGas), Double.toString(allMoney), prefsX, avrgConsumption[0], false);
		
        f1.setText(calculator.roundTwoDecimals(allKM,prefsX)+ " " + dist_unit); // Distance
        f2.setText(calculator.roundTwoDecimals(allGas,prefsX)+ " " + gas_unit); // Amount
        f3.setText(calculator.roundTwoDecimals(allMoney,prefsX)+ " " + currency_unit); // Price
        // Same precedence as the title. The unit label takes first letters, e.g. "km" and "L" give
        // "KPL".
        if (show_mpg || calc_mpg)
        {
	        if (calc_mpg){f4.setText(results[7]+ " MPG (calc)");}
	        else {f4.setText(results[5]+ " "+dist_unit.substring(0,1).toUpperCase()+"P"+gas_unit.substring(0, 1).toUpperCase());}
        }
        else
        {f4.setText(results[0]+ " " + gas_unit + "/100"+dist_unit);} //  consumption
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
    {
    	getMenuInflater().inflate(R.menu.menu, menu);
    	return true;
    }
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
    {
    	calculator.menuItemClick(this, item); 
    	return true;
    }
	
	View.OnClickListener changeCar = new View.OnClickListener()
    {
		public void onClick(View v)
		{
			// Header name clicked 
			myDB=openOrCreateDatabase(DB_NAME, MODE_PRIVATE, null);
	    	String q = "SELECT * FROM " + DB_CARS_TABLE;
			Cursor myc = myDB.rawQuery(q, null);
			// Both arrays share the cursor position, so a dialog index maps directly to a car id.
			// tmpCarList stays 0 and preselects the first car when the current id is not found.
			String[] carList = new String[myc.getCount()];
			final String[] idArray = new String[myc.getCount()];
	    	
			int i = 0, tmpCarList=0;
			while(myc.moveToNext())
			{
				// Get Cars
				carList[i] = myc.getString(1);
				idArray[i]=myc.getString(0);
				if (myc.getString(0).equals(currentCarID))
				{
					tmpCarList=i;
				}
				i++;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(stats.this);
	    	builder.setTitle(getString(R.string.menu_change_car));

	    	builder.setSingleChoiceItems(carList, tmpCarList, new DialogInterface.OnClickListener()
	    	{
	    	    public void onClick(DialogInterface dialog, int item)
	    	    {
	    	    	// Save car ID
	    	    	final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(stats.this);
	    	    	SharedPreferences.Editor editor = prefs.edit();
	    	    	editor.putString("c_car", idArray[item]);
	    	    	// commit writes synchronously, so initList, which rereads "c_car", sees the
	    	    	// new id.
	    	    	editor.commit();
	    	    	
	    	        dialog.cancel();
	    	        currentCarID = idArray[item];
	    	        initList();
	    	    }
	    	});

	    	// Closing here is fine because the dialog only uses the copied arrays.
	    	myc.close();
	    	myDB.close();
	    	builder.show();	
		}
    };
    	
	
}
