/*
 * First screen of the reporting flow: its button opens ReportActivity0 and finishes this activity,
 * so Back from the next step does not return here.
 */
package gr.ixnonia.fuelprices.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Entry point of the reporting flow; leads the user to the first reporting step.
 */
public class ReportActivity extends Activity {
    private Button nextStep;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report);

        nextStep = findViewById(R.id.report_next_step_button);
        nextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReportActivity.this, ReportActivity0.class);
                startActivity(intent);
                // Removes this screen from the back stack once the next step has been started.
                finish();
            }
        });
    }
}
