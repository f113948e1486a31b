/*
 * Shows the message layout and does nothing else: it reads no extras and keeps no state.
 */
package drataVel.gas;

import android.app.Activity;
import android.os.Bundle;

/**
 * Activity that shows the message layout.
 */
public class message extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
	}
}
