package gr.ixnonia.fuelprices.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * The {@link ReportActivity3 ReportActivity3} class is the reporting step in which the user enters
 * the company title and address.
 *
 * <p>The entered values are passed on, together with the earlier extras, to the next step.
 */
public class ReportActivity3 extends Activity {
    private Button nextStep;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report3);

        nextStep = findViewById(R.id.report3_next_step);
        nextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are read at click time; empty fields are passed on as empty strings.
                EditText companyTitleET = findViewById(R.id.report3_company_title);
                String companyTitle = companyTitleET.getText().toString();
                EditText companyAddressET = findViewById(R.id.report3_company_address);
                String companyAddress = companyAddressET.getText().toString();

                Intent intent = new Intent(ReportActivity3.this, ReportActivity4.class);
                // Forwards lat, lng and brandName from the earlier steps. ReportActivity4 reads
                // the two new keys under exactly these names.
                intent.putExtras(getIntent().getExtras());
                intent.putExtra("companyTitle", companyTitle);
                intent.putExtra("companyAddress", companyAddress);
                startActivity(intent);
                finish();
            }
        });
    }
}
