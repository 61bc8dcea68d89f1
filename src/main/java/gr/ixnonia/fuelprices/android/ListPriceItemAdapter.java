/*
 * Supplies one row per station to a list view, showing the brand icon, the address with an
 * optional phone line, the distance from a center point and the price of one product type. The
 * owning activity sets productTypeId directly and should call setCenter before setSrvPois, because
 * setSrvPois triggers a redraw and each row measures its distance from the stored center. The
 * phone and distance-unit labels are read from resources once, in the constructor.
 */
package gr.ixnonia.fuelprices.android;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import java.math.BigDecimal;
import java.util.List;

public class ListPriceItemAdapter extends BaseAdapter {

    private Activity context;

    private List<SrvPoi> srvPois;

    private String telLabel;

    private String kmLabel, mLabel;

    private LatLng center;

    int productTypeId;

    public ListPriceItemAdapter(Activity context) {
        this.context = context;

        telLabel = context.getResources().getString(R.string.tel);
        kmLabel = context.getResources().getString(R.string.km);
        mLabel = context.getResources().getString(R.string.m);
    }

    public void setSrvPois(List<SrvPoi> srvPois) {
        this.srvPois = srvPois;
        // Tells the attached list view to request its rows again, so the new list appears straight
        // away.
        notifyDataSetChanged();
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    @Override
    public int getCount() {
        // Until a list is set, the adapter reports no rows.
        return srvPois == null ? 0 : srvPois.size();
    }

    @Override
    public Object getItem(int position) {
        return srvPois.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SrvPoi srvPoi = srvPois.get(position);

        ViewGroup vg;
        LayoutInflater inflater = context.getLayoutInflater();
        vg = (ViewGroup) inflater.inflate(R.layout.list_price_item, null,
                true);

        ImageView iv = vg
                .findViewById(R.id.list_price_item_brand_icon);
        iv.setImageResource(Various.getBrandIconResource(srvPoi.brandId));

        TextView tv = vg
                .findViewById(R.id.list_price_item_description);
        // The phone line is added only when the station has a non-empty number; otherwise the row
        // shows just the address.
        if (srvPoi.tel.length() > 0) {
            tv.setText(String.format("%s\n%s %s", srvPoi.address, telLabel, srvPoi.tel));
        } else {
            tv.setText(String.format("%s", srvPoi.address));
        }

        tv = vg.findViewById(R.id.list_price_item_distance);
        tv.setText(Various.formatDistance(Various.gps2m(srvPoi.latLng, center), kmLabel, mLabel));

        tv = vg.findViewById(R.id.list_price_item_price);
        BigDecimal price = srvPoi.getPriceOfProduct(productTypeId).price;
        // A price flagged as not current is shown as "?" instead of a number, both here and on the
        // map screen.
        if (srvPoi.getPriceOfProduct(productTypeId).isCurrent) { // price may be out of date
            tv.setText(srvPoi.priceFormatted(price) + '\u20AC');
        } else {
            tv.setText("?");
        }
        return vg;
    }
}
