/*
 * Tests the report screens. A new report passes through chained activities, each started from the
 * intent the previous one fires, and each next button is enabled only once its step has input. A
 * transmitted report is appended as a line to target/sent-reports.txt, which lastSent reads back.
 * A failed send stores the report in the database, and stored reports take over the report menu
 * until an upload succeeds.
 */
package gr.ixnonia.fuelprices.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class ReportTest extends AppTest {

    static Intent click(Activity activity, int buttonId) {
        // Clicks the button, idles the looper and returns the next started activity's intent, or
        // null.
        activity.findViewById(buttonId).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    static List<String> lastSent(int count) throws Exception {
        // Returns the last count lines of the sent-report file. subList throws if the file has
        // fewer lines.
        List<String> lines = Files.readAllLines(Paths.get("target/sent-reports.txt"));
        return lines.subList(lines.size() - count, lines.size());
    }

    static ReportDB report(String title) {
        ReportDB report = new ReportDB();
        // Coordinates are integers scaled by a million, so 40640100 appears as 40.640100 in report
        // text.
        report.lat = 40640100;
        report.lng = 22944400;
        report.brandName = "Shell";
        report.companyTitle = title;
        report.companyAddress = "Tsimiski 1";
        return report;
    }

    @Test
    public void reportFlowSendsTheReport() throws Exception {
        // With no stored report, the report menu opens the intro screen, whose next button leads
        // to step 0.
        Intent next = clickMenu(main().get(), R.id.main_menu_report);
        ReportActivity0 step0 = start(ReportActivity0.class, click(start(ReportActivity.class, next), R.id.report_next_step_button));
        // Step 0's next button stays disabled until an answer is chosen.
        assertFalse(step0.findViewById(R.id.report0_next_step_button).isEnabled());
        step0.findViewById(R.id.radioButton_yes).performClick();
        assertTrue(step0.findViewById(R.id.report0_next_step_button).isEnabled());

        ReportActivity1 step1 = start(ReportActivity1.class, click(step0, R.id.report0_next_step_button));
        assertFalse(step1.findViewById(R.id.report1_next_step_button).isEnabled());
        // Step 1 waits for an accurate fix. It passes the fix on scaled by a million, so 23.7348
        // becomes 23734800.
        fix(37.9755, 23.7348, 50);
        assertTrue(step1.findViewById(R.id.report1_next_step_button).isEnabled());
        next = click(step1, R.id.report1_next_step_button);
        assertEquals(23734800, next.getIntExtra("lng", 0));

        ReportActivity2 step2 = start(ReportActivity2.class, next);
        GridView brands = step2.findViewById(R.id.report2_brands);
        // The second click replaces the first, and the summary later shows the brand of the tile
        // clicked last.
        brands.getChildAt(1).performClick();
        brands.getChildAt(0).performClick();
        assertTrue(step2.findViewById(R.id.report2_next_step_button).isEnabled());

        ReportActivity3 step3 = start(ReportActivity3.class, click(step2, R.id.report2_next_step_button));
        ((EditText) step3.findViewById(R.id.report3_company_title)).setText("Stadio Fuels");
        ReportActivity4 step4 = start(ReportActivity4.class, click(step3, R.id.report3_next_step));
        String label = ((TextView) step4.findViewById(R.id.report4_label)).getText().toString();
        assertTrue(label, label.contains("Longitude: 23.734800\nBrand: EKO\nTitle: Stadio Fuels\nAddress: \n"));

        // A successful send thanks the user, appends the tab-separated line and leaves no stored
        // report.
        click(step4, R.id.report4_transmit_button);
        assertEquals(app.getString(R.string.thanks), toast());
        assertTrue(lastSent(1).get(0).endsWith("23734800\tEKO\tStadio Fuels\t"));
        assertTrue(new DataSQLHelper(app).selectReports().isEmpty());
    }

    @Test
    public void failedSendStoresTheReport() {
        offline();
        Intent intent = new Intent(app, ReportActivity4.class).putExtra("lat", 40640100).putExtra("brandName", "BP")
                .putExtra("companyTitle", "").putExtra("companyAddress", "");
        // Offline, the send fails, and the toast and the stored lat show that the report was saved
        // for later.
        click(start(ReportActivity4.class, intent), R.id.report4_transmit_button);
        assertEquals(app.getString(R.string.technical_problem_report_saved), toast());
        assertEquals(40640100, new DataSQLHelper(app).selectReports().get(0).lat);
    }

    @Test
    public void storedReportsAreUploaded() throws Exception {
        // With two stored reports, the report menu opens the upload screen instead of the
        // new-report flow.
        new DataSQLHelper(app).insertReport(report("First"));
        new DataSQLHelper(app).insertReport(report("Second"));
        Intent upload = clickMenu(main().get(), R.id.main_menu_report);
        assertEquals(UploadReportsActivity.class.getName(), upload.getComponent().getClassName());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so that it can be restored after the offline attempt.
        NetworkInfo network = cm.getActiveNetworkInfo();
        offline();
        // An offline upload keeps both reports and then starts the new-report intro screen.
        Intent next = click(start(UploadReportsActivity.class, upload), R.id.upload_reports_transmit_button);
        assertEquals(app.getString(R.string.technical_problem), toast());
        assertEquals(2, new DataSQLHelper(app).selectReports().size());
        assertEquals(ReportActivity.class.getName(), next.getComponent().getClassName());

        shadowOf(cm).setActiveNetworkInfo(network);
        UploadReportsActivity activity = start(UploadReportsActivity.class, upload);
        // The label lists the stored reports; only the second title is checked.
        assertTrue(((TextView) activity.findViewById(R.id.upload_reports_label)).getText().toString().contains("Title: Second"));
        click(activity, R.id.upload_reports_transmit_button);
        assertEquals(app.getString(R.string.thanks), toast());
        assertTrue(new DataSQLHelper(app).selectReports().isEmpty());
        // Uploads go out in insertion order, one tab-separated line per report.
        assertEquals(List.of("40640100\t22944400\tShell\tFirst\tTsimiski 1", "40640100\t22944400\tShell\tSecond\tTsimiski 1"), lastSent(2));
    }
}
