// Stand-in for Google Maps' UiSettings: the real SDK needs Google Play services; the map draws nothing, so
// its controls are not there to be set.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
