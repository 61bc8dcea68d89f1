// Stand-in for the Google Maps SDK (not served here): only the members the app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    // Test hook: the bitmap the marker would show.
    public Bitmap getBitmap() {
        return bitmap;
    }
}
