// Stand-in for Google Maps' GoogleMapOptions: the real SDK needs Google Play services and its renderer; the
// stand-in map draws no controls, so the options are not kept.
package com.google.android.gms.maps;

public final class GoogleMapOptions {

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }
}
