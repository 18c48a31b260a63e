// Stand-in for Google Maps' BitmapDescriptor: names a marker icon (a drawable or a hue); no drawing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    /** The drawable resource id, or 0 for a default marker of the given hue. */
    public final int resourceId;
    public final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }
}
