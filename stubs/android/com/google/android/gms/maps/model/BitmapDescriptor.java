// Stand-in for the Maps SDK's BitmapDescriptor (not served by any registry): a marker's colour.
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
