package gr.ixnonia.fuelprices.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

/**
 * The {@link Product Product} class stores a product of a fuel type and can be passed around as a
 * {@link Parcelable} object.
 */
public class Product implements Parcelable {

    int id;
    String name;
    int fuelTypeId;

    /**
     * Fields are read in stream order: short product id, name as a UTF string, short fuel type id.
     */
    public Product(DataInputStream dis) throws IOException {
        id = dis.readShort();
        name = dis.readUTF();
        fuelTypeId = dis.readShort();
    }

    /**
     * Returns the product with the given id, or null when the list has none.
     */
    static Product getProduct(List<Product> products, int id) {
        for (Product product : products) {
            if (product.id == id) {
                return product;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match Product(Parcel).
        out.writeInt(id);
        out.writeString(name);
        out.writeInt(fuelTypeId);
    }

    public static final Parcelable.Creator<Product> CREATOR
            = new Parcelable.Creator<Product>() {
        public Product createFromParcel(Parcel p) {
            return new Product(p);
        }

        public Product[] newArray(int size) {
            return new Product[size];
        }
    };

    private Product(Parcel p) {
        id = p.readInt();
        name = p.readString();
        fuelTypeId = p.readInt();
    }
}
