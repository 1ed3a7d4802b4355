// Stand-in for the Maps SDK's CameraUpdate (not served by any registry): where the camera goes.
package com.google.android.gms.maps;

public class CameraUpdate {
    private final String description;

    CameraUpdate(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return description;
    }
}
