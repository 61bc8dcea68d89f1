/*
 * Tests the list of stations around a location. Each test opens the main screen, feeds an accurate
 * fix and follows the prices-around menu intent into the list activity. The title, criteria line,
 * row contents and order, and the map screen reached by tapping a row are read from the views.
 * Further fixes show that distances and the criteria line follow the location while the screens
 * stay open.
 */
package gr.ixnonia.fuelprices.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

public class PricesAroundTest extends AppTest {

    ListPricesAroundActivity openAt(double latitude, double longitude) {
        MainActivity main = main().get();
        // Accuracy 50 is enough for the menu to start the list, and the intent from the click is
        // passed on unchanged.
        fix(latitude, longitude, 50);
        return start(ListPricesAroundActivity.class, clickMenu(main, R.id.main_menu_list_prices));
    }

    static String row(ListPricesAroundActivity activity, int position, int id) {
        ListView list = activity.findViewById(R.id.list_prices_list);
        // Builds the row straight from the adapter with no recycled view, so rows beyond the
        // visible ones can be read too.
        return MainActivityTest.text(list.getAdapter().getView(position, null, list), id);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void listsStationsAroundByPriceOrDistance() {
        ListPricesAroundActivity activity = openAt(37.9755, 23.7348);
        ListView list = activity.findViewById(R.id.list_prices_list);

        assertEquals("Unleaded", text(activity, R.id.list_prices_title));
        assertEquals("The 10 nearest stations, by price", text(activity, R.id.list_prices_criteria));
        // Ordered by price, ten stations are shown. The last row here has no current price and
        // shows a question mark.
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("Leof. Vouliagmenis 120, Agios Dimitrios", row(activity, 0, R.id.list_price_item_description));
        assertEquals("4.5 km", row(activity, 0, R.id.list_price_item_distance));
        assertEquals("1.709€", row(activity, 0, R.id.list_price_item_price));
        assertEquals("?", row(activity, 9, R.id.list_price_item_price));

        // Reordering by distance updates the criteria line and puts the nearest station first.
        clickMenu(activity, R.id.list_menu_order_distance);
        assertEquals("The 10 nearest stations, by distance", text(activity, R.id.list_prices_criteria));
        assertEquals("Leof. Vasilissis Amalias 12, Athina\nTel. 2103221456", row(activity, 0, R.id.list_price_item_description));
        assertEquals("286 m", row(activity, 0, R.id.list_price_item_distance));
        // A new fix on that station recomputes distances while the list stays open, bringing its
        // distance to 0 m.
        fix(37.973, 23.7356, 50);
        assertEquals("0 m", row(activity, 0, R.id.list_price_item_distance));
    }

    @Test
    public void productListIsOrderedAndPricedByThatProduct() {
        // With product 2 selected, the order and the shown price come from that product's prices.
        preference("ProductType", "2");
        ListPricesAroundActivity activity = openAt(37.9755, 23.7348);
        assertEquals("Leof. Mesogeion 250, Cholargos\nTel. 2106541230", row(activity, 0, R.id.list_price_item_description));
        assertEquals("1.929€", row(activity, 0, R.id.list_price_item_price));
    }

    @Test
    public void criteriaLineFollowsRadiusAndFixes() {
        preference("FuelType", "2");
        // Only four diesel stations are near this location, so the count falls below ten.
        ListPricesAroundActivity activity = openAt(40.6401, 22.9444);
        assertEquals("Diesel", text(activity, R.id.list_prices_title));
        assertEquals("The 4 nearest stations, by price", text(activity, R.id.list_prices_criteria));

        // After the long radius is chosen, the line states a distance bound. After the later fix
        // far away it reports no station within 20.0 km instead of a count.
        clickMenu(activity, R.id.list_menu_radius_long);
        assertEquals("4 stations within 3.0 km, by price", text(activity, R.id.list_prices_criteria));

        fix(35.3387, 25.1442, 50);
        assertEquals("No station within 20.0 km", text(activity, R.id.list_prices_criteria));
    }

    @Test
    public void tappedStationIsShownOnItsMap() {
        ListPricesAroundActivity list = openAt(37.9755, 23.7348);
        ListView listView = list.findViewById(R.id.list_prices_list);
        // The click records an intent for the single-station map, and the test launches it with
        // that intent.
        shadowOf(listView).performItemClick(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        SinglePoiMapActivity activity = start(SinglePoiMapActivity.class, intent);

        GoogleMap map = map(activity, R.id.single_poi_map);
        LatLng station = new LatLng(37.935, 23.734);
        assertEquals(station, map.getCameraPosition().target);
        assertEquals(station, map.getMarkers().get(0).getPosition());
        assertEquals("1.709€", text(activity, R.id.single_poi_map_price));
        assertEquals("Leof. Vouliagmenis 120, Agios Dimitrios", text(activity, R.id.single_poi_map_description));
        // The brand icon is checked by the drawable resource it was created from.
        assertEquals(R.drawable.revoil, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.single_poi_map_brand_icon)).getDrawable()).getCreatedFromResId());
        assertNotNull(activity.findViewById(R.id.ad_view));

        // A fix at the list's starting point updates the distance on the map screen as well.
        fix(37.9755, 23.7348, 50);
        assertEquals("4.5 km", text(activity, R.id.single_poi_map_distance));
    }
}
