/*
 * Holds the fields of one report, with coordinates as integers in millionths of a degree. format
 * appends them as labeled lines, and getIdStr wraps the row id in a one-element string array.
 */
package gr.ixnonia.fuelprices.android;

import android.content.Context;

/**
 * The {@link ReportDB ReportDB} class stores the elements of a report for later use in SQLite.
 */
public class ReportDB {
    long id;
    int lat, lng;
    String brandName, companyTitle, companyAddress;

    void format(Context c, StringBuilder sb) {
        // Each coordinate is split into whole degrees and a six-digit fraction; e.g. 37971579
        // prints as 37.971579 and 23725805 as 23.725805.
        sb.append(String.format("%s: %02d.%06d\n", c.getResources().getString(R.string.latitude),
                lat / 1_000_000, lat % 1_000_000));
        sb.append(String.format("%s: %02d.%06d\n", c.getResources().getString(R.string.longitude),
                lng / 1_000_000, lng % 1_000_000));
        sb.append(String.format("%s: %s\n", c.getResources().getString(R.string.brand), brandName));
        sb.append(String.format("%s: %s\n", c.getResources().getString(R.string.title), companyTitle));
        sb.append(String.format("%s: %s\n", c.getResources().getString(R.string.address), companyAddress));
    }

    String[] getIdStr() {
        // The id is converted to decimal text as the array's only element.
        return new String[]{Long.toString(id)};
    }
}
