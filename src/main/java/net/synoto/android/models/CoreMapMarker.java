/*
 * Immutable holder for a map marker's position, two icon URIs and a float offset; every field is
 * set once by the constructor and read back only through getters, since there are no setters.
 */
package net.synoto.android.models;

import com.google.android.gms.maps.model.LatLng;

/**
 * Class wrapper for map markers
 */
public class CoreMapMarker {

    private String Id;
    private String iconUri;
    private String iconSelectedUri;
    /**
     * Stored and returned as given; nothing here checks its range or unit.
     */
    private float markerOffset;
    private LatLng latLng;

    public CoreMapMarker(String id, String iconUri, String iconSelectedUri, float markerOffset,  LatLng latlng){
       Id =id;
        this.iconUri = iconUri;
        this.iconSelectedUri = iconSelectedUri;
        this.markerOffset = markerOffset;
        latLng = latlng;
    }

    public String getIconSelectedUri() {
        return iconSelectedUri;
    }

    public String getIconUri() {
        return iconUri;
    }

    public String getId() {
        return Id;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public float getMarkerOffset() {
        return markerOffset;
    }
}
