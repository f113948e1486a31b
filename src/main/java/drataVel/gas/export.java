/*
 * Shows the export screen for the current car. init reads the preferences, fills the car label
 * with its rounded average, wires the buttons and lists the files in the /sdcard/fuelCalculator
 * folder. The save button runs start, which queries the car's fill-ups and builds
 * semicolon-separated text with one header row and one row per entry. start writes that text to
 * the folder as a .csv file named after the car and today's date. The export button copies the
 * SQLite database file into the same folder under the next free number, and the file list's
 * context menu deletes a file; each of these actions calls init again so the list shows the new
 * state.
 */
package drataVel.gas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class export extends Activity {

	private TextView actCarName, tmpText;
	Button get_full;
	public ListView flist;
	Button exportDB;
	Context context;

	// settings
	public String dist_unit, gas_unit, currency_unit, currentCarID, date_format, calculated[];
	/**
	 * Holds element 0 of the array from getAvrg; start uses it as the reference value shown in the
	 * percent-of-average header and passed to calculateData.
	 */
	Double avrgC;
	public SharedPreferences prefsX;
	public Boolean useTotalPrice = false;
	public String DB_NAME = "drataVel.db";
	public String DB_CARS_TABLE = "gc_cars";
	public String DB_DATA_TABLE = "gc_data";
	/**
	 * Keeps the whole array getAvrg returned; init picks index 0, 1 or 2 from it for the label.
	 */
	public Double[] avrgConsumptionPUB;

	// date stuff
	public String theDate = null;
	public int mYear, mMonth, mDay;

	public String[] tmpDate;
	public ArrayList<String[]> toImport = new ArrayList<String[]>();
	public String saveDate;

	public Boolean calc_mpg = false;
	public Boolean reset = false;
	public Boolean keyboard = false;
	public boolean rememberStartDist = true;
	public String savedStartDist = "0";
	public boolean show_mpg;

	// db settings
	SQLiteDatabase myDB = null;
	methods helper = new methods();

	public Button save_details;
	public String prec;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.export);
	}

	/**
	 * init runs on every resume rather than once in onCreate, so the preferences and the chosen
	 * car are read again each time, including after the car dialog calls onResume directly.
	 */
	protected void onResume() {
		super.onResume();
		context = this;
		init();
	}

	void init() {
		get_full = (Button) findViewById(R.id.export_get_full);

		get_full.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opens a store search through an ACTION_VIEW intent; if no installed app can
				// handle it, startActivity throws ActivityNotFoundException.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri
						.parse("market://search?q=pname:drataVelFull.gas"));
				startActivity(i);

			}
		});

		// get prefs
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Kept so that start can pass the same preferences to the rounding and calculateData
		// helpers.
		prefsX = prefs;
		dist_unit = prefs.getString("distance_unit", "km");
		gas_unit = prefs.getString("quantity_unit", "L");
		currency_unit = prefs.getString("currency", "€");
		date_format = prefs.getString("date_format", "dd.mm.yyyy");
		show_mpg = prefs.getBoolean("show_mpg", false);
		// The car id stays a string and is concatenated straight into the car_id filter in start.
		currentCarID = prefs.getString("c_car", "1");
		calc_mpg = prefs.getBoolean("calc_mpg", false);

		// display buttons and fields
		save_details = (Button) findViewById(R.id.save_details);
		/* *******DB**** */
		exportDB = (Button) findViewById(R.id.exportDB);
		tmpText = (TextView) findViewById(R.id.tmpText);
		actCarName = (TextView) findViewById(R.id.actCarName);
		flist = (ListView) findViewById(R.id.fname);

		// set buttons
		save_details.setOnClickListener(saveDetailData);
		flist.setOnCreateContextMenuListener(listChoser);

		// calculate average gas price and consuption
		Double avrgConsumption[] = this.helper.getAvrg(this, currentCarID,
				prefs);

		avrgConsumptionPUB = avrgConsumption;
		avrgC = avrgConsumption[0];

		actCarName.setText(helper.basicCarData(this, currentCarID));
		actCarName.setOnClickListener(changeCar);
		exportDB.setOnClickListener(exportDBL);

		// Chooses the average for the label: index 0 when neither show_mpg nor calc_mpg is set,
		// index 2 whenever calc_mpg is set, and index 1 when only show_mpg is set.
		if (show_mpg == false && calc_mpg == false) {
			actCarName.append(" (Ø"
					+ Double.toString(this.helper.roundTwoDecimals(
							avrgConsumption[0], prefs)) + ")");
		} else {
			if (calc_mpg) {
				actCarName.append(" (Ø"
						+ Double.toString(this.helper.roundTwoDecimals(
								avrgConsumption[2], prefs)) + ")");
			} else {
				actCarName.append(" (Ø"
						+ Double.toString(this.helper.roundTwoDecimals(
								avrgConsumption[1], prefs)) + ")");
			}
		}

		/* *****get file list ******* */
		getFileList();

	}

	// save button data
	View.OnClickListener saveDetailData = new View.OnClickListener() {

		public void onClick(View v) {
			start();
		}
	};

	// export database button
          View.OnClickListener exportDBL = new View.OnClickListener() {

           // Copies the app database to /sdcard/fuelCalculator/drataVel-N.db, where N is one more
           // than the highest number already there.
           public void onClick(View v) {

          // Stays 1 unless the scan below finds numbered backups.
          int newNo=1;
           
           File data = Environment.getDataDirectory();

          // The copy reads this file directly, so if it is absent the FileInputStream below throws
          // and the catch shows the error toast.
          String currentDBPath = data + "/data/drataVel.gas/databases/drataVel.db";

           File currentDB = new File(currentDBPath);
           // path to fuel calculators dir
           File direct = new File("/sdcard//fuelCalculator");
           // mkdir returns false without throwing when the folder already exists, so repeated
           // exports reuse it.
           direct.mkdir();
           
         String state = Environment.getExternalStorageState();
         // When storage is not mounted the scan is skipped, newNo stays 1 and the copy is still
         // attempted.
         if (Environment.MEDIA_MOUNTED.equals(state)) {
                    // find the next free backup number
           try {
           File dir = new File("/sdcard/fuelCalculator");
           File[] files = dir.listFiles();

           // get files from fuel calculator dir
           ArrayList<Integer> tmp =  new ArrayList<Integer>();
           // Only names that contain the prefix are counted; for example, drataVel-1.db and
           // drataVel-4.db give tmp = [1, 4] and newNo = 5.
           for (int i = 0; i < files.length; ++ i)
           {
                File file = files[i];
                // The number sits between the first "-" and the first ".", so "drataVel-12.db"
                // gives "12"; a name without a number there is skipped.
                if (file.getName().indexOf("drataVel-") > -1){
                 try {
                 // For drataVel-3.db begin is 9 and end is 10, which gives "3". If a dot comes
                 // before the dash, end is smaller than begin, substring throws, and the inner
                 // catch skips that file.
                 int begin = file.getName().indexOf("-") +1;
                 int end = file.getName().indexOf(".");
                 String testPath = file.getName().substring(begin , end);
                 tmp.add(Integer.parseInt(testPath));
                 } catch (RuntimeException e) {
                 }

                }
 }
        // With no backups yet the list is empty and max throws; that exception or a missing
        // directory is caught below and leaves N at 1.
        newNo = Collections.max(tmp) +1;

          }
           

                catch (Exception e) {

                Log.v("files", "fucked up... ");
           }

        }
         // With newNo at 5, for example, the target is /sdcard/fuelCalculator/drataVel-5.db.
         File desc = new File(direct, "drataVel-"+Integer.toString(newNo)+".db");
  
                  try {
                  // createNewFile returns false for a file that already exists; the
                  // FileOutputStream then truncates it.
                  desc.createNewFile();
                  FileChannel src = new FileInputStream(currentDB).getChannel();
                  FileChannel dst = new FileOutputStream(desc).getChannel();
                  try {
                  // Copies from position 0 for src.size() bytes; the finally block closes both
                  // channels even when the copy throws.
                  src.transferTo(0, src.size(), dst);
                  } finally {
                	  src.close();
                	  dst.close();
                  }
                  helper.toast(context, "databse exported to drataVel-"+Integer.toString(newNo)+".db");
              } catch (IOException e) {
                      helper.toast(context, "error!"+e.getMessage());
                      Log.v("tom", e.getMessage());
          }
  // Rebuilds the label and the file list so the new backup appears.
  init();
         }
    };

    //change car buttons
   View.OnClickListener changeCar = new View.OnClickListener() {

     public void onClick(View v) {

                  // The database is opened on each click and closed before the dialog shows; the
                  // choice listener uses only the copied arrays, not the cursor.
                  myDB = openOrCreateDatabase(DB_NAME, MODE_PRIVATE, null); //open db

                 // chose car dialog
                 int tmpCarList = 0;
              Cursor carRows = myDB.rawQuery("SELECT * FROM " + DB_CARS_TABLE, null);
             // Both arrays are sized to the row count, and index i of cars pairs with index i of
             // idArray; column 0 is read as the car id and column 1 as its name.
             final String[] idArray = new String[carRows.getCount()];
             String[] cars = new String[carRows.getCount()];

              int idOfCar = 0;
                while (carRows.moveToNext()) {
                     cars[idOfCar] = carRows.getString(1);
                     idArray[idOfCar] = carRows.getString(0);

                  // Marks the row that matches the stored car so the dialog opens with it checked;
                  // with no match, the first car stays checked.
                  if (carRows.getString(0).equals(currentCarID)) {
                      tmpCarList = idOfCar;
                   }

                  idOfCar++;
              }

                   // car list
                   AlertDialog.Builder builder = new AlertDialog.Builder(
                           export.this);
                  builder.setTitle(getString(R.string.menu_change_car));
                    builder.setSingleChoiceItems(cars, tmpCarList,
                         new DialogInterface.OnClickListener() {

                   public void onClick(DialogInterface dialog,
                         int item) {

                             // save current car
                         SharedPreferences prefs = PreferenceManager
                                 .getDefaultSharedPreferences(export.this);
                        SharedPreferences.Editor editor = prefs.edit();
                        // The choice is committed before onResume because init reads c_car from
                        // the preferences, not from currentCarID.
                        editor.putString("c_car", idArray[item]);
                         editor.commit();
                          dialog.cancel(); //close dialog

                     currentCarID = idArray[item];
                     // Calling onResume directly runs init again, which reloads the label, the
                     // average and the file list for the new car.
                     onResume();
                           }
                     });

                    carRows.close();
                    myDB.close(); 
                builder.show(); //show dialog
          }
    };
   
    // file list long click choser
    View.OnCreateContextMenuListener listChoser = new View.OnCreateContextMenuListener() {

         public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {

             AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
           MenuInflater inflater = getMenuInflater();
                 // Each list row is a map with the single key fileName, as getFileList builds it;
                 // its value becomes the menu title.
                 HashMap<String, String> obj = (HashMap<String, String>) flist.getItemAtPosition(info.position);
 
            menu.setHeaderTitle("" + obj.get("fileName"));
               inflater.inflate(R.menu.filelistmenu, menu);
        }

    };

   // choser onclick
   public boolean onContextItemSelected(MenuItem item) {

         AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo(); //item for list veriable
      HashMap<String, String> obj = (HashMap<String, String>) flist.getItemAtPosition(info.position);

      // Delete removes the file, the import item only shows a toast, and any other item is
      // ignored; true is returned in all cases, so the menu counts as handled.
      switch(item.getItemId()) {
         case R.id.delete:
             deleteFile(obj);

             break;
          case R.id.fimport:
          helper.toast(this, "import is not supported in the free version.");

             break;
             default:
         break;
       }

       return true;
    }


    /**
     * Reads a file from the folder line by line and only logs its semicolon-separated fields,
     * skipping the first line as the header. Returns true after the last line and false on any
     * exception, including a line with fewer than eight fields, which throws at tmpStr[7].
     */
    public boolean getDataFromFile(HashMap<String, String> file) {

      Log.v("reading file:", "true");
       String fileName = file.get("fileName");

         try {
         File logFile = new File("/sdcard/fuelCalculator/" + fileName);
       FileInputStream fis = new FileInputStream(logFile);
         BufferedReader buf = new BufferedReader(new InputStreamReader(fis));

           String str;
          int i = 0;
            while ( (str = buf.readLine()) != null ) {

               if (i > 0) {

              String[] tmpStr = str.split(";");
              Log.v("lineContent", " ** date: " + tmpStr[0] + " ** note: " + tmpStr[1] + " ** start: " + tmpStr[2]  + " ** end: " + tmpStr[3]  + " ** distance: " + tmpStr[4]  + " ** fuel: " + tmpStr[5]  + " ** price: "  + tmpStr[6]  + " ** total price: " + tmpStr[7] + "" );
              }
            i++;
       }
       return true;
               } catch (Exception ioe) {

          Log.v("error:", "somthing shity happend... file not found:" + ioe);
             return false;
       }

      }

/**
 * The toast and the refresh run whatever delete returns; the catch only logs exceptions, and the
 * method returns true in every case.
 */
public Boolean deleteFile(HashMap<String, String> file)
        {
        String fileName = file.get("fileName");
        
          try {
          File logFile = new File("/sdcard/fuelCalculator/" + fileName);
            logFile.delete();

            helper.toast(this, getString(R.string.message_deleted));
              // refresh the list
              init();
           } catch (Exception ioe) {

                Log.v("error:", "->"+ioe);

           }

         return true;
     }

  public void getFileList()
   {
          String state = Environment.getExternalStorageState();
        // Without mounted storage nothing is rebuilt, and the list keeps its previous adapter.
        boolean mExternalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);
       
         try {

                  if(mExternalStorageAvailable) {
                   String[] from = new String[] {"fileName"};

                   int[] to = new int[] { R.id.fileName };

          List<HashMap<String, String>> fillMaps = new ArrayList<HashMap<String, String>>();

           // The adapter is built over fillMaps before the loop fills it; it shows that same list,
           // so the entries added below are what appears.
           SimpleAdapter adapter = new SimpleAdapter(this, fillMaps, R.layout.file_list, from, to);

          String path = "/sdcard/fuelCalculator";
          File f = new File(path);
        // listFiles returns null when the folder does not exist; the exception then thrown at
        // files.length is caught below, and no new adapter is set.
        File[] files = f.listFiles();

                     	for (int i = 0; i < files.length; ++i)
                           {
                                 File file = files[i];
                         HashMap<String, String> map = new HashMap<String, String>();
                              map.put("fileName",  file.getName());
                          fillMaps.add(map);
                
                                     Log.v("fname", "fileList: "+file.toString());

                          }

                     flist.setAdapter(adapter);
                   adapter.notifyDataSetChanged();

                  }
                  } catch (Exception ioe) {

                                     Log.v("files", "fucked up... ");
                       }
       }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu handling is delegated to the helper, and the selection always counts as handled.
		helper.menuItemClick(this, item);
		return true;
	}

	/**
	 * Builds the CSV text for the current car from its database rows, closes the database, then
	 * writes the text to the storage folder and refreshes the screen with init.
	 */
	public void start() {

		/* *** DB *** */
		myDB = openOrCreateDatabase(DB_NAME, MODE_PRIVATE, null); // open db

		// db stuff
			String[] col = { "data_id", "km", "l", "price", "note", "true_date", "start_km" };
		// Rows of the current car, newest true_date first, with ties broken by the higher data_id.
		// The column order fixes the getString indexes below: 1 km, 2 l, 3 price, 4 note, 5
		// true_date, 6 start_km.
		Cursor myCursor = myDB.query(DB_DATA_TABLE, col, "car_id="
				+ currentCarID, null, null, null, "true_date DESC ,data_id DESC");

		// move(0) leaves the cursor before the first row, so the loop's moveToNext starts at row
		// one.
		myCursor.move(0);

		String dist_unit_mpg = "";
             String gas_unit_mpg = "";
	       String cCol = "" + dist_unit_mpg;
              
              // Header label for the consumption column: true MPG with calc_mpg set, otherwise
              // built from the first letters of the units, so km and L give KPL.
              if (calc_mpg) {
              cCol = "true MPG ; ";
                } else {   
                    dist_unit_mpg = dist_unit.toUpperCase();
                     gas_unit_mpg = gas_unit.toUpperCase();
                    cCol = "" + dist_unit_mpg.charAt(0) + "P"+gas_unit_mpg.charAt(0)+" ; ";
              }
        
		
		
		// headlines
		String csv = " date ;note ;  start " + dist_unit + " ; "+" end " + dist_unit + " ; "+" distance (" + dist_unit + ") ; "+" fuel (" + gas_unit + ") ; "+" price per " + gas_unit + "(" + currency_unit + ") ; "+" total price (" + currency_unit + "); "+ gas_unit + "/100" + dist_unit + " ; "+ cCol+"% of avrg ("+Double.toString(this.helper.roundTwoDecimals(avrgC, prefsX))+") ; "+ currency_unit + "/100" + dist_unit + " ; "+ "\n";  
             // Each row is appended in header order, from date through start, end, distance, fuel,
             // price per unit and total price to the consumption figures, percent of average and
             // cost per 100 distance units.
             while (myCursor.moveToNext()) {
			
              // make dates readable
           String[] convertedDate = this.helper.formatDate(myCursor.getString(5), date_format);
      
			if (myCursor.getString(3).length() > 0) {
				myCursor.getString(3);
			}

			// calc consuption && price per unit 
             String[] lpk = this.helper.calculateData("0", myCursor.getString(1), myCursor.getString(2), myCursor.getString(3), prefsX, avrgC, true);
			
		String addMPG = "";
             if (show_mpg) {
                    addMPG = lpk[2] + ";";
              }
                
		   String sKM = myCursor.getString(6);
                 // A missing start_km counts as 0, so the end value equals the distance; a null
                 // start with 120 km gives 0 and 120.0.
                 if (myCursor.getString(6) == null)
                        sKM = "0";
		
				Double endKM  = Double.parseDouble(sKM) + Double.parseDouble(myCursor.getString(1));

                 String note = myCursor.getString(4);
                // A missing note is written as a dash so the column is never empty.
                if (myCursor.getString(4) == null)
                   note = "-";

				String addMPGCSV = "";
              	// Picks index 7 of the result when calc_mpg is set, otherwise index 5, matching
              	// the header label chosen above.
              	if (calc_mpg) {
                    addMPGCSV = lpk[7] + " ; ";
                 } else {
                    addMPGCSV = lpk[5] + " ; ";
               }

                String addProc = ""+lpk[6] + "% ; ";
			   // Values without a minus sign get a leading plus, so 4.2 becomes +4.2% and -3.1
			   // stays -3.1%.
			   if (lpk[6].indexOf("-") == -1)
                     addProc = "+"+lpk[6] + "% ; ";
				
			  csv += convertedDate[0] +  " ; "+ note+ " ; "+ sKM + " ; "+ Double.toString(endKM) + " ; "+ myCursor.getString(1) + " ; "+ myCursor.getString(2) + " ; "+ myCursor.getString(3) + " ; "+ lpk[4] + " ; "+ lpk[0] + " ; "+ addMPGCSV + addProc + ""+lpk[1] + " ; "+ '\n';

		}
		// The cursor and the database are closed before any file work, so a write failure leaves
		// the database closed.
		myCursor.close();
		myDB.close();

		Log.v("f", csv);

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
             
         
          
			try {
				File sdCard = Environment.getExternalStorageDirectory();

				// If the card is not writable nothing is saved and no message is shown, though
				// init still runs.
				if (sdCard.canWrite()) {
					Date now = new Date();
					SimpleDateFormat formatter = new SimpleDateFormat(
							"yyyy-MM-dd");
					String dateString = formatter.format(now);
		                            // path to fuel calculators dir
					File direct = new File("/sdcard//fuelCalculator");
					direct.mkdir();
                                          String saveDir = "/sdcard/fuelCalculator/";
                                          String fileSuffix = "."+dateString+".csv";
					// car name in file
					String CSV_Name = helper.basicCarData(this, currentCarID);
					// Spaces in the car label become underscores, so a label My Car gives
					// /sdcard/fuelCalculator/My_Car.yyyy-MM-dd.csv. A second export for the same
					// car on the same day overwrites that file, because FileWriter truncates it.
					String filename = saveDir + CSV_Name.replace(" ", "_") + fileSuffix;

					File logFile = new File(filename);

					// save scv file
					BufferedWriter out = new BufferedWriter(new FileWriter(logFile));
					out.write(csv);
					out.close();
                                          helper.toast(this, filename+" - " + getString(R.string.message_saved));
           		}
			} catch (IOException e) {
				helper.toast(this, e.getMessage());

			}
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			helper.toast(this,  getString(R.string.export_error));
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			helper.toast(this, getString(R.string.export_error));
		}

            
               // Runs after every branch, so the file list picks up the new CSV.
               init();

	}
}
