// Stand-in for Google Maps' Projection: the real SDK needs Google Play services and its renderer.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    // There is no renderer: the visible region is a box around the camera target as a 512 dp square view
    // would show it (the world is 256 dp wide at zoom 0), ignoring tilt and bearing.
    public VisibleRegion getVisibleRegion() {
        double half = 180 / Math.pow(2, camera.zoom + 1);
        LatLng target = camera.target;
        return new VisibleRegion(new LatLngBounds(new LatLng(target.latitude - half, target.longitude - half),
                new LatLng(target.latitude + half, target.longitude + half)));
    }
}
