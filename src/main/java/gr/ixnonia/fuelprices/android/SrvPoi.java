/*
 * Holds one station read from the server's binary data (brand id, address, phone, coded
 * coordinates and its prices) and lets it pass between Android components as a Parcelable. The
 * stream constructor is called by the bulk loader in Various.createObjects. The Parcel constructor
 * rebuilds the object from what writeToParcel wrote, in the same field order. Query helpers pick a
 * price, format it and its timestamp, and test the position against a map box or measure it to a
 * target point.
 */
package gr.ixnonia.fuelprices.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SrvPoi implements Parcelable {
	final private static int MASK = 0x1c3b8f;
	
	private static final SimpleDateFormat sdf= new SimpleDateFormat("dd/MM HH:mm");
	private static final DecimalFormat dfPrice= new DecimalFormat("#0.000");
	
	int brandId;
	String address, tel;
	LatLng latLng;
	List<Price> prices;
	
	/**
	 * Fields are read in a fixed order that must match the server stream. Each coordinate arrives
	 * as an int that descramble turns into millionths of a degree, so dividing by one million
	 * gives degrees.
	 */
	SrvPoi(DataInputStream dis) throws IOException {
		brandId= dis.readShort();
		address= dis.readUTF();
		int i= dis.readInt();
		double lat= descramble(i);
		i= dis.readInt();
		double lng= descramble(i);
		latLng= new LatLng(lat / 1000000, lng / 1000000);
		tel= dis.readUTF();
		short numP= dis.readShort();
		prices= new ArrayList<Price>(numP);
		for (int j= 0; j < numP; j++)
			prices.add(new Price(dis));
	}
	
	/**
	 * Id 0 asks for the best price. A current price always beats a non-current one, and among
	 * entries equally current the lower value wins, with ties keeping the earlier entry. Any other
	 * id returns the first entry with that product id. Both paths return null for an empty list or
	 * when nothing matches.
	 */
	Price getPriceOfProduct(int productId) {
		if (productId == 0) { // lowest
			Price lowest= null;
			for (Price p : prices)
				if (lowest == null || (p.isCurrent && !lowest.isCurrent) || 
						(p.isCurrent == lowest.isCurrent && p.price.compareTo(lowest.price) < 0))
					lowest= p;
			return lowest;
		} else { // specific product
			for (Price p : prices)
				if (p.productId == productId)
					return p;
		}
		return null;
	}
	
	String priceFormatted(BigDecimal bigDecimal) {
		return dfPrice.format(bigDecimal);
	}
	
	public String tstampFormatted(Price p) {
		String s= sdf.format(p.tstamp);
		// A stamp ending in " 00:00" loses those six characters, so a midnight time shows as day
		// and month only.
		return s.endsWith(" 00:00") ? s.substring(0, s.length() - 6): s;
	}
	
	/**
	 * Inclusive box test: the point must lie between the south-west and north-east corners on both
	 * axes.
	 */
	boolean isContained(LatLng ne, LatLng sw) {
		return latLng.latitude >= sw.latitude && latLng.latitude <= ne.latitude && 
				latLng.longitude >= sw.longitude && latLng.longitude <= ne.longitude;
	}
	
	double distanceFrom(LatLng target) {
		return Various.gps2m(latLng, target);
	}
	
	/**
	 * XORs with MASK, then takes the nine lowest decimal digits in reverse order. For example, an
	 * XOR result of 123456789 becomes 987654321, and any digits above the ninth are dropped.
	 */
	private int descramble(int i) {
		i = MASK ^ i;
		int j = 0;
		for (int k = 0; k < 9; k++) {
			int l = i % 10;
			i = i / 10;
			j = j * 10 + l;
		}
		return j;
	}
	
	/**
	 * Counts stations, not prices: the break leaves a station after its first current price, so
	 * each station adds at most one.
	 */
	static int countCurrent(List<SrvPoi> pois) {
		int ret= 0;
		for (SrvPoi poi : pois)
			for (Price p : poi.prices)
				if (p.isCurrent) {
					ret++;
					break;
				}
		return ret;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Write order must match the read order in the Parcel constructor. Coordinates travel as
		// plain degrees here, not coded.
		dest.writeInt(brandId);
		dest.writeString(address);
		dest.writeString(tel);
		dest.writeDouble(latLng.latitude);
		dest.writeDouble(latLng.longitude);
		dest.writeList(prices);
	}
	
    public static final Parcelable.Creator<SrvPoi> CREATOR = new Parcelable.Creator<SrvPoi>() {
        public SrvPoi createFromParcel(Parcel in) {
            return new SrvPoi(in);
        }
    	
        public SrvPoi[] newArray(int size) {
            return new SrvPoi[size];
        }
    };

    private SrvPoi(Parcel in) {
    	brandId= in.readInt();
    	address= in.readString();
    	tel= in.readString();
    	double lat= in.readDouble(), lng= in.readDouble();
        latLng= new LatLng(lat, lng);
    	// Passing Price's class loader lets readList rebuild Price elements.
    	in.readList(prices= new ArrayList<Price>(), Price.class.getClassLoader());
    }
}
