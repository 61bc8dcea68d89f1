package gr.ixnonia.fuelprices.android;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A brand of fuel stations, as sent by the server.
 */
public class Brand {

    int id;
    String name;

    /**
     * Fields are read in stream order: short brand id, name as a UTF string.
     */
    public Brand(DataInputStream dis) throws IOException {
        id = dis.readShort();
        name = dis.readUTF();
    }
}
