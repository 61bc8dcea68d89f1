// Stand-in for the Google Maps SDK (not served here): only the members the app calls.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

// Web Mercator with 256-pixel tiles; the camera target sits at the centre of the view.
public final class Projection {
    private static final double TILE_SIZE = 256;
    private static final double MAX_SIN_LAT = 0.9999;

    private final double worldSize;
    private final double targetX;
    private final double targetY;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        // The world is 256 screen pixels wide at zoom 0 in this stub, while the Maps SDK measures
        // it as about 256 dp, so on dense screens the real map shows less area at the same zoom.
        this.worldSize = TILE_SIZE * Math.pow(2, zoom);
        this.targetX = worldX(target.longitude);
        this.targetY = worldY(target.latitude);
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double x = worldX(location.longitude) - targetX + width / 2.0;
        double y = worldY(location.latitude) - targetY + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = targetX + point.x - width / 2.0;
        double y = targetY + point.y - height / 2.0;
        double lng = x / worldSize * 360 - 180;
        if (lng < -180 || lng > 180) {
            lng = ((lng + 180) % 360 + 360) % 360 - 180;
        }
        double n = Math.PI - 2 * Math.PI * y / worldSize;
        double lat = Math.toDegrees(Math.atan(Math.sinh(n)));
        return new LatLng(lat, lng);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, height));
        LatLng northeast = fromScreenLocation(new Point(width, 0));
        if (width >= worldSize) {
            // The whole world fits across the view: span all longitudes.
            southwest = new LatLng(southwest.latitude, -180);
            northeast = new LatLng(northeast.latitude, 180);
        }
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * worldSize;
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-MAX_SIN_LAT, Math.min(MAX_SIN_LAT, sin));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
    }
}
