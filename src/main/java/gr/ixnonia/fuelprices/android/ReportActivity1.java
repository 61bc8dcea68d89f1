/*
 * Shows a map, feeds it location fixes from the GPS and network providers, and records an accurate
 * fix as the reporter's position. The activity is its own LocationSource, so the map's my-location
 * layer gets every fix through onLocationChanged; only fixes within the accuracy threshold update
 * currentPosition and enable the next step. Updates are requested in onResume and removed in
 * onPause, while the map arrives separately through onMapReady, so map calls elsewhere check for
 * null. The next step receives latitude and longitude as integers in millionths of a degree.
 */
package gr.ixnonia.fuelprices.android;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

/**
 * The {@link ReportActivity1 ReportActivity1} class is the reporting step that determines the
 * position of the reporting user on a {@link GoogleMap GoogleMap}.
 *
 * <p>The next step is enabled once a sufficiently accurate location has been received.
 */
public class ReportActivity1 extends AppCompatActivity
        implements OnMapReadyCallback, LocationListener, LocationSource {
    private GoogleMap googleMap;
    private static final float INITIAL_ZOOM_LEVEL = 6.5f; // country scale
    private static final int DEFAULT_ZOOM_LEVEL = 15; // city scale
    /**
     * Set by the map in activate and cleared in deactivate; null while the map's location layer is
     * not listening.
     */
    private LocationSource.OnLocationChangedListener onLocationChangedListener;
    /**
     * Null until the first accurate fix; the next-step button stays disabled until then, which is
     * what lets onClick read it without a check.
     */
    private LatLng currentPosition = null;
    private Button nextStep;
    private Handler myHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report1);
        // Created in onCreate, so it posts to the main thread's looper; used to enable the button
        // from location callbacks.
        myHandler = new Handler();

        nextStep = findViewById(R.id.report1_next_step_button);
        // Enabled only by onLocationChanged after an accurate fix.
        nextStep.setEnabled(false);
        nextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ReportActivity1.this, ReportActivity2.class);
                // Degrees are scaled to millionths and truncated to int; e.g. 37.971579 becomes
                // 37971579.
                int lat = (int) (1_000_000 * currentPosition.latitude);
                int lng = (int) (1_000_000 * currentPosition.longitude);
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                startActivity(intent);
                finish();
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.report_map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // The camera starts on these fixed coordinates at country zoom and moves only when the
        // first accurate fix arrives.
        LatLng centerGreece = new LatLng(37.971579, 23.725805);
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerGreece, INITIAL_ZOOM_LEVEL));
        this.googleMap.getUiSettings().setZoomControlsEnabled(true);
        // The my-location layer takes its fixes from this activity rather than from the map's own
        // provider.
        this.googleMap.setLocationSource(this);
        // setMyLocationEnabled throws SecurityException without location permission; the layer
        // then stays off and the rest of the screen still works.
        try {
            this.googleMap.setMyLocationEnabled(true);
        } catch (SecurityException ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The map may not be ready on the first resume; onMapReady enables the layer in that
            // case.
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            }
        } catch (SecurityException ignored) {
        }
        // Requested on every resume and removed on every pause, so no fixes arrive while the
        // activity is in the background.
        requestLocationUpdates();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            }
        } catch (SecurityException ignored) {
        }
        removeLocationUpdates();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix goes to the map's location layer, even an inaccurate one; the accuracy check
        // below only decides whether the position is recorded.
        if (onLocationChangedListener != null) {
            onLocationChangedListener.onLocationChanged(location);
        }
        if (location.getAccuracy() <= Various.ACCURACY_THRESHOLD) { // only accurate locations
            // Only the first accurate fix moves the camera to city zoom; later ones update the
            // position without moving the camera, so panning by the user is not undone.
            if (currentPosition == null) {
                currentPosition = Various.locationToLatLng(location);
                if (googleMap != null) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, DEFAULT_ZOOM_LEVEL));
                }
            } else {
                currentPosition = Various.locationToLatLng(location);
            }
            // The button is enabled through the main-thread handler.
            myHandler.post(new Runnable() {
                public void run() {
                    nextStep.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        onLocationChangedListener = listener;
    }

    @Override
    public void deactivate() {
        onLocationChangedListener = null;
    }

    /**
     * Each enabled provider is requested with a minimum of 5,000 ms and 10 between updates, each
     * in its own try so a SecurityException on GPS does not skip the network request; if neither
     * is enabled, no fixes arrive and the next step stays disabled.
     */
    private void requestLocationUpdates() {
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            try {
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000L, 10, this);
            } catch (SecurityException ignored) {
            }
            try {
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5_000L, 10, this);
            } catch (SecurityException ignored) {
            }
        }
    }

    private void removeLocationUpdates() {
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            // One call removes both provider registrations, because both use this activity as the
            // listener.
            lm.removeUpdates(this);
        }
    }
}
