/*
 * Shows a map of service stations whose markers carry the price of the selected product, coloured
 * against the other visible prices, and tracks the device location. onCreate reads the preferences
 * and asks for the map. onStart either takes back a still-running DataLoader and its lists after a
 * configuration change, or starts a new load when the fuel type has changed. The loader fills the
 * static brands, products and srvPois lists and then calls onTaskCompleted, which sorts srvPois
 * and redraws. refreshMap redraws after camera moves, resumes, preference changes and completed
 * loads, so srvPois must stay sorted for the chosen product.
 */
package gr.ixnonia.fuelprices.android;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The activity is its own LocationSource, so the map's my-location layer gets the same
 * LocationManager fixes that set currentPosition.
 */
public class MainActivity extends AppCompatActivity
		   implements OnMapReadyCallback, OnMapsSdkInitializedCallback, LocationListener, LocationSource,
				      SharedPreferences.OnSharedPreferenceChangeListener {

   /**
    * Used for the first camera position, which is shown until the first accurate fix arrives.
    */
   private static final float INITIAL_ZOOM_LEVEL = 6.5f;
   /**
    * Applied once, when the first fix within the accuracy threshold moves the camera.
    */
   private static final float DEFAULT_ZOOM_LEVEL = 12;

   /**
    * Static, and filled in onCreate from the settings of a throwaway WebView.
    */
   static String userAgentString;

   /**
    * Static, so the list outlives a recreated activity; it is also handed to DataLoader and
    * carried in Data.
    */
   static List<Brand> brands = new ArrayList<>();

   static ArrayList<Product> products = new ArrayList<>();

   /**
    * Kept sorted by doSortSrvPois for productTypeId; refreshMap depends on that order to pick
    * which markers to draw.
    */
   static ArrayList<SrvPoi> srvPois = new ArrayList<>();

   private GoogleMap googleMap;

   /**
    * Given by the map in activate and cleared in deactivate; onLocationChanged forwards fixes only
    * while it is non-null.
    */
   private LocationSource.OnLocationChangedListener locationListener;

   /**
    * Pixel inset taken from each visible edge before markers are chosen; for example, a density of
    * 2.0 gives 40 px.
    */
   private int borderMargin;

   /**
    * Chooses which data DataLoader fetches; a change starts a new load in onStart.
    */
   private int fuelTypeId;

   /**
    * Chooses which price of each station is sorted, drawn and counted; 0 makes displayStatistics
    * label the figures with the fuel-type name.
    */
   private int productTypeId;

   /**
    * Upper bound on the markers drawn in one refreshMap pass.
    */
   private int numberOfGasStationsToDisplay;

   /**
    * Makes the credit toast appear once; it is carried through configuration changes in Data.
    */
   private boolean creditToFuelPricesDisplayed = false;

   /**
    * -1 differs from the parsed preference, so the first onStart starts a load, unless the
    * preference value is itself -1.
    */
   private int displayedFuelTypeId = -1;

   /**
    * -1 makes the first onStart sort srvPois for the chosen product.
    */
   private int displayedProductTypeId = -1;

   /**
    * Stays null until a fix within the accuracy threshold arrives; the list-prices menu item does
    * nothing until then.
    */
   private LatLng currentPosition = null;

   /**
    * Non-null only while a load is running; onTaskCompleted sets it back to null.
    */
   private DataLoader dataLoader = null;

   private ProgressDialog progressDialog = null;

   /**
    * Lets onTaskCompleted dismiss the dialog only when this instance showed one.
    */
   private boolean progressDialogShown = false;


   @Override
   public void onStart() {

      super.onStart();

      Data data;

      // A non-null result means the activity was recreated after a configuration change and the
      // previous instance's state is handed over.
      if ((data = (Data) this.getLastCustomNonConfigurationInstance()) != null) {

         Log.i(Various.APP_LOG_NAME, "Reclaiming previous background task.");

         creditToFuelPricesDisplayed = data.creditToFuelPricesDisplayed;
         displayedFuelTypeId = data.displayedFuelTypeId;
         displayedProductTypeId = data.displayedProductTypeId;
         fuelTypeId = data.fuelTypeId;
         productTypeId = data.productTypeId;
         numberOfGasStationsToDisplay = data.numberOfGasStationsToDisplay;
         currentPosition = data.currentPosition;
         brands = data.brands;
         // The casts are needed because the retained lists may be declared as List while the
         // fields here are ArrayList.
         products = (ArrayList<Product>) data.products;
         srvPois = (ArrayList<SrvPoi>) data.srvPois;
         dataLoader = data.dataLoader;

         // A load that was still running must report to this new instance, and it needs a new
         // dialog because the old one belonged to the destroyed activity.
         if (dataLoader != null) {

            dataLoader.setActivity(this);

            showProgressDialog();
         }
      }
      else if (fuelTypeId != displayedFuelTypeId) {

         // Reached only when nothing was retained, so a plain stop and start with the same fuel
         // type keeps the lists already loaded.
         Log.i(Various.APP_LOG_NAME, "Creating new background task.");
         (dataLoader = new DataLoader(this,fuelTypeId,brands,products,srvPois)).execute();

         // Marked as shown at once, so a later onStart does not start a second load while this one
         // is still running.
         displayedFuelTypeId = fuelTypeId;
      }

      // The sort order depends on productTypeId, so a product change must re-sort before drawing.
      if (displayedProductTypeId != productTypeId) {

         doSortSrvPois();

         displayedProductTypeId = productTypeId;
      }

      refreshMap();
   }


   @Override
   public Object onRetainCustomNonConfigurationInstance() {

      // Bundles the fields that onStart reads back; the lists and the loader are passed by
      // reference, not copied.
      Data data = new Data();

      data.creditToFuelPricesDisplayed = creditToFuelPricesDisplayed;
      data.displayedFuelTypeId = displayedFuelTypeId;
      data.displayedProductTypeId = displayedProductTypeId;
      data.fuelTypeId = fuelTypeId;
      data.productTypeId = productTypeId;
      data.numberOfGasStationsToDisplay = numberOfGasStationsToDisplay;
      data.currentPosition = currentPosition;
      data.brands = brands;
      data.products = products;
      data.srvPois = srvPois;
      data.dataLoader = dataLoader;

      return data;
   }


   @Override
   protected void onCreate(Bundle savedInstanceState) {

      SharedPreferences preferences;

      super.onCreate(savedInstanceState);

      // Asks for the latest renderer; the renderer actually chosen is reported to
      // onMapsSdkInitialized.
      MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);

      setContentView(R.layout.main);

      setSupportActionBar(findViewById(R.id.my_toolbar));

      // Request location permissions.

      ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION}, 1);

      ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

      // By this point the permission request has been made without waiting for an answer, and
      // getMapAsync will call onMapReady later; map location calls below catch SecurityException
      // for the denied case.
      userAgentString = new WebView(this).getSettings().getUserAgentString();

      preferences = PreferenceManager.getDefaultSharedPreferences(this);

      // Paired with the unregister in onDestroy, so settings edits reach readPreferences while the
      // activity exists.
      preferences.registerOnSharedPreferenceChangeListener(this);

      borderMargin = (int)(Various.getDensity(getResources()) * 20.0);

      // The map is not ready yet, so this sets only the ids and the marker limit.
      readPreferences(preferences);
   }


   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

      MenuInflater mi = getMenuInflater();
      mi.inflate(R.menu.menu_main,menu);
      return true;
   }


   @Override
   public boolean onOptionsItemSelected(MenuItem mi) {

      switch (mi.getItemId()) {

         case R.id.main_menu_statistics: {

            displayStatistics();
            return true;
         }

         case R.id.main_menu_report: {

            Intent intent;

            // The upload screen opens only when the device is online and stored reports exist;
            // otherwise the report form opens.
            if (reportsToUpload()) {

               intent = new Intent(this,UploadReportsActivity.class);
            }
            else {
               intent = new Intent(this,ReportActivity.class);
            }
            startActivity(intent);
            return true;
         }

         case R.id.main_menu_list_prices: {

            // Display list of current prices around the current position.

            if (currentPosition == null) {
               // Returning false leaves the selection unhandled when no accurate position is known
               // yet.
               return false;
            }

            Intent intent = new Intent(this,ListPricesAroundActivity.class);
            intent.putExtra("latitude",currentPosition.latitude);
            intent.putExtra("longitude",currentPosition.longitude);
            intent.putExtra("fuelTypeId",fuelTypeId);
            intent.putExtra("productTypeId",productTypeId);
            startActivity(intent);
            return true;
         }

         case R.id.main_menu_settings: {

            Intent intent = new Intent(this, PreferencesActivity.class);
            // The settings screen receives the loaded products as a parcelable list.
            intent.putParcelableArrayListExtra("products",products);
            startActivity(intent);
            return true;
         }

         case R.id.main_menu_help: {

            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
            return true;
         }

         default:
            break;
      }

      return super.onOptionsItemSelected(mi);
   }


   @Override
   public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
      // The renderer is only logged; it changes nothing else.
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
   public void onMapReady(GoogleMap map) {

      googleMap = map;

      // Fixed start centre, used until the first accurate fix moves the camera.
      final LatLng initialPosition = new LatLng(37.971579,23.725805); // Greece

      googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(initialPosition,INITIAL_ZOOM_LEVEL));

      // Each camera change redraws the markers for the new visible region.
      googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

         @Override
         public void onCameraChange(CameraPosition cameraPosition) {
            refreshMap();
         }
      });

      googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

         @Override
         public boolean onMarkerClick(Marker marker) {

            // Markers carry no link back to their station, so the station is found again by an
            // exact position match.
            SrvPoi srvPoi = findSrvPoi(marker.getPosition());

            if (srvPoi == null) {
               // Returning false lets the map apply its default marker-click behaviour.
               return false;
            }

            LayoutInflater inflater = getLayoutInflater();

            String telText;

            // An empty phone number adds no phone line to the toast text.
            if (srvPoi.tel.length() == 0) {
               telText = "";
            } else {
               telText = String.format("\n%s %s ",getResources().getString(R.string.tel),srvPoi.tel);
            }

            Price priceObj = srvPoi.getPriceOfProduct(productTypeId);
            final View toastLayout;

               // A current price gets the full layout with price, product and timestamp; a price
               // that is not current gets the reduced layout with only the address.
               if (priceObj.isCurrent) {

                  String productName,priceText,tstampText,text;

                  // The product's display name is looked up in the loaded products by the price's
                  // productId.
                  productName = Product.getProduct(products,priceObj.productId).name;

                  int p = productName.indexOf(" - ");

                  // Keeps only the text after the first " - "; for example "A - B" becomes "B".
                  if (p >= 0) {
                     productName = productName.substring(p+3);
                  }

                  // The formatted price is followed by the euro sign.
                  priceText = String.format("%s\u20ac",srvPoi.priceFormatted(priceObj.price));

                  tstampText = String.format("%s: %s",getResources().getString(R.string.last_update),srvPoi.tstampFormatted(priceObj));

                  text = String.format("%s%s",srvPoi.address,telText);

                  toastLayout = inflater.inflate(R.layout.toast_layout, findViewById(R.id.toast_layout_root));

                  ((ImageView) toastLayout.findViewById(R.id.toast_brand_icon)).setImageResource(Various.getBrandIconResource(srvPoi.brandId));

                  ((TextView) toastLayout.findViewById(R.id.toast_price)).setText(priceText);

                  ((TextView) toastLayout.findViewById(R.id.toast_product)).setText(productName);

                  ((TextView) toastLayout.findViewById(R.id.toast_info)).setText(text);

                  ((TextView) toastLayout.findViewById(R.id.toast_tstamp)).setText(tstampText);
               } else {

                  String text = String.format("%s%s",srvPoi.address,telText);

                  toastLayout = inflater.inflate(R.layout.toast_layout_noprice, findViewById(R.id.toast_layout_root_noprice));

                  ((ImageView) toastLayout.findViewById(R.id.toast_brand_icon_noprice)).setImageResource(Various.getBrandIconResource(srvPoi.brandId));

                  ((TextView) toastLayout.findViewById(R.id.toast_info_noprice)).setText(text);
               }

            final Toast toast = new Toast(getApplicationContext());
            // Places the toast 72 dp above the bottom edge, converted to pixels by the screen
            // density.
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int)(Various.getDensity(getResources()) * 72.0));
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(toastLayout);
            toast.show();

            // Returning true consumes the click, so the map's default marker handling does not
            // run.
            return true;
         }
      });

      googleMap.getUiSettings().setZoomControlsEnabled(true);

      // From now on the my-location layer takes its fixes from activate and onLocationChanged
      // here.
      googleMap.setLocationSource(this);

      // Without location permission this throws; the exception is ignored, and the map works
      // without the my-location layer.
      try {
         googleMap.setMyLocationEnabled(true);
         googleMap.getUiSettings().setMyLocationButtonEnabled(true);
      }
      catch (SecurityException se) { }

      // Reads the preferences again now that the map exists, so the map type is applied and the
      // markers are drawn.
      readPreferences(PreferenceManager.getDefaultSharedPreferences(this));
   }


   private SrvPoi findSrvPoi(LatLng latLng) {

      // Linear scan; the first station at that exact position wins.
      for (SrvPoi srvPoi : srvPois) {

         if (srvPoi.latLng.equals(latLng)) {
            return srvPoi;
         }
      }
      return null;
   }


   private void refreshMap() {

      // Markers with prices are displayed here.

      if (googleMap == null) {
         // Camera and preference callbacks can arrive before onMapReady has set the map.
         return;
      }

      final LatLngBounds srcLatLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
      final LatLng northeast,southwest;

      {
         Point pt;
         Projection proj = googleMap.getProjection();

         // Screen y grows downward, so the north-east corner moves left and down by the margin;
         // for example, with a margin of 40, (1080, 0) becomes (1040, 40).
         pt = proj.toScreenLocation(srcLatLngBounds.northeast);
         pt.x -= borderMargin;
         pt.y += borderMargin;
         northeast = proj.fromScreenLocation(pt);

         // The south-west corner moves right and up by the same margin, giving a rectangle inset
         // on every side.
         pt = proj.toScreenLocation(srcLatLngBounds.southwest);
         pt.x += borderMargin;
         pt.y -= borderMargin;
         southwest = proj.fromScreenLocation(pt);
      }

      // Find the service points that are included in this rectangle.

      googleMap.clear();

      // The map was cleared just above, so every call rebuilds all markers from scratch.
      List<SrvPoi> markList = new ArrayList<>();

      // Because srvPois is sorted current-first and then cheapest-first, the first stations found
      // inside the rectangle are the cheapest current ones in view.
      for (SrvPoi srvPoi : srvPois) {

         Price price = srvPoi.getPriceOfProduct(productTypeId);

         // Stations with no price for this product are never drawn.
         if (price == null || ! srvPoi.isContained(northeast,southwest)) {
            continue;
         }

         markList.add(srvPoi);

         if (markList.size() >= numberOfGasStationsToDisplay) {
            break;
         }
      }

      final int markListSize = markList.size();

      // With nothing in view the map stays cleared.
      if (markListSize == 0) {
         System.out.printf("nothing to display\n");
         return;
      }

      // Quartile boundaries are taken by position in the sorted list; for example, with 10 markers
      // they are the prices at index 2 and index 7.
      BigDecimal q1 = markList.get(markListSize / 4).getPriceOfProduct(productTypeId).price;
      BigDecimal q3 = markList.get((markListSize * 3) / 4).getPriceOfProduct(productTypeId).price;

      for (SrvPoi srvPoi : markList) {

         int color;
         String priceText;
         Price price = srvPoi.getPriceOfProduct(productTypeId);

         // Prices up to q1 are drawn dark green, prices up to q3 blue, and the rest red.
         if (price.price.compareTo(q1) <= 0) {
            color = 0xff005500;
         } else if (price.price.compareTo(q3) <= 0) {
            color = 0xff0000ff;
         } else {
            color = 0xffff0000;
         }

         // A price that is not current is drawn black with "?" in place of the value, whatever its
         // quartile.
         if (srvPoi.getPriceOfProduct(productTypeId).isCurrent) {
            priceText = srvPoi.priceFormatted(price.price);
         } else {
            color = 0xff000000;
            priceText = "?";
         }

         MarkerOptions marker = new MarkerOptions()
            .position(srvPoi.latLng)
            .icon(Various.createBitmapDescriptor(priceText, color, Various.getTextSize(getResources())));

         googleMap.addMarker(marker);
      }
   }


   private boolean reportsToUpload() {
      // The online check comes first, so no database query is made while offline.
      return Various.isOnline(this) && new DataSQLHelper(this).selectReports().size() > 0;
   }
   

   /**
    * Counts two sets: the stations in the exact visible region (m1, n1, sum1) and all loaded
    * stations (m, n, sum2). m counts stations with any price for the product; n counts those whose
    * price is current and adds up only those prices.
    */
   private void displayStatistics() {

      // Display all statistics related to this selected product type.
      
      int n1,n,m1,m;

      DecimalFormat dfAverage = new DecimalFormat("#0.000");
      DecimalFormat dfStationCount = new DecimalFormat("#,##0");
      DecimalFormat dfPriceCount = new DecimalFormat("#,##0");

      BigDecimal sum1 = BigDecimal.ZERO;
      BigDecimal sum2 = BigDecimal.ZERO;
      BigDecimal avg1,avg2;

      // Unlike refreshMap, this uses the visible bounds without the border inset.
      LatLngBounds latLngBounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

      LatLng northeast = latLngBounds.northeast;
      LatLng southwest = latLngBounds.southwest;

      n1 = n = 0;
      m1 = m = 0;

      for (SrvPoi srvPoi : srvPois) {

         boolean isCurrent;
         Price price = srvPoi.getPriceOfProduct(this.productTypeId);

         isCurrent = price != null && price.isCurrent;

         if (price != null) {

            if (srvPoi.isContained(northeast,southwest)) {
               if (isCurrent) {
                  n1++;
                  sum1 = sum1.add(price.price);
               }
               m1++;
            }

            if (isCurrent) {
               n++;
               sum2 = sum2.add(price.price);
            }

            m++;
         }
      }

      // Averages are rounded half-up to three decimals, and a count of zero gives zero in place of
      // a division by zero; for example, 4.950 over 3 stations gives 1.650.
      avg1 = (n1 == 0) ? BigDecimal.ZERO : sum1.divide(new BigDecimal(Integer.toString(n1)),3,BigDecimal.ROUND_HALF_UP);
      avg2 = (n == 0) ? BigDecimal.ZERO : sum2.divide(new BigDecimal(Integer.toString(n)),3,BigDecimal.ROUND_HALF_UP);

      StringBuilder sb = new StringBuilder();

      String productNameShort = "";

      // For product type 0 the label comes from the fuel-type resource arrays, matched by parsing
      // each id string.
      if (productTypeId == 0) {

         String[] ids = getResources().getStringArray(R.array.fuelTypeValues);
         String[] names = getResources().getStringArray(R.array.fuelTypeNames);

         for (int i=0; i<ids.length; i++) {
            int id = Integer.parseInt(ids[i]);
            if (id == fuelTypeId) {
               productNameShort = names[i];
               break;
            }
         }
      } else {

         // For any other product type the label is the name of the loaded product with that id; it
         // stays empty if none matches.
         for (Product product : products) {

            if (product.id == productTypeId) {
               productNameShort = product.name;
               break;
            }
         }
      }

      sb.append(productNameShort).append("\n\n");
      sb.append(String.format(getResources().getString(R.string.statistics_1_fmt),dfStationCount.format(m1),dfPriceCount.format(n1),dfAverage.format(avg1)));
      sb.append(String.format(getResources().getString(R.string.statistics_2_fmt),dfStationCount.format(m),dfPriceCount.format(n),dfAverage.format(avg2)));

      new AlertDialog.Builder(this)
         .setMessage(sb.toString())
         .setCancelable(true)
         .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
               dialog.cancel();
            }
         }).show();
   }


   @Override
   public void onResume() {

      super.onResume();

      // Turns the my-location layer back on after onPause turned it off; a missing permission is
      // ignored.
      try {
         if (googleMap != null) {
            googleMap.setMyLocationEnabled(true);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
         }
      }
      catch (SecurityException se) { }

      // Location updates are registered only while the activity is resumed.
      requestLocationUpdates();

      refreshMap();
   }


   @Override
   public void onPause() {

      super.onPause();

      try {
         if (googleMap != null) {
            googleMap.setMyLocationEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
         }
      }
      catch (SecurityException se) { }

      // Removes the registrations made in onResume so that no fixes arrive while paused.
      removeLocationUpdates();
   }


   @Override
   protected void onDestroy() {

      PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

      super.onDestroy();
   }


   @Override
   public void onLocationChanged(Location location) {

      // Every fix goes to the map's location layer, whatever its accuracy.
      if (locationListener != null) {
         locationListener.onLocationChanged(location);
      }

      // Only fixes within the accuracy threshold update currentPosition.
      if (location.getAccuracy() <= Various.ACCURACY_THRESHOLD) {

         // Only the first accurate fix moves the camera, to zoom 12; later fixes update the
         // position without fighting the user's panning.
         if (currentPosition == null) {
            currentPosition = Various.locationToLatLng(location);
            if (googleMap != null) {
               googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, DEFAULT_ZOOM_LEVEL));
            }
         } else {
            currentPosition = Various.locationToLatLng(location);
         }
      }
   }


   @Override
   public void onProviderDisabled(String provider) { }

   
   @Override
   public void onProviderEnabled(String provider) { }


   @Override
   public void onStatusChanged(String provider, int status, Bundle extras) { }


   private void requestLocationUpdates() {

      LocationManager locationManager;

      if ((locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE)) != null) {

         try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
               // At most one update every 5000 ms and per 10 m of movement. Each provider is tried
               // separately, so a permission failure on one does not stop the other.
               locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, this);
            }
         } catch (SecurityException se) {
         }

         try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
               locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 10, this);
            }
         } catch (SecurityException se) {
         }
      }
   }


   private void removeLocationUpdates() {

      LocationManager locationManager;

      if ((locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE)) != null) {
         // Removes every registration of this listener, for both providers.
         locationManager.removeUpdates(this);
      }
   }


   @Override
   public void activate(OnLocationChangedListener locationListener) {
      this.locationListener = locationListener;
   }


   @Override
   public void deactivate() {
      this.locationListener = null;
   }


   @Override
   public void onSharedPreferenceChanged(SharedPreferences prefs,String key) {
      // Any changed key makes all preferences be read again.
      readPreferences(prefs);
   }


   void showProgressDialog() {
      // The message comes from the loading string, and the dialog has an empty title.
      progressDialog = ProgressDialog.show(this,"",getResources().getString(R.string.loading));
      progressDialogShown = true;
   }


   void hideProgressDialog() {
      // Expects progressDialog to be set; onTaskCompleted calls this only when progressDialogShown
      // is true.
      progressDialog.dismiss();
      progressDialogShown = false;
   }


   void onTaskCompleted() {

      int loadStatus;

      Log.d(Various.APP_LOG_NAME,"onTaskCompleted");

      if (progressDialogShown) {
         hideProgressDialog();
      }

      // dataLoader must still be non-null here, since its status decides the messages.
      loadStatus = dataLoader.getLoadStatus();

      // 1: loading failed, 2: not online, data taken from memory.
      if (loadStatus == DataLoader.LOAD_STATUS_FAILED) {

         Toast.makeText(this, getResources().getString(R.string.loading_error), Toast.LENGTH_LONG).show();
      }
      else
      {
         // Both a fresh load and the offline fallback replace the station data, so the list is
         // re-sorted before drawing.
         doSortSrvPois();

         if (loadStatus == DataLoader.LOAD_STATUS_NOT_ONLINE) {
            Toast.makeText(this, getResources().getString(R.string.loading_not_online), Toast.LENGTH_LONG).show();
         }

         if (! creditToFuelPricesDisplayed) {

            // The toast shows how many loaded stations have a current price.
            Toast.makeText(this, String.format(getResources().getString(R.string.info_credit_to_fuelprices_fmt), SrvPoi.countCurrent(srvPois)), Toast.LENGTH_LONG).show();
            creditToFuelPricesDisplayed = true;
         }
      }

      // Cleared so that a retained Data does not hand a finished loader to a later instance.
      dataLoader = null;

      refreshMap();
   }


   private void doSortSrvPois() {

      Collections.sort(srvPois, new Comparator<SrvPoi>() {
         @Override
         public int compare(final SrvPoi object1, final SrvPoi object2) {

            // Order of price objects is as follows:
            //   1. Current ones first.
            //   2. Cheaper ones before more expensive.

            int rc;

            Price o1Price = object1.getPriceOfProduct(productTypeId);
            Price o2Price = object2.getPriceOfProduct(productTypeId);

            // Stations with no price for the product sort before all priced ones.
            if (o1Price == null && o2Price == null) {
               return 0;
            }

            if (o1Price == null) {
               return -1;
            }

            if (o2Price == null) {
               return +1;
            }

            // Gives -1 when only the first price is current and +1 when only the second is, so
            // current prices come first.
            if ((rc = (o1Price.isCurrent ? 0 : 1) - (o2Price.isCurrent ? 0 : 1)) != 0) {
               return rc;
            }

            // BigDecimal.compareTo ignores scale, so 1.50 and 1.500 compare as equal.
            return o1Price.price.compareTo(o2Price.price);
         }
      });
   }


   private void readPreferences(SharedPreferences prefs) {

      // Defaults are "1", "0" and "20"; a non-numeric stored value would make parseInt throw.
      fuelTypeId = Integer.parseInt(prefs.getString(Various.PREFERENCE_FUEL_TYPE,"1"));
      productTypeId = Integer.parseInt(prefs.getString(Various.PREFERENCE_PRODUCT_TYPE,"0"));
      numberOfGasStationsToDisplay = Integer.parseInt(prefs.getString(Various.PREFERENCE_NUMBER_OF_GAS_STATIONS_TO_DISPLAY,"20"));

      // Map settings can only be applied once the map is ready; onMapReady reads the preferences
      // again to apply them and draw the markers.
      if (googleMap != null) {

         // The boolean preference switches between satellite and normal map tiles.
         if (prefs.getBoolean(Various.PREFERENCE_DISPLAY_MAP_TYPE,false)) {
            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
         } else {
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
         }

         refreshMap();
      }
   }
}
