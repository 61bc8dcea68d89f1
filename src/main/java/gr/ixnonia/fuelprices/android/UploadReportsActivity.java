/*
 * Lists every report stored in the local database under the upload instructions. On the button
 * press it sends them one by one through Communication.sendPoi. Each report that gets through is
 * deleted at once, so a later attempt resends only what is left.
 */
package gr.ixnonia.fuelprices.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

public class UploadReportsActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_reports_activity);
		StringBuilder sb= new StringBuilder();
		sb.append(getResources().getString(R.string.report4_instructions));

		final DataSQLHelper msh= new DataSQLHelper(this);
		final List<ReportDB> reports= msh.selectReports();
		for (ReportDB report : reports) {
			report.format(this, sb);
			sb.append("\n");
		}
		TextView tv= findViewById(R.id.upload_reports_label);
		tv.setText(sb.toString());
		
		findViewById(R.id.upload_reports_transmit_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String toastText= null;
				for (ReportDB report : reports) {
					String s= Communication.sendPoi(UploadReportsActivity.this, report);
					// A reply starting with "!" marks failure: the loop stops, this report and
					// those after it stay stored, and the toast shows the technical-problem text
					// instead of thanks.
					if (s.startsWith("!")) {
						toastText= getResources().getString(R.string.technical_problem);
						break;
					} else {
						msh.deleteReport(report);
					}
				}
				// With no stored reports the loop does nothing and the user still sees thanks.
				if (toastText == null)
					toastText= getResources().getString(R.string.thanks);
				Toast.makeText(UploadReportsActivity.this, toastText, Toast.LENGTH_LONG).show();
				// Whatever the outcome, the user returns to the report screen and this activity
				// closes.
				startActivity(new Intent(UploadReportsActivity.this, ReportActivity.class));
				finish();
			}
		});
	}
}
