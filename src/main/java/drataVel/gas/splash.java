package drataVel.gas;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Start screen: creates or upgrades the database, shows package info, and opens the main screen
 * after 3 seconds unless started with an "about" extra.
 */
public class splash extends Activity {
	public TextView appName;
	public TextView appInfo;
	public TextView apps;
	public LinearLayout area;
	public String aInfo;
	
	public String DB_NAME   = "drataVel.db";
	public String DB_CARS_TABLE    = "gc_cars";
	public String DB_DATA_TABLE    = "gc_data";
	public Boolean typing = false;
	SQLiteDatabase myDB = null;
	methods m = new methods();
	Handler forward = new Handler();
	// The pending move to the main screen, null once it has run or a tap has taken its place.
	Runnable toMain = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        this.appName = (TextView) findViewById(R.id.appName);
        this.appInfo = (TextView) findViewById(R.id.appInfo);
        this.area = (LinearLayout) findViewById(R.id.area);
        this.createDB();
        // Without extras the lookup throws, so about stays null and the automatic forward runs.
        String about = null;
        try{
        	about = getIntent().getExtras().getString("about");
        }catch(Exception e){
        	
        }
        
    	PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			this.aInfo = "author: jane sample"+"\n";
			this.aInfo += "version: "+pInfo.versionName+"\n";
			this.aInfo += "version code: "+Integer.toString(pInfo.versionCode)+"\n";
			this.aInfo += "package: "+pInfo.packageName+"\n";
		} catch (PackageManager.NameNotFoundException e) {
		}
		this.appInfo.setText(this.aInfo);
		this.appName.setText(R.string.app_real_name);
		
		if(about == null)	
		{
			forward.postDelayed(toMain = new Runnable(){
		    public void run() {
		    	toMain = null;
		        Intent i = new Intent(splash.this, drataVel_2.class);
		            startActivity(i);
		    }
			}, 3000L); //3000 L = 3 sec
		}
	
		// A tap on the area opens the main screen at once, in both modes, in place of the timer.
		this.area.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	forward.removeCallbacksAndMessages(null);
		    	toMain = null;
		        Intent i = new Intent(splash.this, drataVel_2.class);
		        startActivity(i);
		    }
		});
    }
    
    // While the screen is left the timer waits, and it starts its 3 seconds again on return.
    @Override
    protected void onStop() {
    	super.onStop();
    	forward.removeCallbacksAndMessages(null);
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	if (toMain != null)
    		forward.postDelayed(toMain, 3000L);
    }
    
    /*
    *  Create DB for fuel data
    *  
    */  
    public Boolean createDB()
    {
        try
		{
        	myDB = openOrCreateDatabase(DB_NAME, SQLiteDatabase.OPEN_READWRITE, null);
    		myDB.execSQL("CREATE TABLE IF NOT EXISTS "+DB_DATA_TABLE+" (data_id integer primary key autoincrement, km VARCHAR(12),  l VARCHAR(12), price VARCHAR(12), note VARCHAR(255), date VARCHAR(10), car_id INT )");
    		myDB.execSQL("CREATE TABLE IF NOT EXISTS "+DB_CARS_TABLE+" (car_id integer primary key autoincrement, car VARCHAR(128), note VARCHAR(255))");
		}
		catch(Exception e)
		{
		}
		
		// The tables must exist before these ALTERs run, hence this order.
		try
		{
			myDB.execSQL("ALTER TABLE "+DB_CARS_TABLE+" ADD last_start_km VARCHAR(12) ");
    	}
		catch(Exception e)
		{
			//column exist
		}
		
		try
		{
			myDB.execSQL("ALTER TABLE "+DB_DATA_TABLE+" ADD start_km VARCHAR(12) ");
    	}
		catch(Exception e)
		{
			//column exists
    	}
		
		// The date conversion runs only on the start where true_date was just added, because a
		// failed ALTER skips the rest of this block.
		try
		{
			myDB.execSQL("ALTER TABLE "+DB_DATA_TABLE+" ADD true_date DATE ");
    		
    		String[] tSel = {"data_id,date,true_date"};
    		Cursor mc = myDB.query(DB_DATA_TABLE, tSel, null, null, null, null, null);
    		mc.move(0);
    		
    		// convert old dd.mm.yyyy dates to yyyy-mm-dd
    		while(mc.moveToNext())
    		{
    			// Old dates are dd.mm.yyyy; the dot is escaped because split takes a regex. A row
    			// not in that form throws and keeps an empty true_date; the loop goes on.
    			try
    			{
    				String oldDate = mc.getString(1);
    				String[] oldDates = oldDate.split("\\.");
    			
    				ContentValues cv = new ContentValues();
    				cv.put("true_date", oldDates[2]+"-"+oldDates[1]+"-"+oldDates[0]);
    				myDB.update(DB_DATA_TABLE, cv, "data_id="+mc.getString(0), null);
    			}
    			catch(Exception e)
    			{
    			}
    		}
    		mc.close();
    	}
		catch(Exception e)
		{
			//column exists
    	}
		
		// Makes sure at least one car exists. In a freshly created table this row gets car_id 1,
		// which is the fallback c_car value read in results.
		Cursor actCar = myDB.rawQuery("SELECT * FROM "+DB_CARS_TABLE+" LIMIT 0,1", null);
		if(actCar.getCount() == 0)
		{
			ContentValues cv = new ContentValues();
			cv.put("car", "default");
			myDB.insert(DB_CARS_TABLE, null, cv);
		}
		actCar.close();
		myDB.close();
		
        return true;
    }
}
