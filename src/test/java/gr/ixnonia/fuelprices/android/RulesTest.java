/*
 * Tests rules of single classes without going through screens. It covers price selection and
 * counting on a station decoded from bytes, and the update-time format. It also covers how a
 * download answers a date, an unknown path and a cut-off body, the padding of report coordinates,
 * and products written to and read back from a Parcel.
 */
package gr.ixnonia.fuelprices.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.os.Parcel;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RulesTest extends AppTest {

    /**
     * Writes a station in the order SrvPoi reads it: a short, a UTF string, two ints, a UTF
     * string, then a price count. Each price is written as a short product id, a UTF price, the
     * given minutes as a long and a boolean. The prices come in triples of product id, price text
     * and flag.
     */
    static SrvPoi station(long minutes, Object... prices) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(3);
        out.writeUTF("Akadimias 40");
        out.writeInt(0);
        out.writeInt(0);
        out.writeUTF("");
        out.writeShort(prices.length / 3);
        for (int i = 0; i < prices.length; i += 3) {
            out.writeShort((Integer) prices[i]);
            out.writeUTF((String) prices[i + 1]);
            out.writeLong(minutes);
            out.writeBoolean((Boolean) prices[i + 2]);
        }
        return new SrvPoi(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void bestPriceIsTheLowestCurrentOne() throws Exception {
        SrvPoi poi = station(0, 1, "1.799", true, 2, "1.699", false, 4, "1.899", true);
        // Asked with 0, the station gives the lowest price whose flag is true: 1.799 over 1.899,
        // skipping the lower 1.699 flagged false. Asked for product 2 directly, it still returns
        // that price. Product 3 has none, so the result is null.
        assertEquals("1.799", poi.getPriceOfProduct(0).price.toString());
        assertEquals("1.699", poi.getPriceOfProduct(2).price.toString());
        assertNull(poi.getPriceOfProduct(3));
        // A station whose only price is flagged false does not count as current.
        assertEquals(0, SrvPoi.countCurrent(List.of(station(0, 1, "1.6", false))));
    }

    @Test
    public void updateTimeAtMidnightShowsTheDayOnly() throws Exception {
        Calendar midnight = Calendar.getInstance();
        midnight.set(2026, Calendar.DECEMBER, 14, 0, 0, 0);
        // The price time goes in as minutes since the epoch. At local midnight the format drops
        // the time and keeps day and month.
        SrvPoi poi = station(midnight.getTimeInMillis() / 60_000, 1, "1.7", true);
        assertEquals("14/12", poi.tstampFormatted(poi.getPriceOfProduct(1)));
    }

    @Test
    public void serverAnswersDecideTheBody() throws Exception {
        String prices = Communication.SERVER_PATH + "/FuelPricesV6_eng_1.gz";
        // Sending the stored server timestamp as the date returns an empty body, the answer the
        // cache test treats as 304.
        assertEquals(0, Communication.doGET(prices, new Date(1797314400_000L)).length);
        assertThrows(Exception.class, () -> Communication.doGET(Communication.SERVER_PATH + "/missing.gz", null));
        // A body cut short after three bytes makes createObjects fail with an IOException instead
        // of filling the lists.
        assertThrows(IOException.class, () -> Various.createObjects(new byte[] {31, -117, 8}, new LastAccessDB(),
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
    }

    @Test
    public void reportCoordinatesArePadded() {
        ReportDB report = new ReportDB();
        report.lat = 5_000_000;
        report.lng = 23_004_000;
        StringBuilder sb = new StringBuilder();
        report.format(app, sb);
        // Scaled by a million, 5000000 prints as 05.000000, padded to two integer digits, and
        // 23004000 prints as 23.004000.
        assertEquals("Latitude: 05.000000\nLongitude: 23.004000\n", sb.substring(0, 41));
    }

    @Test
    public void productsSurviveAParcel() {
        Parcel parcel = Parcel.obtain();
        // Starting the main screen fills MainActivity.products. The list is written, the position
        // is reset so reading starts at the front, and CREATOR rebuilds it.
        main();
        parcel.writeTypedList(MainActivity.products);
        parcel.setDataPosition(0);
        List<Product> read = parcel.createTypedArrayList(Product.CREATOR);
        assertEquals("Unleaded - 100 octane", read.get(1).name);
        assertEquals(1, read.get(1).fuelTypeId);
    }
}
