/*
 * Shows one point, given by intent extras, on a map with a price marker, a banner ad, and a bottom
 * panel with brand icon, description, price and distance from the user. Like the reporting map
 * screen, it is its own LocationSource: fixes from the GPS and network providers, requested in
 * onResume and removed in onPause, go to the map's location layer, and accurate ones recompute the
 * distance. onCreate fills the panel with an empty distance before any fix, and map setup waits
 * for onMapReady.
 */
package gr.ixnonia.fuelprices.android;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The {@link SinglePoiMapActivity SinglePoiMapActivity} class is used in the application when a
 * user needs to display a single location's position.
 *
 * <p>It also shows an {@link AdView AdView} banner and the distance from the user's current location.
 */
public class SinglePoiMapActivity extends AppCompatActivity implements OnMapReadyCallback,
        OnMapsSdkInitializedCallback, LocationListener, LocationSource {

    /**
     * Zoom used when the camera is first centered on the point.
     */
    private static final float INITIAL_ZOOM_LEVEL = 16;
    private GoogleMap googleMap;
    private LatLng latLng;
    private String description, price;
    private int brandId;
    /**
     * Localized unit labels, read once in onCreate and passed to formatDistance on each update.
     */
    private String km, m;
    /**
     * Set by the map in activate and cleared in deactivate; null while the location layer is not
     * listening.
     */
    private LocationSource.OnLocationChangedListener mListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requests the latest renderer before the layout creates the map fragment; the renderer
        // actually used is reported to onMapsSdkInitialized.
        MapsInitializer.initialize(getApplicationContext(),
                MapsInitializer.Renderer.LATEST, this);
        setContentView(R.layout.single_poi_map);
        setSupportActionBar(findViewById(R.id.single_poi_map_toolbar));

        AdView adView = findViewById(R.id.ad_view);
        // The ads SDK is initialized, then a default request loads the banner.
        MobileAds.initialize(this);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.single_poi_map);
        mapFragment.getMapAsync(this);

        // The "latLng" extra is required, because onMapReady and updateBottomLayout both use it.
        latLng = getIntent().getExtras().getParcelable("latLng");
        description = getIntent().getStringExtra("description");
        price = getIntent().getStringExtra("price");
        // A missing brand id reads as 0.
        brandId = getIntent().getIntExtra("brandId", 0);
        km = getResources().getString(R.string.km);
        m = getResources().getString(R.string.m);

        // With no fix yet, the distance is empty and the other panel fields are filled.
        updateBottomLayout(null);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, INITIAL_ZOOM_LEVEL));
        // The marker icon is drawn from the price text in black at the size returned by
        // getTextSize.
        MarkerOptions marker = new MarkerOptions().position(latLng)
                .icon(Various.createBitmapDescriptor(price, Color.BLACK,
                        Various.getTextSize(getResources())));
        this.googleMap.addMarker(marker);

        this.googleMap.getUiSettings().setZoomControlsEnabled(true);
        this.googleMap.setLocationSource(this);
        // SecurityException is thrown without location permission; the map then works without the
        // location layer.
        try {
            this.googleMap.setMyLocationEnabled(true);
            this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        } catch (SecurityException ignored) {
        }
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        // Only logs which renderer was granted; nothing else depends on it.
        switch (renderer) {
            case LATEST:
                Log.d(Various.APP_LOG_NAME, "The latest version of the renderer is used.");
                break;
            case LEGACY:
                Log.d(Various.APP_LOG_NAME, "The legacy version of the renderer is used.");
                break;
        }
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void deactivate() {
        mListener = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Every fix is forwarded to the location layer, whatever its accuracy.
        if (mListener != null) {
            mListener.onLocationChanged(location);
        }
        // Only fixes within the threshold recompute the distance; others just move the location
        // dot.
        if (location.getAccuracy() <= Various.ACCURACY_THRESHOLD) { // only accurate locations
            updateBottomLayout(location);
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
    protected void onResume() {
        super.onResume();
        try {
            // googleMap is still null if the map is not ready yet; onMapReady enables the layer
            // then.
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(true);
                googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            }
        } catch (SecurityException ignored) {
        }
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            // Both providers share one try here, so a SecurityException on the GPS request skips
            // the network request.
            try {
                if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000L, 10, this);
                }
                if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5_000L, 10, this);
                }
            } catch (SecurityException ignored) {
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            }
        } catch (SecurityException ignored) {
        }
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            try {
                // One call removes both registrations, because both use this activity as the
                // listener.
                lm.removeUpdates(this);
            } catch (SecurityException ignored) {
            }
        }
    }

    private void updateBottomLayout(Location location) {
        // Stays empty when no fix is given; otherwise the distance between the point and the fix
        // is formatted with the unit labels.
        String distance = "";
        if (location != null) {
            distance = Various.formatDistance(Various.gps2m(latLng, Various.locationToLatLng(location)), km, m);
        }
        ((ImageView) findViewById(R.id.single_poi_map_brand_icon)).setImageResource(Various.getBrandIconResource(brandId));
        ((TextView) findViewById(R.id.single_poi_map_description)).setText(description);
        ((TextView) findViewById(R.id.single_poi_map_distance)).setText(distance);
        ((TextView) findViewById(R.id.single_poi_map_price)).setText(price);
    }


}
