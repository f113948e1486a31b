package drataVel.gas;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.EditText;

public class editCar extends Activity {
	
	private EditText startDist;
	
	
	  public String DB_NAME = "drataVel.db";
	  public String DB_CARS_TABLE = "gc_cars";
	  public String DB_DATA_TABLE = "gc_data";
	  public SharedPreferences prefsX;
	  public  Double[] avrgConsumptionPUB;
	  SQLiteDatabase myDB = null;
	  methods m = new methods();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 // Inflates the editcar layout as this screen's view, so any view lookups must come after
		 // this call.
		 setContentView(R.layout.editcar);
	    }
	 
	 

	 @Override
 		protected void onResume() {
 		super.onResume();
 		// Calling init here rather than in onCreate reruns it every time the activity comes back
 		// to the foreground, not only at first launch.
 		init();
 	}

	
	 
	 void init() {
	    }

}
