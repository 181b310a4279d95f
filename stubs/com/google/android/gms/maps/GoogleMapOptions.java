// Stand-in for Google Maps' GoogleMapOptions: the real SDK needs Google Play services and its renderer.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    boolean zoomControlsEnabled = true;

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        return this;
    }
}
