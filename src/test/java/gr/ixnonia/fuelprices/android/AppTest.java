/*
 * Base class for the Robolectric tests. Before each test class it starts the PricesServer class
 * through reflection. Before each test it grants both location permissions and makes the paused
 * AsyncTask executor run tasks on the calling thread, so an activity's loads finish during setup.
 * Subclasses drive the app through the helpers: connectivity, preferences, activity launches, map
 * retrieval, location fixes, menu clicks and toast text. Most helpers idle the main looper so that
 * posted work has run before they return.
 */
package gr.ixnonia.fuelprices.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.time.Duration;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Starts the prices server stand-in, grants location and runs the app's loads on the calling thread. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs once for each test class, so all tests in that class share the started server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        // stubs/server/PricesServer.java is in the default package, so it is reached by name.
        Class.forName("PricesServer").getMethod("start").invoke(null);
    }

    @Before
    public void setUpDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Runnable::run executes each AsyncTask body synchronously on the caller. A test that must
        // hold a load back overrides the executor again after this.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void offline() {
        // A null active network makes the app see no connection until a test puts a NetworkInfo
        // back.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    void preference(String key, String value) {
        // commit writes synchronously, so a change listener or the next read sees the value at
        // once.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives create, start, postCreate, resume and visible, so with the synchronous
        // executor the activity's load has finished when it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    ActivityController<MainActivity> main() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static GoogleMap map(FragmentActivity activity, int id) {
        // getMapAsync hands the map over in a callback. Idling the looper lets the callback fire,
        // and the one-element array carries the map out of the lambda. The result stays null if
        // the callback did not run.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(id)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    void fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // location updates are asked for at most every 5 s
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        // The fix's wall-clock and elapsed times are read after the clock is advanced, so they
        // agree with the moved clock and the fix is newer than the previous one.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    static Intent clickMenu(Activity activity, int itemId) {
        // Clearing first ensures the returned intent comes from this click. The result is null
        // when the item starts no activity.
        shadowOf(activity).clearNextStartedActivities();
        shadowOf(activity).clickMenuItem(itemId);
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    String string(int id, Object... args) {
        // Fills a resource format string, for example the credit toast with a count of 12.
        return String.format(app.getString(id), args);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
