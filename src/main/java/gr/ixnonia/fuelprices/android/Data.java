/*
 * Holds the brand, product and station lists, the loader, the selected and displayed type ids, and
 * the map view settings, with no logic of its own.
 */
package gr.ixnonia.fuelprices.android;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Data {
	List<Brand> brands;
	List<Product> products;
	List<SrvPoi> srvPois;
	
	DataLoader dataLoader;
	
	int fuelTypeId;
	int productTypeId;
	int displayedFuelTypeId;
	int displayedProductTypeId;
	
	LatLng currentPosition;
	LatLng mapCenter;
	int zoomLevel;
	int numberOfGasStationsToDisplay;
	boolean creditToFuelPricesDisplayed;
	boolean creditToGasPriceDisplayed;
}
