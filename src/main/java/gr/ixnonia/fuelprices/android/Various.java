/*
 * Static helpers shared by the app: preference keys, text sizing, distance maths and formatting, a
 * network check, decoding of the server's gzipped data into brand, product and station lists, and
 * drawing of text markers for the map.
 */
package gr.ixnonia.fuelprices.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.util.Log;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;
import java.util.zip.GZIPInputStream;

class Various {
	static final String APP_LOG_NAME = "FuelPrices";
	static final String PREFERENCE_NUMBER_OF_GAS_STATIONS_TO_DISPLAY = "NumberOfGasStationsToDisplay";
	static final String PREFERENCE_DISPLAY_MAP_TYPE = "DisplayMapType";
	static final String PREFERENCE_FUEL_TYPE = "FuelType";
	static final String PREFERENCE_PRODUCT_TYPE = "ProductType";
	final static float TEXT_SIZE= 14; // in DPs
	final static float ACCURACY_THRESHOLD= 80;
	private static final DecimalFormat dfDistanceKLM = new DecimalFormat("#0.0");
	private static final DecimalFormat dfDistance = new DecimalFormat("#,##0");
	
	static float getDensity(Resources res) {
		return res.getDisplayMetrics().density;
	}
	
	/**
	 * Turns the dp size into pixels, e.g. density 2 gives 28 pixels.
	 */
	static float getTextSize(Resources res) {
		return getDensity(res) * TEXT_SIZE;
	}

	/**
	 * Spherical law of cosines on a sphere of radius 6,366,000 m. Because t1 + t2 equals
	 * cos(a1)cos(b1)cos(a2−b2), the sum is the cosine of the central angle. One degree along a
	 * meridian gives about 111,108 m.
	 */
	static double gps2m(double lat_a, double lng_a, double lat_b,
			double lng_b) {
		double pk = (180.f / Math.PI);

		double a1 = lat_a / pk;
		double a2 = lng_a / pk;
		double b1 = lat_b / pk;
		double b2 = lng_b / pk;

		double t1 = Math.cos(a1) * Math.cos(a2) 
	             * Math.cos(b1) * Math.cos(b2);
		final double t2 = Math.cos(a1) * Math.sin(a2) 
	             * Math.cos(b1) * Math.sin(b2);
		final double t3 = Math.sin(a1) * Math.sin(b1);
		// Rounding can push the sum just above 1 for identical or very close points, and acos
		// would then return NaN. Clamping gives 0 m instead.
		final double tt = Math.acos(Math.min(1, t1 + t2 + t3));
	    
		return 6366000 * tt;
	}
	
	static double gps2m(LatLng a, LatLng b) {
		return gps2m(a.latitude, a.longitude, b.latitude, b.longitude);
	}

	/**
	 * From 1000 m up, shows kilometres with one decimal, e.g. 1534 becomes "1.5" and the kilometre
	 * word. Below that it shows whole metres with grouping, e.g. 850 becomes "850". Separators
	 * follow the default locale.
	 */
	static String formatDistance(double distance, String kilometersString, String meterString) {
		if (distance >= 1000)
			return String.format("%s %s", dfDistanceKLM.format(distance / 1000), kilometersString);
		else
			return String.format("%s %s", dfDistance.format(distance), meterString);
	}
	
	static LatLng locationToLatLng(Location l) {
		return new LatLng(l.getLatitude(), l.getLongitude());
	}

	/**
	 * Decodes in a fixed order: server timestamp and language into lad, then three blocks (brands,
	 * products, stations), each a short count followed by that many records. Results are appended
	 * to the given lists, which are not cleared first.
	 */
	static void createObjects(byte[] encoded, LastAccessDB lad, 
			List<Brand> brandsList,	List<Product> productsList, List<SrvPoi> srvPoisList) 
					throws IOException {
		long time= System.currentTimeMillis();
		byte[] decodedBytes= unzip(encoded);
		DataInputStream in= new DataInputStream(new ByteArrayInputStream(decodedBytes));
		lad.serverTstamp= in.readLong();
		lad.serverLang= in.readUTF();
		short n= in.readShort();
		for (int i= 0; i < n; i++)
			brandsList.add(new Brand(in));
		n= in.readShort();
		for (int i= 0; i < n; i++)
			productsList.add(new Product(in));
		n= in.readShort();
		for (int i= 0; i < n; i++)
			srvPoisList.add(new SrvPoi(in));
		Log.d(APP_LOG_NAME, String.format("createObjects is %d msecs", (System.currentTimeMillis() - time)));
	}

	/**
	 * Any failure during decompression is raised as an IOException.
	 */
	static byte[] unzip(byte[] encoded) throws IOException {
		// Decompresses the whole payload in memory. read returns -1 at the end of the stream,
		// which ends the 8192-byte copy loop.
		byte[] decodedBytes;
		try {
			GZIPInputStream gis= new GZIPInputStream(new ByteArrayInputStream(encoded));
			byte[] data = new byte[8192];
			ByteArrayOutputStream baos= new ByteArrayOutputStream();
			int i;
			while ((i = gis.read(data)) >= 0)
				baos.write(data, 0, i);
			gis.close();
			decodedBytes= baos.toByteArray();
		} catch (Exception e) {
			throw new IOException(e);
		}
		return decodedBytes;
	}
	
	static boolean isOnline(Context context) {
		ConnectivityManager cm=  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The null check comes first so the later calls on the network info are never made when
		// there is no active network.
		return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() &&
				cm.getActiveNetworkInfo().isConnected();
	}
	
	/**
	 * Draws the text inside a white box with a black frame and a small pin under it, then wraps
	 * the bitmap for a map marker. For text bounds of 40 by 10, width is 46 (already even), height
	 * 16, height_for_pin 22, and the bitmap is 47 by 22.
	 */
	static BitmapDescriptor createBitmapDescriptor(String text, int textColor, float textSize) {
		final int FRAME_LINE_THICKNESS= 3, FRAME_LINE_SPACE_BETWEEN_TEXT_FRAME= 3;
		float[] lines;
		Paint paint= new Paint();
		Rect bounds= new Rect();
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(textSize);
		paint.getTextBounds(text, 0, text.length(), bounds);
		final int width= bounds.width() + FRAME_LINE_THICKNESS + FRAME_LINE_SPACE_BETWEEN_TEXT_FRAME;
		// make sure that width is even, so the pin draws with top point centered
		final int width_even= width % 2 == 1 ? width + 1: width;
		final int height= bounds.height() + FRAME_LINE_THICKNESS + FRAME_LINE_SPACE_BETWEEN_TEXT_FRAME;
		// add space for pin
		final int height_for_pin= height + FRAME_LINE_THICKNESS + FRAME_LINE_SPACE_BETWEEN_TEXT_FRAME;
		// add extra space if needed, to make sure that pin top point is total center
		Bitmap bitmap = Bitmap.createBitmap(width_even + 1, height_for_pin, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, width_even, height, paint);
		paint.setColor(Color.BLACK);
		// Seven segments of four floats each, drawn in order: top edge, right edge, bottom right
		// up to the pin, pin right slope down to its tip, pin left slope back up, bottom left, and
		// left edge.
		lines= new float[28];
		lines[0]= lines[1]= lines[3]= lines[5]= lines[22]= lines[24]= lines[26]= lines[27]= 0;
		lines[2]= lines[4]= lines[6]= lines[8]= width_even;
		lines[7]= lines[9]= lines[11]= lines[13]= lines[19]= lines[21]= lines[23]= lines[25]= height;
		// The pin tip sits at half the even width, with its base spanning 2 pixels either side.
		lines[10]= lines[12]= width_even / 2 + 2;
		lines[14]= lines[16]= width_even / 2;
		lines[18]= lines[20]= width_even / 2 - 2;
		lines[15]= lines[17]= height_for_pin;
		canvas.drawLines(lines, paint);
		paint.setColor(textColor);
		// The text starts just inside the frame, with its baseline 2 pixels below the measured
		// text height.
		canvas.drawText(text, FRAME_LINE_THICKNESS, bounds.height() + 2, paint);
		return BitmapDescriptorFactory.fromBitmap(bitmap);
	}
	
	static int getBrandIconResource(int brandId) {
		// Maps known brand ids to their drawable. Any other id gets the noicon drawable.
		switch (brandId) {
		case 1: return R.drawable.ap;
		case 3: return R.drawable.bp;
		case 16: return R.drawable.argo;
		case 11: return R.drawable.eko;
		case 20: return R.drawable.elpetrol;
		case 12: return R.drawable.elin;
		case 14: return R.drawable.dracoil;
		case 15: return R.drawable.galonoil;
		case 10: return R.drawable.jetoil;
		case 13: return R.drawable.kmoil;
		case 17: return R.drawable.kaoil;
		case 2: return R.drawable.eteka;
		case 5: return R.drawable.aegean;
		case 18: return R.drawable.medoil;
		case 4: return R.drawable.revoil;
		case 19: return R.drawable.sunoil;
		case 9: return R.drawable.silkoil;
		case 8: return R.drawable.shell;
		case 7: return R.drawable.cyclon;
		case 6: return R.drawable.avin;
		default: return R.drawable.noicon;
		}
	}
}
