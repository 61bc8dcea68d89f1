/*
 * Builds the preference screen from a resource and keeps its product-type choices consistent with
 * the chosen fuel type, using a product list passed in the launching intent's extras. onCreate
 * registers this activity as a listener on the default shared preferences, fills the product
 * choices and sets the list summaries; onDestroy unregisters it. When the fuel type changes, the
 * product list is rebuilt before any summary is refreshed.
 */
package gr.ixnonia.fuelprices.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows and manages the application's user preferences.
 *
 * <p>The list of product types offered depends on the selected fuel type, and the summaries of the
 * list preferences show their current entries.
 */
public class PreferencesActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Filled from the launching intent in onCreate; setProductTypes iterates over it, so it must
     * be set before the first call there.
     */
    private ArrayList<Product> products;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        Bundle extras = getIntent().getExtras();
        // The launching intent must carry a "products" list, because setProductTypes loops over
        // this field.
        products = extras.getParcelableArrayList("products");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Paired with the unregister call in onDestroy, so changes are only handled while this
        // activity exists.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Runs before the summaries are set so that getEntry can resolve the stored product value
        // against the freshly built entries.
        setProductTypes(prefs);

        setSummary(Various.PREFERENCE_FUEL_TYPE);
        setSummary(Various.PREFERENCE_PRODUCT_TYPE);
        setSummary(Various.PREFERENCE_NUMBER_OF_GAS_STATIONS_TO_DISPLAY);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    private void setProductTypes(SharedPreferences prefs) {
        // Both values are stored as strings and parsed; product "0" is the value of the "all"
        // entry.
        int fuelTypeId = Integer.parseInt(prefs.getString(Various.PREFERENCE_FUEL_TYPE, "1"));
        int productId = Integer.parseInt(prefs.getString(Various.PREFERENCE_PRODUCT_TYPE, "0"));

        ListPreference productPref = (ListPreference) getPreferenceManager().findPreference(Various.PREFERENCE_PRODUCT_TYPE);
        // Entry 0 is always "all" with value "0", followed by every product whose fuelTypeId
        // matches; e.g. fuel type 2 with products 5 and 7 of that type gives values "0", "5", "7".
        List<CharSequence> textListTmp = new ArrayList<>();
        List<CharSequence> valuesListTmp = new ArrayList<>();
        textListTmp.add(getResources().getString(R.string.all));
        valuesListTmp.add("0");
        boolean productPresent = false;
        for (Product p : products)
            if (p.fuelTypeId == fuelTypeId) {
                textListTmp.add(p.name);
                valuesListTmp.add(Integer.toString(p.id));
                if (p.id == productId)
                    productPresent = true;
            }
        productPref.setEntries(textListTmp.toArray(new CharSequence[textListTmp.size()]));
        productPref.setEntryValues(valuesListTmp.toArray(new CharSequence[valuesListTmp.size()]));
        // A stored product that is not in the rebuilt list falls back to "0"; e.g. stored 9 with
        // values "0", "5", "7" becomes "0".
        if (productPresent)
            productPref.setValue(Integer.toString(productId));
        else
            productPref.setValue("0");
    }

    private void setSummary(String prefName) {
        ListPreference pref = (ListPreference) findPreference(prefName);
        if (pref != null) {
            switch (prefName) {
                case Various.PREFERENCE_FUEL_TYPE:
                case Various.PREFERENCE_PRODUCT_TYPE:
                    // getEntry returns the display text that matches the current value, or null
                    // when the value is not among the entry values.
                    pref.setSummary(pref.getEntry());
                    break;

                case Various.PREFERENCE_NUMBER_OF_GAS_STATIONS_TO_DISPLAY:
                    // The count entry is prefixed with the "displayed" text, separated by a space.
                    pref.setSummary(String.format("%s %s", getResources().getString(R.string.displayed), pref.getEntry()));
                    break;
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The fuel-type case falls through on purpose: it rebuilds the product list and then
        // refreshes its own summary; keys not listed are ignored.
        switch (key) {
            case Various.PREFERENCE_FUEL_TYPE:
                setProductTypes(prefs);
            case Various.PREFERENCE_PRODUCT_TYPE:
            case Various.PREFERENCE_NUMBER_OF_GAS_STATIONS_TO_DISPLAY:
                setSummary(key);
                break;
        }
    }

}
