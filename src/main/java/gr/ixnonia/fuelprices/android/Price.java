/*
 * Holds one price record, built either from a binary stream read field by field or from a Parcel.
 * writeToParcel and the private Parcel constructor use the same field order, and this lets the
 * record travel between components.
 */
package gr.ixnonia.fuelprices.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

/**
 * The {@link Price Price} class stores a price's essential elements and can be passed around as a
 * {@link Parcelable} object.
 */
public class Price implements Parcelable {

    int productId;
    boolean isCurrent;
    BigDecimal price;
    Date tstamp;

    /**
     * The stream must hold, in this order, a short product id, the price as a UTF string, a
     * timestamp in minutes and a boolean current flag.
     */
    public Price(DataInputStream dis) throws IOException {
        // from dis
        productId = dis.readShort();
        price = new BigDecimal(dis.readUTF());
        // Minutes are multiplied by 60,000 to give the milliseconds Date expects; e.g. 2 becomes
        // 120,000.
        tstamp = new Date(dis.readLong() * 60_000);
        isCurrent = dis.readBoolean();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(productId);
        // The price is written as text and rebuilt with the BigDecimal string constructor, so its
        // value and scale survive the round trip.
        out.writeString(price.toString());
        out.writeLong(tstamp.getTime());
        // Written as 1 or 0; the reader treats any nonzero value as true.
        out.writeInt(isCurrent ? 1 : 0);
    }

    public static final Parcelable.Creator<Price> CREATOR
            = new Parcelable.Creator<Price>() {
        public Price createFromParcel(Parcel p) {
            return new Price(p);
        }

        public Price[] newArray(int size) {
            return new Price[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    private Price(Parcel p) {
        productId = p.readInt();
        price = new BigDecimal(p.readString());
        tstamp = new Date(p.readLong());
        isCurrent = p.readInt() != 0;
    }
}
