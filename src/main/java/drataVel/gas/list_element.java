/*
 * Activity that shows the list_element layout and, on every resume, sets its date text view to the
 * fixed string test.
 */
package drataVel.gas;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class list_element extends Activity {
        
       public TextView date;
        
 	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_element);
         }


           protected void onResume() {
		
                super.onResume();
 
                date = (TextView) findViewById(R.id.date);


                this.date.setText("test");


       

       
}                        }
