// Stand-in for the Google Maps SDK class of the same name (not usable without Google Play services).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** The image of a marker; made by BitmapDescriptorFactory. */
public final class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
