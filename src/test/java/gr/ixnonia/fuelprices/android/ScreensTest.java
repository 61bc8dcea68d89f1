/*
 * Tests the screens that the main menu reaches apart from the map and reports: the settings
 * screen's product list and summaries, the help text, and the declared navigation service.
 */
package gr.ixnonia.fuelprices.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.Intent;
import android.preference.ListPreference;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTest {

    @Test
    public void settingsListTheProductsOfTheFuelType() {
        // A stored product 3 that the loaded fuel type does not list is shown as value 0, "All".
        preference("ProductType", "3");
        MainActivity main = main().get();
        PreferencesActivity settings = start(PreferencesActivity.class, clickMenu(main, R.id.main_menu_settings));

        ListPreference product = (ListPreference) settings.findPreference("ProductType");
        assertArrayEquals(new CharSequence[] {"All", "Unleaded - 95 octane", "Unleaded - 100 octane"}, product.getEntries());
        assertEquals("0", product.getValue());
        assertEquals("All", product.getSummary());
        assertEquals("Unleaded", settings.findPreference("FuelType").getSummary());
        assertEquals("Stations shown: 20", settings.findPreference("NumberOfGasStationsToDisplay").getSummary());

        // Changing the fuel type to 2 right after choosing product 2 rebuilds the product list to
        // only "All" and shows "All" as its summary.
        product.setValue("2");
        ((ListPreference) settings.findPreference("FuelType")).setValue("2");
        assertEquals("Diesel", settings.findPreference("FuelType").getSummary());
        assertArrayEquals(new CharSequence[] {"All"}, product.getEntries());
        assertEquals("All", product.getSummary());
    }

    @Test
    public void helpShowsTheHelpText() {
        HelpActivity help = start(HelpActivity.class, clickMenu(main().get(), R.id.main_menu_help));
        // The content root's first child is a ViewGroup whose first child is the help text view.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        TextView text = (TextView) scroll.getChildAt(0);
        assertEquals(app.getString(R.string.help_text), text.getText().toString());
    }

    @Test
    public void navigationServiceIsDeclaredAndGivesNoBinder() throws Exception {
        // getServiceInfo throws when the manifest does not declare the service, so a plain call is
        // the check.
        app.getPackageManager().getServiceInfo(new ComponentName(app, MyNavigationService.class), 0);
        // onBind returns null, so clients cannot bind to the service.
        assertNull(Robolectric.buildService(MyNavigationService.class).create().get().onBind(new Intent()));
    }
}
