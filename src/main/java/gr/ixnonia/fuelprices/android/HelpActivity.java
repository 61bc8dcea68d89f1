/*
 * Displays the static help layout when the help screen opens; it keeps no state and handles no
 * input.
 */
package gr.ixnonia.fuelprices.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the help text.
 */
public class HelpActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }
}
