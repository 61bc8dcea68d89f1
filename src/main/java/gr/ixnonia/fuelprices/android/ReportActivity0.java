/*
 * Asks a yes/no question with a radio group. The group's listener enables the next-step button
 * only while "yes" is checked, and the button opens ReportActivity1 and finishes this screen.
 * onStart checks "no" each time the activity becomes visible, so the user must choose "yes" again
 * after returning.
 */
package gr.ixnonia.fuelprices.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * Reporting step that asks a yes/no question; the next step is enabled only when "yes" is chosen.
 */
public class ReportActivity0 extends Activity {
    private Button nextStep;
    private RadioButton radioButtonYes, radioButtonNo;
    private RadioGroup radioGroup;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report0);

        nextStep = findViewById(R.id.report0_next_step_button);
        radioButtonYes = findViewById(R.id.radioButton_yes);
        radioButtonNo = findViewById(R.id.radioButton_no);
        radioGroup = findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than "yes", including -1 when the group is cleared,
                // disables the button.
                nextStep.setEnabled(checkedId == R.id.radioButton_yes);
            }
        });

        nextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReportActivity0.this, ReportActivity1.class);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the choice goes back to "no" whenever the screen becomes visible
        // again; a change in selection reaches the group listener, which disables the button.
        radioButtonNo.setChecked(true);
    }

}
