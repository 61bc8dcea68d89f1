/*
 * Builds a ReportDB from the extras collected by the earlier steps, shows its summary under the
 * instructions, and sends it when the transmit button is clicked. A response that begins with "!"
 * is treated as a failed send, and the report is then inserted into local storage through
 * DataSQLHelper. A toast reports one of three outcomes, and the activity finishes after every
 * click.
 */
package gr.ixnonia.fuelprices.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The {@link ReportActivity4 ReportActivity4} class is the final reporting step.
 *
 * <p>It shows the collected information to the reporter and transmits the report; if the
 * transmission fails, the report is stored locally.
 *
 * <p>The outcome is shown as a <i>toast</i>.
 */
public class ReportActivity4 extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report4);

        ReportDB report = new ReportDB();
        // A missing int extra reads as 0 and a missing string as null; coordinates arrive in
        // millionths of a degree.
        report.lat = getIntent().getExtras().getInt("lat");
        report.lng = getIntent().getExtras().getInt("lng");
        report.brandName = getIntent().getExtras().getString("brandName");
        report.companyTitle = getIntent().getExtras().getString("companyTitle");
        report.companyAddress = getIntent().getExtras().getString("companyAddress");

        StringBuilder sb = new StringBuilder();
        sb.append(getResources().getString(R.string.report4_instructions));
        // The report lines are appended after the instructions text.
        report.format(this, sb);

        TextView label = findViewById(R.id.report4_label);
        label.setText(sb.toString());

        Button transmitButton = findViewById(R.id.report4_transmit_button);
        transmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a leading "!" in the response is checked; any other response counts as
                // success.
                String resp = Communication.sendPoi(ReportActivity4.this, report);
                String toastMsg;
                // A negative result from insertReport is treated as a failed save.
                if (resp.startsWith("!"))
                    if (new DataSQLHelper(ReportActivity4.this).insertReport(report) < 0)
                        toastMsg = getResources().getString(R.string.technical_problem_report_not_saved);
                    else
                        toastMsg = getResources().getString(R.string.technical_problem_report_saved);
                else
                    toastMsg = getResources().getString(R.string.thanks);
                Toast.makeText(ReportActivity4.this, toastMsg, Toast.LENGTH_LONG).show();
                // Finishes whatever the outcome, so each report is transmitted or saved at most
                // once from this screen.
                finish();
            }
        });
    }
}
