/*
 * Records one fuel fill-up per save and shows live consumption and cost figures while the user
 * types. onCreate only sets the layout; onResume adds the ad banner and calls init, which reads
 * preferences, binds views and listeners, and loads the car's averages and name. init then
 * prefills the start reading, today's date or the gc_data row being edited, and ends with
 * recalculate. The custom number pad writes into whichever field is held in actSelectedField, and
 * every key press or field touch calls recalculate again. saveActData inserts or updates a gc_data
 * row, keyed by did, and may move the car's last_start_km forward.
 */
package drataVel.gas;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class drataVel_2 extends Activity {
	/**
	 * Mirrors of preferences, reloaded on every init; show_mpg and calc_mpg together pick which
	 * consumption figure the car name and result1 show.
	 */
	public Boolean show_mpg=false;
	public Boolean calc_mpg=false;
	public Boolean reset=false;
	public Boolean keyboard=false;
	public boolean rememberStartDist=true;
	
	public static final String START_DIST="startDist";
	public static final String END_DIST="endDist";
	public static final String FUEL="fuel";
	public static final String NOTE="note";
	public static final String PRICE="price";
	
	/**
	 * Both average arrays get the same array from getAvrg in init; recalculate reads
	 * avrgConsumption and saveActData reads avrgConsumptionPUB.
	 */
	public Double avrgConsumption[];
	public Double avrgConsumptionPUB[];
	public String tmpDate[]; 
	public String convDate[];
	public String dist_unit;
	public String gas_unit;
	public String currency_unit;
	/**
	 * Replaced by the "c_car" preference in init and by the car chooser, and used unquoted in
	 * every car_id SQL filter.
	 */
	public String currentCarID="1";
	public Boolean useTotalPrice=false;
	public String date_format;
	public String DB_NAME="drataVel.db";
	public String DB_CARS_TABLE="gc_cars";
	public String DB_DATA_TABLE="gc_data";
	/**
	 * Date written to true_date, built as year-month-day from tmpDate slots 1 to 3 or from the
	 * date picker.
	 */
	public String saveDate;
	public Boolean typing=false;
	
	SQLiteDatabase myDB = null;
	methods m=new methods();
	
	/**
	 * gc_data row id of the entry on screen; null means the next save inserts a new row.
	 */
	public String did=null;
	
	public Boolean v4popup=false;
	
	public SharedPreferences prefsX;
	
	private EditText startDist;
	private EditText endDist;
	private EditText fuel;
	private EditText price;
	private EditText note;
	private Button b1;
	private Button b2;
	private Button b3;
	private Button b4;
    private TextView actCarName;
    private TextView editCar;
    private Button num0;
    private Button num1;
    private Button num2;
    private Button num3;
    private Button num4;
    private Button num5;
    private Button num6;
    private Button num7;
    private Button num8;
    private Button num9;
    private Button numComa;
    private Button numDel;
    /**
     * Target of the number pad and delete key; set by the touch listeners and to endDist in init.
     */
    private EditText actSelectedField;
    public TextView result1;
    public TextView result2;
    public TextView result3;
    public TextView percent;
	/**
	 * Result of the latest recalculate; slot 0 feeds the per-100 line, 1 the cost per 100, 3 and 4
	 * the price lines, 5 distance per fuel unit, 6 the percent, 7 the calculated MPG and 8 the
	 * distance.
	 */
	public String calculated[];
	public String prec;
	
	   
	@Override
	protected void onResume() {
		super.onResume();
		
		// A new banner is made on each resume, so the old one is removed from the container first
		// and banners don't stack.
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.admob);
		adLayout.removeAllViews();
		adLayout.addView(adView);
		
		adView.loadAd(new AdRequest());
		
		// init runs on every resume, so preference changes made on other screens take effect when
		// the user comes back.
		init();
	}
	
	void init() {
		SharedPreferences prefs;
		prefs=PreferenceManager.getDefaultSharedPreferences(this);
		this.prefsX=prefs;
		
		// The intent's did is taken once and removed, so later runs keep the current did (null
		// after a reset). A non-null did puts the form into editing that gc_data row.
		try{
			this.did=getIntent().getExtras().getString("did", this.did);
			getIntent().removeExtra("did");
		}
		catch (Exception e) { 
		}
		
		// Units, date format and car id fall back to these defaults when the preference was never
		// written.
		this.dist_unit=prefs.getString("distance_unit","km");
		this.gas_unit=prefs.getString("quantity_unit","L");
		this.currency_unit=prefs.getString("currency","€");
		this.date_format=prefs.getString("date_format","dd.mm.yyyy");

		this.currentCarID=prefs.getString("c_car","1");
		this.reset=prefs.getBoolean("reset",false);
		this.show_mpg=prefs.getBoolean("show_mpg",false);
		this.calc_mpg=prefs.getBoolean("calc_mpg",false);
		// The "v5popup" flag is written true right after the dialog is shown, so the dialog
		// appears only on the first init that finds the flag unset.
		this.v4popup=prefs.getBoolean("v5popup",false);
		this.useTotalPrice=prefs.getBoolean("useTotalPrice",false);
		this.rememberStartDist=prefs.getBoolean("rememberStartDist",true);
		this.prec=prefs.getString("decimalPrecision","2");
			
		SharedPreferences.Editor editor = prefs.edit(); 
		
		if (!this.v4popup){
			AlertDialog.Builder marketDialog = new AlertDialog.Builder(this);
			marketDialog.setTitle(getString(R.string.market));  
			marketDialog.setIcon(R.drawable.ic_menu_info_details);
			marketDialog.setMessage(getString(R.string.marketMEssage));
			marketDialog.setPositiveButton(getString(R.string.buttBuy), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   Intent i = new Intent(Intent.ACTION_VIEW); 
			    		   i.setData(Uri.parse("https://market.android.com/search?q=%22mileage+3%22")); 
			    		   startActivity(i);  
			        	   dialog.cancel();
			           }
			       });
			
			marketDialog.setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
			
			marketDialog.show();
			
			editor.putBoolean("v5popup", true);
			editor.commit();
		}
		
		startDist = (EditText)findViewById(R.id.startDist);
		endDist = (EditText)findViewById(R.id.endDist);
		
		fuel = (EditText)findViewById(R.id.fuel);
		price = (EditText)findViewById(R.id.price);
		note=(EditText)findViewById(R.id.note);
		b1=(Button)findViewById(R.id.b1);
		b2=(Button)findViewById(R.id.b2);
		b3=(Button)findViewById(R.id.b3);
		b4=(Button)findViewById(R.id.b4);
		actCarName=(TextView)findViewById(R.id.actCarName);
		result1=(TextView)findViewById(R.id.result1);
		result2=(TextView)findViewById(R.id.result2);
		result3=(TextView)findViewById(R.id.result3);
		percent=(TextView)findViewById(R.id.percent);
		
	
	    // endDist starts as the active field: focused, highlighted and set as the number pad
	    // target.
	    endDist.requestFocus();
	    endDist.setBackgroundResource(R.drawable.a_text_bg_act);
        endDist.setHintTextColor(0xFFFF9900);
        actSelectedField=endDist;
        
        num0=(Button)findViewById(R.id.num0);
        num1=(Button)findViewById(R.id.num1);
        num2=(Button)findViewById(R.id.num2);
        num3=(Button)findViewById(R.id.num3);
        num4=(Button)findViewById(R.id.num4);
        num5=(Button)findViewById(R.id.num5);
        num6=(Button)findViewById(R.id.num6);
        num7=(Button)findViewById(R.id.num7);
        num8=(Button)findViewById(R.id.num8);
        num9=(Button)findViewById(R.id.num9);
        numComa=(Button)findViewById(R.id.numComa);
        numDel=(Button)findViewById(R.id.numDel);
        
        startDist.setHint(this.getString(R.string.hint_startDist));
        endDist.setHint(this.getString(R.string.hint_endDist));
        fuel.setHint(R.string.hint_fuel);
        
        // With useTotalPrice the price field means the whole bill, otherwise the price per fuel
        // unit; the same flag picks which calculated slot fills the price field when editing and
        // which price line the details show.
        if (useTotalPrice)
        	price.setHint(this.getString(R.string.hint_totalprice));
        else
        	price.setHint(this.getString(R.string.detail_price_per_unit) + " " + this.gas_unit);
        
        actCarName.setOnClickListener(changeCar);
        b1.setOnClickListener(changeDate);
        b2.setOnClickListener(calculateClicked);
        b3.setOnClickListener(resetV);
        b4.setOnClickListener(showResults);
        
        // The listeners use the views just bound above, so this call must come after the
        // findViewById block.
        startListeners();

        Double tmp[] = m.getAvrg(this,this.currentCarID,prefs);
        this.avrgConsumptionPUB=tmp;
        this.avrgConsumption=tmp;
		
		actCarName.setText(m.basicCarData(this,this.currentCarID));

		// calc_mpg wins over show_mpg. Average slot 0 is per-100 consumption, 2 is the calculated
		// MPG and 1 is distance per fuel unit. recalculate() uses the same order.
		if (show_mpg==false && calc_mpg==false){
			actCarName.append(" (\u00D8" + Double.toString(m.roundTwoDecimals(this.avrgConsumption[0],prefs)) + ")");
		}
		else if (calc_mpg==true){
			actCarName.append(" (\u00D8" + Double.toString(m.roundTwoDecimals(this.avrgConsumption[2],prefs)) + ")");
		}
		else{
			actCarName.append(" (\u00D8" + Double.toString(m.roundTwoDecimals(this.avrgConsumption[1],prefs)) + ")");
		}
		
		// With the "reset" preference set, every init clears the form before the remembered start
		// reading is filled in below.
		if (this.reset==true){
			startDist.setText("");
		    endDist.setText("");
		    fuel.setText("");
		    price.setText("");
		    note.setText("");
		    
		    endDist.requestFocus();
		    
		    recalculate();
		}
		
		// Prefills the start field from the car's last_start_km, which saveActData sets to the end
		// reading of the last new entry; a null column leaves the field as it is.
		if (rememberStartDist==true){
			this.myDB = openOrCreateDatabase(DB_NAME, SQLiteDatabase.OPEN_READWRITE, null);
			String[] selLastDist= {"last_start_km"};
			Cursor lastPos=myDB.query(this.DB_CARS_TABLE, selLastDist, "car_id="+this.currentCarID, null, null, null, null);
			lastPos.moveToFirst();
			if (lastPos.getString(0)!=null){
				startDist.setText(lastPos.getString(0));
			}
			
			lastPos.close();
			this.myDB.close();
		}
		
        final Date date=new Date();
  	    final SimpleDateFormat formatter= new SimpleDateFormat("yyyy-MM-dd");
  	    String dateString = formatter.format(date);
  	    
  	    // Slot 0 is the display string for b1 and slots 1 to 3 are rebuilt into saveDate, so an
  	    // unedited save is dated today.
  	    String tmpParts[]=m.formatDate(dateString, this.date_format);
  	    
  	    this.tmpDate =tmpParts;
  	    this.convDate=tmpParts;
  	    b1.setText(convDate[0]);	
  	    this.saveDate=tmpDate[1]+"-"+tmpDate[2]+"-"+tmpDate[3];
  	    
  	    // Edit mode: the row named by did overwrites the form, its date replaces today's, and
  	    // later saves update that row.
  	    if (this.did!=null){
  		
  			this.myDB = openOrCreateDatabase(DB_NAME, SQLiteDatabase.OPEN_READWRITE, null);
  			String[] selLastDist= {"data_id","km","l","price","note","true_date","start_km"};
  			Cursor lastPos=myDB.query(this.DB_DATA_TABLE, selLastDist, "data_id="+did, null, null, null, null);
  			lastPos.moveToFirst();
  			
  	  	    tmpParts=m.formatDate(lastPos.getString(5), this.date_format);
  	  	    this.tmpDate =tmpParts;
  	  	    this.convDate=tmpParts;
  	  	    // Passing start "0" and the stored km as end makes slot 8 the stored distance, and the
  	  	    // price slots are derived from the stored per-unit price.
  	  	    String edCalc[]=m.calculateData("0", lastPos.getString(1), lastPos.getString(2), lastPos.getString(3), prefs,this.avrgConsumption[0],true); 

  	  	    if (lastPos.getString(6)!=null){
  	    		startDist.setText(lastPos.getString(6));
  	    		// The end reading is rebuilt as start plus distance, e.g. start_km 12000 and km
  	    		// 450 give 12450.
  	    		Double endReading=Double.parseDouble(lastPos.getString(6))+Double.parseDouble(edCalc[8]);
  	    		endDist.setText(m.roundTwoDecimals(endReading,prefs).toString());
  	    	}
  	    	else{
  	    		startDist.setText("");
  	    		endDist.setText(lastPos.getString(1));
  	    	}
  	  	    fuel.setText(edCalc[2]);
  	  	   
  	  	    // The stored price is per unit, so in total-price mode the derived total (slot 4) is
  	  	    // shown instead of slot 3.
  	  	    if (this.useTotalPrice)
  	  			price.setText(edCalc[4]);
  	  	    else
  	  	    	price.setText(edCalc[3]);

  	    	note.setText(lastPos.getString(4));
  	    	
  	    	lastPos.close();
  			this.myDB.close();
  					
  			this.b1.setText(convDate[0]);	
  			this.saveDate=tmpDate[1]+"-"+tmpDate[2]+"-"+tmpDate[3];

  		}
  	    
  	    
  	    // Runs last so the figures match whatever the form ended up holding.
  	    recalculate();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All other setup lives in init, called from onResume, so it also reruns after returning
        // from the list, menu screens or a car change.
        setContentView(R.layout.main);
        
        
    }
    
    /**
     * Clears the entry for a new fill-up: restores the remembered start reading, resets styles and
     * focus to endDist, drops did so the next save inserts, and sets the date back to today.
     */
    void resetForm(){
    	if (this.rememberStartDist==true){
			this.myDB = openOrCreateDatabase(DB_NAME, SQLiteDatabase.OPEN_READWRITE, null);
			String[] selLastDist= {"last_start_km"};
			Cursor lastPos=myDB.query(this.DB_CARS_TABLE, selLastDist, "car_id="+this.currentCarID, null, null, null, null);
			lastPos.moveToFirst();
			if (lastPos.getString(0)!=null){
				startDist.setText(lastPos.getString(0));
			}
			
			lastPos.close();
			this.myDB.close();
		}
		else
			startDist.setText("");
		
		endDist.setText("");
	    fuel.setText("");
	    price.setText("");
	    note.setText("");
	    
	    startDist.setBackgroundResource(R.drawable.a_text_bg);
	    endDist.setBackgroundResource(R.drawable.a_text_bg);
	    fuel.setBackgroundResource(R.drawable.a_text_bg);
	    price.setBackgroundResource(R.drawable.a_text_bg);
	    note.setBackgroundResource(R.drawable.a_note_bg);
	    
	    startDist.setHintTextColor(0xFF444444);
	    endDist.setHintTextColor(0xFF444444);
	    fuel.setHintTextColor(0xFF444444);
	    price.setHintTextColor( 0xFF444444);
	    note.setHintTextColor(0xFF444444);
	    
	    endDist.requestFocus();
	    endDist.setBackgroundResource(R.drawable.a_text_bg_act);
        endDist.setHintTextColor(0xFFFF9900);
        // Without this, a save after reset would overwrite the previous row instead of adding one.
        this.did=null;
        
        final Date date=new Date();
	    final SimpleDateFormat formatter= new SimpleDateFormat("yyyy-MM-dd");
	    String dateString = formatter.format(date);
	    
	    this.convDate=m.formatDate(dateString, this.date_format);
	    this.tmpDate=this.convDate;
	    this.saveDate=tmpDate[1]+"-"+tmpDate[2]+"-"+tmpDate[3];
	    
	    b1.setText(convDate[0]);
	    
	    recalculate();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.menu,menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Every menu choice is handed to menuItemClick with this Activity; the item is always
    	// reported as handled.
    	m.menuItemClick(this, item);
	    return true;
    }
    
    OnClickListener resetV= new OnClickListener() {
		public void onClick(View v) {
			resetForm();
		}
	};

	OnClickListener showResults= new OnClickListener() {
		public void onClick(View v) {
			
			Intent i = new Intent(drataVel_2.this, list_view.class);
			startActivity(i);  
		}
    };

    
    
    OnClickListener changeDate= new OnClickListener() {
		public void onClick(View v) {
	        removeDialog(DATE_DIALOG_ID);
	        showDialog(DATE_DIALOG_ID);
		} 
    };
    
static final int DATE_DIALOG_ID = 0;
    
    public int mYear;
    public int mMonth;
    public int mDay;
    
    /** Callback received when a date is set in the DatePickerDialog */
    private DatePickerDialog.OnDateSetListener mDateSetListener =
        new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year,
                                  int monthOfYear, int dayOfMonth) {
                mYear = year;
                // DatePicker months are 0-based, so the picked index gets 1; month and day below
                // 10 get a leading zero, e.g. index 2 and day 7 give "-03-07", matching the
                // yyyy-MM-dd form used in init.
                mMonth = monthOfYear+1;
                mDay = dayOfMonth;
                String tmpM,tmpD;
                
                if (monthOfYear+1<10)
                	tmpM="0";
                else
                	tmpM="";
                
                if (dayOfMonth<10)
                	tmpD="0";
                else
                	tmpD="";
                	
                saveDate=mYear+"-"+tmpM+mMonth+"-"+tmpD+mDay;

                // Only tmpDate is refreshed, so the next time the dialog opens it starts on the
                // picked date; convDate is left as it was.
                tmpDate=m.formatDate(saveDate, date_format);

                b1.setText(tmpDate[0]);
              
            }
        };
        
    OnClickListener calculateClicked= new OnClickListener() {
    	public void onClick(View v) {
    	    saveActData();
    	} 
        };
        
    /**
     * Needs an end reading and fuel amount; otherwise nothing is written and a message is shown.
     * The start reading is optional.
     */
    void saveActData(){
    	if (endDist.getText().length()!=0 && fuel.getText().length()!=0){	
			
			this.myDB = openOrCreateDatabase(DB_NAME, SQLiteDatabase.OPEN_READWRITE, null);
	
			ContentValues cv=new ContentValues();
			
			String startDistLoc=startDist.getText().toString();
			Log.v("startDistLoc",startDistLoc);
			// An empty start becomes "0", which is stored as start_km and also skips the
			// last_start_km update below.
			if (startDistLoc.length()<1)
				startDistLoc="0";
			
			String endDistLoc=endDist.getText().toString();
			String fuelLoc=fuel.getText().toString();
			String priceLoc=price.getText().toString();
			
			
			String recalculated[]=m.calculateData(startDistLoc, endDistLoc, fuelLoc, priceLoc, this.prefsX,avrgConsumptionPUB[0],false);
		
			// Only new entries with a start reading move the car's remembered start forward, e.g.
			// start 12000 with distance 450 stores 12450 as the next start.
			if (this.did==null && startDistLoc.equals("0")==false){

				ContentValues ld=new ContentValues();
				ld.put("last_start_km", Double.parseDouble(recalculated[8])+Double.parseDouble(startDistLoc));
				
				myDB.update(this.DB_CARS_TABLE, ld, "car_id="+this.currentCarID, null);
			}
			
			// km gets the derived distance, price gets the per-unit price from slot 3 whatever the
			// price mode, and l gets the fuel text as typed.
			cv.put("km",recalculated[8]);
			cv.put("l", fuel.getText().toString());
			cv.put("price", recalculated[3]);
			cv.put("true_date", saveDate);
			cv.put("car_id", this.currentCarID);
			cv.put("note", note.getText().toString());
			cv.put("start_km",startDistLoc);
			
			// A known did overwrites its row; otherwise a row is inserted and its new id becomes
			// did, so a second save without a reset goes to the update branch.
			if (this.did!=null){
				myDB.update(this.DB_DATA_TABLE, cv, "data_id="+did, null);
			}
			else{
				long iID=myDB.insert(this.DB_DATA_TABLE, null, cv);
				this.did=Double.toString(iID);
				
				// With the reset preference the form is cleared right after an insert, which also
				// sets did back to null.
				if (this.reset==true)
					resetForm();
			}

			m.toast(this,getString(R.string.message_saved));
			
			this.myDB.close();
			
    	}
		else{
			// The field-error text carries ##dist## and ##fuel## placeholders, filled with the
			// distance unit and the fuel hint.
			String message=this.getString(R.string.message_field_error);
			message=message.replace("##dist##", this.dist_unit);
			message=message.replace("##fuel##", this.getString(R.string.hint_fuel));
			m.simpleMessage(this, message);
		}
    }
    
    
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {   
        case DATE_DIALOG_ID:
        	
        	Log.v("dateeeeeee",this.tmpDate[1]+"-"+this.tmpDate[2]+"-"+this.tmpDate[3]+"");
        	
        	// tmpDate holds year, month and day as strings in slots 1 to 3. DatePicker months are
        	// 0-based, so month 03 is passed as 2. The Activity caches the dialog built here, so
        	// changeDate removes it first and every show is built from the current tmpDate.
        	return new DatePickerDialog(this,
                  mDateSetListener,
                  (int)Double.parseDouble(this.tmpDate[1]), 
                  (int)Double.parseDouble(this.tmpDate[2])-1, 
                  (int)Double.parseDouble(this.tmpDate[3]));
        }
     
        return null;
    } 
    
    /**
     * Lists every row of the cars table as a single-choice dialog, with column 1 as the label and
     * column 0 as the id; choosing one stores it as "c_car" and reruns init.
     */
    OnClickListener changeCar= new OnClickListener() {
		public void onClick(View v) {	
			myDB = openOrCreateDatabase(DB_NAME, SQLiteDatabase.OPEN_READWRITE, null);

			String sql = "SELECT * FROM "+DB_CARS_TABLE;
			
			Cursor cars = myDB.rawQuery(sql, null);
			
			// Both arrays are sized from the cursor count, so an empty table gives an empty list
			// with index 0 preselected.
			String carList[]=new String[cars.getCount()];
			final String idArray[]=new String[cars.getCount()];
			
			int i=0;
			int tmpCarList=0;
			
			while(cars.moveToNext()){
				carList[i]=cars.getString(1);
				idArray[i]=cars.getString(0);
				// Preselects the current car; if its id is missing, the first entry stays
				// selected.
				if (cars.getString(0).equals(currentCarID))
					tmpCarList=i;
				i++;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(drataVel_2.this);
			builder.setTitle(getString(R.string.menu_change_car));
			builder.setSingleChoiceItems(carList, tmpCarList, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	SharedPreferences prefs;
					prefs=PreferenceManager.getDefaultSharedPreferences(drataVel_2.this);
					
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("c_car",idArray[item] );  
				    editor.commit(); 
				    
				    dialog.cancel();
				    currentCarID=idArray[item];
				    // init reloads the averages, name, remembered start reading and figures for
				    // the new car.
				    init();
			    }
			});

			// The names and ids were copied into arrays above, so the cursor and database can be
			// closed before the dialog is shown.
			cars.close();
			myDB.close();
			
			builder.show();
			
	
		} 
    };
    
    
    
		
	/**
	 * Wires the form fields and number pad; called from init, so it rebinds on every resume.
	 */
	public void startListeners(){
		// A long press on a numeric field empties it.
		startDist.setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View arg0) {
				startDist.setText("");
				return false;
			}
			});
		
		endDist.setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View arg0) {
				endDist.setText("");
				return false;
			}
			});
		
		fuel.setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View arg0) {
				fuel.setText("");
				return false;
			}
			});
		
		price.setOnLongClickListener(new OnLongClickListener(){
			@Override
			public boolean onLongClick(View arg0) {
				price.setText("");
				return false;
			}
			});
		
		// Touching a numeric field makes it the pad target and keeps the soft keyboard away; the
		// listener consumes the event and passes it on to the field by hand.
		startDist.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				actSelectedField=startDist;
				hideKeyboard(startDist,event); 
				return true;
			}
		});
		
		endDist.setOnTouchListener(new OnTouchListener() {
		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				actSelectedField=endDist;
				hideKeyboard(endDist,event); 
				return true;
			}
		});
		
		fuel.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				actSelectedField=fuel;
				hideKeyboard(fuel,event);
				return true;
			}
		});
		
		price.setOnTouchListener(new OnTouchListener() {
			 
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				actSelectedField=price;
				hideKeyboard(price, event);
				return true;
			}
		});
		
		// The note field is the one field that takes text, so it gets the soft keyboard path
		// instead of the number pad.
		note.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showKeyboard(note, event);
				actSelectedField=note;
				return true;
			}
		});
		
		// Each pad key shows its pressed image on any action but ACTION_UP; on ACTION_UP it
		// restores the normal image and types once, so one tap inserts one character.
		num0.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_UP){
					highlightKey(num0,R.drawable.n0);
					useKeyboard("0");
				}
				else
					highlightKey(num0,R.drawable.n0o);
				return true;
			}
		});
		
		num1.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_UP){
					highlightKey(num1,R.drawable.n1);
					useKeyboard("1");
				}
				else
					highlightKey(num1,R.drawable.n1o);
				return true;
			}
		});
		
		num2.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_UP){
					highlightKey(num2,R.drawable.n2);
					useKeyboard("2");
				}
				else
					highlightKey(num2,R.drawable.n2o);
				return true;
			}
		});
		
		num3.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_UP){
					highlightKey(num3,R.drawable.n3);
					useKeyboard("3");
				}
				else
					highlightKey(num3,R.drawable.n3o);
				return true;
			}
		});
		
		num4.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_UP){
					highlightKey(num4,R.drawable.n4);
					useKeyboard("4");
				}
				else
					highlightKey(num4,R.drawable.n4o);
				return true;
			}
		});
		
		num5.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_UP){
					highlightKey(num5,R.drawable.n5);
					useKeyboard("5");
				}
				else
					highlightKey(num5,R.drawable.n5o);
				return true;
			}
		});
		
		num6.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_UP){
					highlightKey(num6,R.drawable.n6);
					useKeyboard("6");
				}
				else
					highlightKey(num6,R.drawable.n6o);
				return true;
			}
		});
		
		num7.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_UP){
					highlightKey(num7,R.drawable.n7);
					useKeyboard("7");
				}
				else
					highlightKey(num7,R.drawable.n7o);
				return true;
			}
		});
		
		num8.setOnTouchListener(new OnTouchListener() {
				
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_UP){
					highlightKey(num8,R.drawable.n8);
					useKeyboard("8");
				}
				else
					highlightKey(num8,R.drawable.n8o);
					return true;
				}
		});
		num9.setOnTouchListener(new OnTouchListener() {
				
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_UP){
					highlightKey(num9,R.drawable.n9);
					useKeyboard("9");
				}
				else
					highlightKey(num9,R.drawable.n9o);
					return true;
			}
		});
		numComa.setOnTouchListener(new OnTouchListener() {
			
			@Override
				public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction()==MotionEvent.ACTION_UP){
							highlightKey(numComa,R.drawable.nd);
							useKeyboard(".");
						}
						else
							highlightKey(numComa,R.drawable.ndo);
							return true;
				}
		});
		
		numDel.setOnTouchListener(new OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction()==MotionEvent.ACTION_UP){
						highlightKey(numDel,R.drawable.del);
						useKeyboardDel();
					}
					else
						highlightKey(numDel,R.drawable.delo);
					return true;
				}
			});

	}

	/**
	 * Highlights only the note field, switches it to multi-line text input and forwards the touch
	 * so the cursor lands where tapped.
	 */
	public void showKeyboard(EditText field, MotionEvent event){
		startDist.setBackgroundResource(R.drawable.a_text_bg);
	    endDist.setBackgroundResource(R.drawable.a_text_bg);
	    fuel.setBackgroundResource(R.drawable.a_text_bg);
	    price.setBackgroundResource(R.drawable.a_text_bg);
	    note.setBackgroundResource(R.drawable.a_note_bg_act);
	    
	    startDist.setHintTextColor(0xFF444444);
	    endDist.setHintTextColor(0xFF444444);
	    fuel.setHintTextColor(0xFF444444);
	    price.setHintTextColor( 0xFF444444);
	    note.setHintTextColor(0xFFFF9900);
	    
		field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		field.onTouchEvent(event);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_IMPLICIT_ONLY leaves a keyboard the user opened on purpose, while hideKeyboard
		// below hides it whatever opened it.
		imm.hideSoftInputFromWindow(field.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		recalculate();
	}
	
	/**
	 * Resets every field's style, highlights the touched one and puts it in TYPE_NULL input so
	 * tapping it brings no soft keyboard; the touch is still forwarded so the cursor moves.
	 */
	public void hideKeyboard(EditText field, MotionEvent event){
		startDist.setBackgroundResource(R.drawable.a_text_bg);
	    endDist.setBackgroundResource(R.drawable.a_text_bg);
	    fuel.setBackgroundResource(R.drawable.a_text_bg);
	    price.setBackgroundResource(R.drawable.a_text_bg);
	    note.setBackgroundResource(R.drawable.a_note_bg);
	    
	    startDist.setHintTextColor(0xFF444444);
	    endDist.setHintTextColor(0xFF444444);
	    fuel.setHintTextColor(0xFF444444);
	    price.setHintTextColor( 0xFF444444);
	    note.setHintTextColor(0xFF444444);
	    
	    field.setHintTextColor(0xFFFF9900);
		field.setBackgroundResource(R.drawable.a_text_bg_act);

		field.setInputType(InputType.TYPE_NULL);
		field.onTouchEvent(event);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
		recalculate();
	}
	
	/**
	 * Deletes the character before the cursor, e.g. "123" with the cursor at 2 becomes "13" with
	 * the cursor at 1; at position 0 the text is unchanged.
	 */
	public void useKeyboardDel(){
		int actPos=actSelectedField.getSelectionStart();
		
		if (actPos>0){
			String actText=actSelectedField.getText().toString();
			
			String beginText=actText.substring(0,actPos-1);
			String endText=actText.substring(actPos,actText.length());
		
			actSelectedField.setText(beginText + endText);
			actSelectedField.setSelection(actPos-1);
		}
		
		recalculate();
	}
	
	/**
	 * Inserts at the cursor and moves it past the new character, e.g. "123" with the cursor at 1
	 * and "9" gives "1923" with the cursor at 2.
	 */
	public void useKeyboard(String num){

		// Fields already 10 or more characters long take no more input, but the figures are still
		// recalculated.
		if (actSelectedField.length()<10){
			Boolean error=false;	
		
			if (actSelectedField.getText().toString().contains(".") && num==".")
				error=true;
			
			if (error==false){
				int actPos=actSelectedField.getSelectionStart();
				String actText=actSelectedField.getText().toString();
				
				String beginText=actText.substring(0,actPos);
				String endText=actText.substring(actPos,actText.length());
				
				actSelectedField.setText(beginText + num + endText);
				actSelectedField.setSelection(actPos+1);
			}
		}
		
		recalculate();
	}
	
	
	
	public void highlightKey(Button b,int d){
		b.setBackgroundResource(d);		
	}
	
	

    
    /**
     * Rebuilds all result views from the current field text, treating an empty start reading as
     * "0".
     */
    void recalculate(){
    	String s;
    	
    	if (startDist.getText().toString().equals(""))
    		s="0";
    	else
    		s=startDist.getText().toString();
    		
    	calculated=m.calculateData(s, endDist.getText().toString(), fuel.getText().toString(), price.getText().toString(), this.prefsX,this.avrgConsumption[0],false);
    	
    	if (startDist.length()==0)
    		s="0";
    	
    	// result3 shrinks to size 13 only when a start distance other than 0 was entered.
    	if (!s.equals("0")){
    		result3.setTextSize(13);
    	}
    	
    	
    	// Distance is always shown; the second line is the price figure the user did not type, per
    	// unit in total-price mode and total otherwise.
    	String _details=getString(R.string.detail_distance) + ": " + calculated[8] + " " + this.dist_unit+"\n";
    	
    	if (this.useTotalPrice)
    		_details+=getString(R.string.detail_price_per_unit)+" "+this.gas_unit+": "+calculated[3]+" "+this.currency_unit+"/"+"\n";
    	else
    		_details+=getString(R.string.detail_total_price)+": "+calculated[4]+" "+this.currency_unit;
    	
    	// Same mode order as the car name in init: per-100 consumption by default, the calculated
    	// MPG when calc_mpg is set, otherwise distance per fuel unit.
    	if (show_mpg==false && calc_mpg==false){
    		result1.setText(calculated[0] + " " +this.gas_unit + "/100" + this.dist_unit);
    	}
    	else if (calc_mpg==true) {
    		result1.setText(calculated[7] + " MPG (calc)");
    	}
    	else{
    		// The unit label is built from the first letters, e.g. "km" and "L" give "KPL", "mi"
    		// and "gal" give "MPG".
    		result1.setText(calculated[5] + " " + this.dist_unit.substring(0,1).toUpperCase() + "P" + this.gas_unit.substring(0,1).toUpperCase()); 
    	}
    	
    	
    	String res2 = "";
    	
    	// Size is reset each time, so leaving calc_mpg mode restores the larger text; in that mode
    	// the line holds both per-100 consumption and cost, so it uses 16.
    	result2.setTextSize(24);
    	if (calc_mpg ==true)
    	{
    		res2 += calculated[0] + " " + this.gas_unit + "/100" + this.dist_unit+" - ";
    		result2.setTextSize(16);
    	}
    	
    	res2 += calculated[1] + " " + this.currency_unit + "/100" + this.dist_unit;
        result2.setText(res2);
    	result3.setText(_details);
    	
    	// A value without a minus sign gets a "+" prefix. The two colours swap between the per-100
    	// mode and the distance-per-fuel modes, because a rise means more fuel per distance in the
    	// first and more distance per fuel in the others.
    	if (calculated[6].indexOf("-")==-1){
    		if (show_mpg==false && calc_mpg==false)
    		percent.setTextColor(0xFFCC0000);
    		else
        		percent.setTextColor(0xFF00CC00);
    		percent.setText("+" + calculated[6] + "%");
    	}
    	else{
    		if (show_mpg==false && calc_mpg==false)
        		percent.setTextColor(0xFF00CC00);
        		else
        		percent.setTextColor(0xFFCC0000);
    		percent.setText(calculated[6] + "%");
    	}
    }
}
