/*
 * Lists fuel stations near a point for one product, starting from coordinates passed in the intent
 * and then following accurate location fixes. A local cache of stations is copied from the global
 * MainActivity bank whenever the center moves at least EXTRA_RADIUS from where the cache was
 * built, and it keeps stations within UPPER_RADIUS plus EXTRA_RADIUS. Each full refresh runs
 * fixList, orderList, refreshList and fixTitle in that order: the first picks stations by the
 * radius option, the second sorts them by the chosen order, the third hands them to the adapter,
 * and the last writes the title and criteria text from what fixList produced. Menu items change
 * the order or radius and rerun only the steps they need, and tapping a row opens a single-station
 * map.
 */
package gr.ixnonia.fuelprices.android;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * ListPricesAroundActivity shows a list of all fuel station around a GPS location (current location used)
 * <p/>
 * List
 * <p/>
 * 1. COMPARATOR
 * CHEAPEST
 * NEAREST
 * 2. LENGTH
 * 1.5km
 * 3km
 */
public class ListPricesAroundActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener, LocationListener {

    /**
     * Formats kilometres with one decimal, e.g. 20000 m / 1000 gives "20.0".
     */
    private static final DecimalFormat dfDistanceKLM = new DecimalFormat("#0.0");

    // selected criteria ORDER
    static final int ORDER_PRICE = 0;
    /**
     * Values for currentOrder; any value other than ORDER_PRICE sorts by distance.
     */
    static final int ORDER_DISTANCE = 1;

    // selected criteria RADIUS
    static final int RADIUS_OPTION_1 = 2;
    /**
     * Values for currentRadius; any value other than RADIUS_OPTION_1 uses the 3 km limit and
     * radius.
     */
    static final int RADIUS_OPTION_2 = 3;

    // two levels to search for
    private static int LOWER_LIMIT_1_5 = 10;
    private static double LOWER_RADIUS_1_5 = 1500; // in m
    private static int LOWER_LIMIT_3_0 = 30;
    private static double LOWER_RADIUS_3_0 = 3000;
    /**
     * Hard caps for either option: a list never exceeds 80 stations or includes one 20 km or more
     * away.
     */
    private static int UPPER_LIMIT = 80;
    private static double UPPER_RADIUS = 20000;

    // current selected criteria
    private int currentOrder = ORDER_PRICE;
    private int currentRadius = RADIUS_OPTION_1;

    // extra radius to cache for more-than-likely reuse
    private static double EXTRA_RADIUS = 5000; // in m

    /**
     * Copy of the global product list, searched by fixTitle for the product name; later changes to
     * MainActivity.products do not reach it.
     */
    private List<Product> products;

    private ListPriceItemAdapter listPriceItemAdapter;

    /**
     * Product whose price is shown, sorted and required for a station to be cached; 0 makes the
     * title come from the fuel type names instead.
     */
    private int productTypeId;

    /**
     * Read only by fixTitle, and only when productTypeId is 0.
     */
    private int fuelTypeId;

    // center of search, comes from the intent and later from location updates
    private LatLng center;

    // center at the time pois have been selected
    private LatLng selectedCenter;

    private List<SrvPoi> srvPois; // big bank of pois. selected because they are
    // at proximity with products of current
    // productTypeId at the time of invocation

    private String listDescr; // description of current list, parameter of title
    // view

    /**
     * Ordered list of srvPoi displayed
     */
    private ArrayList<SrvPoi> list;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_prices);

        // add Toolbar to activity
        Toolbar toolbar = findViewById(R.id.list_prices_toolbar);
        setSupportActionBar(toolbar);

        ListView lv = findViewById(R.id.list_prices_list);
        listPriceItemAdapter = new ListPriceItemAdapter(this);
        lv.setAdapter(listPriceItemAdapter);
        lv.setOnItemClickListener(this);

        products = new ArrayList<>();
        products.addAll(MainActivity.products);

        srvPois = new ArrayList<>();

        // Must run after listPriceItemAdapter is created, since processIntent writes the product
        // id into it.
        processIntent();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Updates are requested from both GPS and network providers; if location permission is
        // missing, the list simply keeps the intent's center.
        try {
            // attach us to location changes
            LocationManager locationManager = (LocationManager) this
                    .getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    MIN_TIME, MIN_DISTANCE, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    MIN_TIME, MIN_DISTANCE, this);
        } catch (SecurityException e) {
            // location permission not granted
        }

        // The full rebuild runs on every resume, so returning to the screen restores the list for
        // the current center and options.
        fixList();
        orderList();
        refreshList();
        fixTitle();
    }

    @Override
    public void onPause() {
        super.onPause();
        try { // and release us
            LocationManager locationManager = (LocationManager) this
                    .getSystemService(Context.LOCATION_SERVICE);
            // Pairs with the request in onResume, so fixes are processed only while the activity
            // is in the foreground.
            locationManager.removeUpdates(this);
        } catch (SecurityException e) {
            // location permission not granted
        }
    }

    private void processIntent() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The starting activity must supply latitude, longitude, fuelTypeId and productTypeId as
        // extras.
        double latitude = bundle.getDouble("latitude");
        double longitude = bundle.getDouble("longitude");
        this.center = new LatLng(latitude, longitude);
        this.fuelTypeId = bundle.getInt("fuelTypeId");
        this.productTypeId = bundle.getInt("productTypeId");
        listPriceItemAdapter.productTypeId = productTypeId;

        // select from global bank srvPois that are to be displayed and
        // to be cached into local bank
        selectPois(center);
    }

    private void selectPois(LatLng newCenter) {
        double distance;
        // The cache is rebuilt only when the center has moved EXTRA_RADIUS (5 km) or more from
        // where it was built; a 3 km move, for example, returns early. Because stations up to 25
        // km from the old center are kept, any station within the 20 km UPPER_RADIUS of a center
        // less than 5 km away is already cached.
        if (selectedCenter != null) {
            distance = Various.gps2m(newCenter.latitude, newCenter.longitude,
                    selectedCenter.latitude, selectedCenter.longitude);
            if (distance < ListPricesAroundActivity.EXTRA_RADIUS) {
                // no work needed, currentCenter is inside area
                // where srvPois have been selected
                Log.d(Various.APP_LOG_NAME, String.format("distance is %.2f", distance));
                return;
            }
        } else {
            // On the first call there is no previous center, so the cache is always built.
            distance = 0;
        }

        Log.d(Various.APP_LOG_NAME, String.format("distance is %.2f", distance));
        selectedCenter = newCenter;
        srvPois.clear();

        for (SrvPoi srvPoi : MainActivity.srvPois) {
            Price price = srvPoi.getPriceOfProduct(productTypeId);
            // Stations without a price for the product are left out, so later code calls
            // getPriceOfProduct on cached stations and uses the result without a null check.
            if (price == null) {
                continue;
            }
            double distanceFrom = srvPoi.distanceFrom(newCenter);
            if (distanceFrom < UPPER_RADIUS + ListPricesAroundActivity.EXTRA_RADIUS) {
                srvPois.add(srvPoi);
            }
        }
        Log.d(Various.APP_LOG_NAME, String.format("selectPois returns %d srvPois", srvPois.size()));
    }

    /**
     * We search for list, depending on selected RADIUS option, affecting LIMIT and
     * RADIUS
     */
    private void fixList() {
        // Takes every station inside the option's radius. If fewer than limit lie inside, the
        // nearest ones beyond are added until limit is reached. For example, with option 1, 4
        // stations inside 1.5 km give a list of 10 and onlyIn false, while 15 inside give all 15
        // and onlyIn true.
        int limit;
        double radius;

        if (currentRadius == RADIUS_OPTION_1) {
            limit = LOWER_LIMIT_1_5;
            radius = LOWER_RADIUS_1_5;
        } else {
            limit = LOWER_LIMIT_3_0;
            radius = LOWER_RADIUS_3_0;
        }

        // order pois by distance from center
        Collections.sort(srvPois, new Comparator<SrvPoi>() {

            @Override
            public int compare(SrvPoi lhs, SrvPoi rhs) {
                // Sorting by distance lets the loop below stop at the first station past the caps,
                // or past the radius once the limit is filled.
                return (int) (lhs.distanceFrom(center) - rhs.distanceFrom(center));
            }
        });

        list = new ArrayList<>();
        boolean onlyIn = true;

        for (SrvPoi srvPoi : srvPois) {
            double distance = srvPoi.distanceFrom(center);
            // The caps are checked first, so 80 stations or a station 20 km away end the list even
            // if the option's limit has not been reached.
            if (list.size() >= UPPER_LIMIT || distance >= UPPER_RADIUS) {
                break;
            }
            if (distance <= radius) {
                list.add(srvPoi);
            } else if (list.size() < limit) {
                list.add(srvPoi);
                onlyIn = false;
            } else {
                // In distance order, every later station is also outside the radius, so stopping
                // here drops nothing that would qualify.
                break;
            }
        }

        // There are three descriptions: nothing found within 20 km (shown as "20.0" km), every
        // station inside the option's radius (count and radius), or a bare count when stations
        // from outside were added.
        if (list.size() == 0) {
            listDescr = String.format(getResources().getString(
                            R.string.criteria_text_view_0_fmt),
                    dfDistanceKLM.format(UPPER_RADIUS / 1000), getResources()
                            .getString(R.string.km));
        } else if (onlyIn) {
            listDescr = String.format(getResources().getString(
                            R.string.criteria_text_view_1_fmt),
                    list.size(), dfDistanceKLM.format(radius / 1000),
                    getResources().getString(R.string.km));
        } else {
            listDescr = String.format(getResources().getString(
                    R.string.criteria_text_view_2_fmt), list.size());
        }
    }

    /**
     * Having determined a list that satisfies RADIUS and LIMIT, order that list
     * again, this time depending on selected ORDER
     */
    private void orderList() {
        if (currentOrder == ORDER_PRICE) {

            Collections.sort(list, new Comparator<SrvPoi>() {

                @Override
                public int compare(SrvPoi lhs, SrvPoi rhs) {
                    Price priceLhs = lhs.getPriceOfProduct(productTypeId);
                    Price priceRhs = rhs.getPriceOfProduct(productTypeId);
                    // Current prices sort before out-of-date ones, because cmp becomes -1, 0 or 1
                    // from the two flags; current against stale gives 0 - 1 = -1.
                    int cmp = priceLhs.isCurrent ? 0 : 1;
                    cmp -= priceRhs.isCurrent ? 0 : 1;
                    if (cmp != 0) {
                        return cmp;
                    }
                    // Equal prices compare as 0, and since Collections.sort is stable, those
                    // stations keep the distance order left by fixList.
                    return priceLhs.price.compareTo(priceRhs.price);
                }
            });
        } else {

            Collections.sort(list, new Comparator<SrvPoi>() {

                @Override
                public int compare(SrvPoi lhs, SrvPoi rhs) {
                    // Distances are cut to whole metres before subtracting, so stations less than
                    // a metre apart compare as equal.
                    return (int) lhs.distanceFrom(center)
                            - (int) rhs.distanceFrom(center);
                }
            });
        }
    }

    private void refreshList() {
        // The center is set before the list because setSrvPois redraws rows that measure their
        // distance from it.
        listPriceItemAdapter.setCenter(center);
        listPriceItemAdapter.setSrvPois(list);
    }

    private void fixTitle() {
        String productName = "";
        // For product id 0, fuelTypeValues holds numeric strings matched against fuelTypeId, and
        // the name at the same index in fuelTypeNames is used; if nothing matches, the title stays
        // empty.
        if (productTypeId == 0) {
            String[] typeValues = getResources().getStringArray(R.array.fuelTypeValues);
            String[] typeNames = getResources().getStringArray(R.array.fuelTypeNames);

            for (int i = 0; i < typeValues.length; ++i) {
                int value = Integer.parseInt(typeValues[i]);
                if (value == fuelTypeId) {
                    productName = typeNames[i];
                    break;
                }
            }
        } else {
            for (Product product : products) {
                if (product.id == productTypeId) {
                    productName = product.name;
                    break;
                }
            }
        }

        TextView tv = this.findViewById(R.id.list_prices_title);
        tv.setText(productName);

        tv = this.findViewById(R.id.list_prices_criteria);
        // An empty list shows only the no-results text; otherwise the name of the active order is
        // appended.
        if (list.size() == 0) {
            tv.setText(listDescr);
        } else {
            tv.setText(listDescr
                    + " "
                    + (currentOrder == ORDER_PRICE ? getResources()
                    .getString(R.string.price) : getResources()
                    .getString(R.string.distance)));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {

            // Order changes re-sort the existing list, while radius changes first rebuild it with
            // fixList, because the option's radius and limit decide which stations are included.
            case R.id.list_menu_order_price:
                currentOrder = ORDER_PRICE;
                orderList();
                refreshList();
                fixTitle();
                break;
            case R.id.list_menu_order_distance:
                currentOrder = ORDER_DISTANCE;
                orderList();
                refreshList();
                fixTitle();
                break;
            case R.id.list_menu_radius_short:
                currentRadius = RADIUS_OPTION_1;
                fixList();
                orderList();
                refreshList();
                fixTitle();
                break;
            case R.id.list_menu_radius_long:
                currentRadius = RADIUS_OPTION_2;
                fixList();
                orderList();
                refreshList();
                fixTitle();
                break;
            default:
                // Unrecognised items go to the superclass, and its result is returned.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // user selected the "position"-th srv_poi
        Intent intent = new Intent(ListPricesAroundActivity.this,
                SinglePoiMapActivity.class);
        // The station is taken from the adapter, so the position matches the order shown on
        // screen.
        SrvPoi srvPoi = (SrvPoi) parent.getItemAtPosition(position);
        intent.putExtra("latLng", srvPoi.latLng);
        if (srvPoi.tel.length() > 0) {
            intent.putExtra("description",
                    String.format("%s\n%s %s", srvPoi.address, this.getResources().getString(R.string.tel), srvPoi.tel));
        } else {
            intent.putExtra("description", String.format("%s", srvPoi.address));
        }
        Price price = srvPoi.getPriceOfProduct(this.productTypeId);
        // price may be out of date
        String priceFormatted = price.isCurrent ? srvPoi.priceFormatted(price.price) + '\u20AC' : "?";
        intent.putExtra("price", priceFormatted);
        intent.putExtra("brandId", srvPoi.brandId);
        startActivity(intent);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Accepted fixes move the center and run the full rebuild, but selectPois refreshes the
        // cache only after a move of 5 km or more.
        if (location.getAccuracy() <= Various.ACCURACY_THRESHOLD) { // ignore inaccurate fixes
            this.center = Various.locationToLatLng(location);
            selectPois(center);
            fixList();
            orderList();
            refreshList();
            fixTitle();
        }
    }

    /**
     * Passed to requestLocationUpdates as the minimum movement, with MIN_TIME as the minimum
     * interval between updates.
     */
    static final float MIN_DISTANCE = 100; // in Meters

    static final long MIN_TIME = 5000; // in Milliseconds

    /**
     * Provider state changes need no handling; the list changes only through onLocationChanged.
     */
    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
