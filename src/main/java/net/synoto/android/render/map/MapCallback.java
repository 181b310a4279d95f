package net.synoto.android.render.map;

import android.location.Location;

import java.util.ArrayList;

import net.synoto.android.models.CoreMapMarker;

public interface MapCallback {
    void onLocationReceived(Location location);

    void onMarkersLoaded(ArrayList<CoreMapMarker> markers);
}
