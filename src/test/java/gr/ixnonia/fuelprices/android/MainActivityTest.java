/*
 * Exercises the main map screen against the server data. It covers the first load and its credit
 * toast, reuse and revalidation of the cached download, and the offline fallbacks. It also covers
 * which markers appear in view and their colours, the station toast on tap, the statistics dialog,
 * reloading after a fuel type change, rotation during and after a load, and location fixes that
 * centre the map and enable the prices-around menu. Several tests move the camera to a fixed point
 * so that the stations in view are known.
 */
package gr.ixnonia.fuelprices.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends AppTest {

    /**
     * Camera target for the marker and statistics tests. The accurate fix in the location test
     * lands on the same point.
     */
    static final LatLng SYNTAGMA = new LatLng(37.9755, 23.7348);

    /** The app's start: this test also writes the screenshot that the README's start command names. */
    @Test
    public void startLoadsPrices() throws Exception {
        MainActivity activity = main().get();

        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        assertNotNull(activity.getSupportActionBar());
        // During setup the activity asked for permissions with request code 1, even though they
        // were already granted.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNotNull(toolbar.getMenu().findItem(R.id.main_menu_statistics));
        // The latest dialog, the load's progress dialog, must be closed once the load ends.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The count in the toast, 12, matches the stations with current prices in the statistics
        // test, one fewer than the 13 loaded.
        assertEquals(string(R.string.info_credit_to_fuelprices_fmt, 12), toast());
        assertEquals(13, MainActivity.srvPois.size());
        LastAccessDB cached = new DataSQLHelper(app).getLastAccess();
        assertEquals(1, cached.fuelTypeId);
        // This stored server timestamp, sent back as a date, makes the server answer with an empty
        // body in RulesTest.
        assertEquals(1797314400L, cached.serverTstamp);

        View root = activity.getWindow().getDecorView();
        // The decor view is drawn into a bitmap after layout, so the PNG shows what the screen
        // rendered.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void recentCacheIsReusedWithoutAsking() {
        main();
        offline();
        // A second start right after the first finds a fresh cache and uses it without the
        // network. The not-online toast would show if it had tried the network.
        main();
        assertFalse(ShadowToast.showedToast(app.getString(R.string.loading_not_online)));
        assertEquals(13, MainActivity.srvPois.size());
    }

    @Test
    public void olderCacheIsRevalidatedAndOfflineFallsBack() {
        main();
        // Moving client_tstamp back by 120 seconds makes the next start check the cache with the
        // server, which the fresh cache above skipped.
        long aged = System.currentTimeMillis() / 1000 - 120;
        new DataSQLHelper(app).getWritableDatabase().execSQL("update last_access set client_tstamp = ?", new Object[] {aged});
        main();
        // 304: the cache is reused and not written again
        assertEquals(aged, new DataSQLHelper(app).getLastAccess().clientTstamp);
        assertEquals(13, MainActivity.srvPois.size());

        offline();
        // Offline with an aged cache, the app warns that it is not online but still shows the 13
        // cached stations.
        main();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.loading_not_online)));
        assertEquals(13, MainActivity.srvPois.size());
    }

    @Test
    public void offlineWithoutCacheShowsLoadingError() {
        offline();
        main();
        // With no cache and no network there is nothing to fall back on, so the error toast shows
        // and no station is loaded.
        assertEquals(app.getString(R.string.loading_error), toast());
        assertTrue(MainActivity.srvPois.isEmpty());
    }

    @Test
    public void markersShowTheCheapestInViewByQuartile() {
        MainActivity activity = main().get();
        GoogleMap map = mapAtSyntagma(activity);

        List<Marker> markers = map.getMarkers();
        // Only four stations lie in view at zoom 14 around the target. The expected order is the
        // order in which the markers were added.
        assertEquals(List.of(new LatLng(37.9713, 23.731), new LatLng(37.973, 23.7356),
                new LatLng(37.9662, 23.729), new LatLng(37.982, 23.7402)), positions(markers));
        // Icons are scanned pixel by pixel. The first, third and fourth markers must each contain
        // their expected colour, and the fourth must contain neither the first one's colour nor
        // the other listed colour.
        assertTrue(hasColour(markers.get(0), 0xff005500));
        assertTrue(hasColour(markers.get(2), 0xffff0000));
        assertTrue(hasColour(markers.get(3), 0xff000000));
        assertFalse(hasColour(markers.get(3), 0xff005500) || hasColour(markers.get(3), 0xff0000ff));

        preference("NumberOfGasStationsToDisplay", "2");
        // Lowering the marker limit through preferences redraws the open map at once, with no
        // restart.
        assertEquals(2, map.getMarkers().size());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DisplayMapType", true).commit();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        // A freshly started activity also opens in satellite mode, so the setting is read on
        // creation as well.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(main().get(), R.id.map).getMapType());
    }

    @Test
    public void markerTapShowsTheStation() {
        MainActivity activity = main().get();
        GoogleMap map = mapAtSyntagma(activity);
        List<Marker> markers = map.getMarkers();

        // performMarkerClick returns true when the app handles the tap. The toast's custom view
        // then carries price, product, address and update time.
        assertTrue(map.performMarkerClick(markers.get(1)));
        View view = ShadowToast.getLatestToast().getView();
        assertEquals("1.789€", text(view, R.id.toast_price));
        assertEquals("95 octane", text(view, R.id.toast_product));
        assertEquals("Leof. Vasilissis Amalias 12, Athina\nTel. 2103221456 ", text(view, R.id.toast_info));
        assertTrue(text(view, R.id.toast_tstamp).startsWith("Last update: 14/12"));

        assertTrue(map.performMarkerClick(markers.get(3)));
        view = ShadowToast.getLatestToast().getView();
        // A station with no price for the selected product fills the no-price field instead of the
        // price fields.
        assertEquals("Akadimias 40, Athina\nTel. 2103618822 ", text(view, R.id.toast_info_noprice));

        // A marker the activity did not add is not handled, so the click returns false.
        assertFalse(map.performMarkerClick(new Marker(new MarkerOptions().position(new LatLng(0, 0)))));

        // Switching the product preference to 2 changes the price and product shown for a marker.
        preference("ProductType", "2");
        assertTrue(map.performMarkerClick(map.getMarkers().get(0)));
        view = ShadowToast.getLatestToast().getView();
        assertEquals("1.989€", text(view, R.id.toast_price));
        assertEquals("100 octane", text(view, R.id.toast_product));
    }

    @Test
    public void statisticsInViewAndOverall() {
        MainActivity activity = main().get();
        GoogleMap map = mapAtSyntagma(activity);
        clickMenu(activity, R.id.main_menu_statistics);
        // The dialog gives the fuel type, then in-view and overall station counts, the counts with
        // current prices, and an average price.
        assertEquals("Unleaded\n\nIn view: 4 stations, 3 with current prices, average 1.789 €\n\n"
                + "Overall: 13 stations, 12 with current prices, average 1.784 €", dialogMessage());

        // With the camera at 0,0 nothing is in view, and the average prints as 0.000 rather than
        // failing on an empty set.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 14));
        clickMenu(activity, R.id.main_menu_statistics);
        assertTrue(dialogMessage().contains("In view: 0 stations, 0 with current prices, average 0.000 €"));
    }

    @Test
    public void newFuelTypeIsLoadedWhenTheScreenStartsAgain() {
        ActivityController<MainActivity> controller = main();
        // The fuel type is changed while the activity is stopped. Restarting it reloads: 14
        // stations, a product list starting with id 3, and a cache row for fuel type 2.
        controller.pause().stop();
        preference("FuelType", "2");
        controller.restart().start().resume();
        idle();
        assertEquals(14, MainActivity.srvPois.size());
        assertEquals(3, MainActivity.products.get(0).id);
        assertEquals(2, new DataSQLHelper(app).getLastAccess().fuelTypeId);
    }

    @Test
    public void rotationAfterLoadKeepsStations() {
        ActivityController<MainActivity> controller = main();
        // An unchanged toast count after recreate shows that the new activity reused the loaded
        // stations. A second load would have shown the credit toast again.
        int toasts = ShadowToast.shownToastCount();
        controller.recreate();
        idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(13, MainActivity.srvPois.size());
    }

    @Test
    public void rotationDuringLoadReattachesIt() {
        List<Runnable> loads = new ArrayList<>();
        // Queuing tasks instead of running them keeps the load pending across the recreate.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<MainActivity> controller = main();
        controller.recreate();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The recreated activity shows a progress dialog for the load that is still in flight.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        // Running the one queued load finishes it on the new activity. No second load was queued,
        // the new dialog closes and the credit toast appears.
        loads.get(0).run();
        idle();
        assertEquals(1, loads.size());
        assertFalse(progress.isShowing());
        assertEquals(string(R.string.info_credit_to_fuelprices_fmt, 12), toast());
    }

    @Test
    public void accurateFixCentresMapAndOpensPricesAround() {
        MainActivity activity = main().get();
        GoogleMap map = map(activity, R.id.map);
        // A fix with accuracy 100 is not enough for the list: the menu starts nothing, though the
        // map already shows a location.
        fix(37.99, 23.75, 100);
        assertNull(clickMenu(activity, R.id.main_menu_list_prices));
        assertNotNull(map.getMyLocation());

        // A fix with accuracy 50 centres the camera on it at zoom 12. After it, the menu opens the
        // list with latitude and fuel type extras.
        fix(37.9755, 23.7348, 50);
        assertEquals(SYNTAGMA, map.getCameraPosition().target);
        assertEquals(12, map.getCameraPosition().zoom, 0);
        Intent intent = clickMenu(activity, R.id.main_menu_list_prices);
        assertEquals(ListPricesAroundActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(37.9755, intent.getDoubleExtra("latitude", 0), 0);
        assertEquals(1, intent.getIntExtra("fuelTypeId", 0));
    }

    static GoogleMap mapAtSyntagma(MainActivity activity) {
        GoogleMap map = map(activity, R.id.map);
        // Zoom 14 on SYNTAGMA gives the same markers in view in every test that uses this helper.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(SYNTAGMA, 14));
        return map;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String dialogMessage() {
        // Reads the message text view of the latest dialog through its decor view.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    static List<LatLng> positions(List<Marker> markers) {
        List<LatLng> positions = new ArrayList<>();
        for (Marker marker : markers) {
            positions.add(marker.getPosition());
        }
        return positions;
    }

    static boolean hasColour(Marker marker, int colour) {
        // Scans every pixel of the icon bitmap and returns true at the first exact ARGB match.
        Bitmap bitmap = marker.getIcon().getBitmap();
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }
}
