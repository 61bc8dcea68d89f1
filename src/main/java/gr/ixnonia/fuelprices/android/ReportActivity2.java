package gr.ixnonia.fuelprices.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

/**
 * The {@link ReportActivity2 ReportActivity2} class is the reporting step in which the user picks a
 * brand from a {@link BrandsAdapter BrandsAdapter} grid.
 *
 * <p>The selected brand is passed on, together with the earlier extras, to the next step.
 */
public class ReportActivity2 extends Activity {
    private Button nextStep;
    private GridView gridView;
    private BrandsAdapter brandsAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report2);

        gridView = findViewById(R.id.report2_brands);
        gridView.setAdapter(brandsAdapter = new BrandsAdapter(this));

        nextStep = findViewById(R.id.report2_next_step_button);
        // It starts disabled; onClick passes on whatever the adapter reports as selected.
        nextStep.setEnabled(false);
        nextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReportActivity2.this, ReportActivity3.class);
                // Carries lat and lng forward from ReportActivity1; each step adds its own keys to
                // the same extras.
                intent.putExtras(getIntent().getExtras());
                // ReportActivity4 reads this under the key "brandName".
                intent.putExtra("brandName", brandsAdapter.getSelected());
                startActivity(intent);
                finish();
            }
        });
    }
}
