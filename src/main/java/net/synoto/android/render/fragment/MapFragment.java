/*
 * Shows a Google map cell that loads markers for the visible region and lets the user open a
 * marker's first child node or request directions. onCreateView reads the map root node and its
 * tag-driven options, adds a SupportMapFragment and requests the map asynchronously. onMapReady
 * then stores the map, applies UI settings, registers this class as listener and moves to the
 * stored start camera. Camera events drive marker reloads through a MapMarkerLoader, which calls
 * back onMarkersLoaded and onLocationReceived. The camera callbacks and the delayed refresh task
 * share the autoFollow, userInteracting and regionTimer fields.
 */
package net.synoto.android.render.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.synoto.android.browser.NavigationEngine;
import net.synoto.android.model.ContentNode;
import net.synoto.android.models.CoreMapMarker;
import net.synoto.android.render.map.MapCallback;
import net.synoto.android.render.map.MapMarkerLoader;
import net.synoto.android.singletons.AppContextHolder;
import net.synoto.android.singletons.NodeStoreHolder;
import net.synoto.android.singletons.PermissionsHolder;
import net.synoto.android.utility.permissions.PermissionChecker;
import net.synoto.android.voucher.ScreenUtils;
import uk.co.aircoach.mobile.R;

public class MapFragment extends CellStyleView
        implements GoogleMap.OnMapClickListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnInfoWindowClickListener, MapCallback, OnMapReadyCallback {

    /**
     * Created once; the null check in onCreateView stops a second map fragment from being added
     * when the view is rebuilt.
     */
    private SupportMapFragment mapFragment;
    /**
     * Null until onMapReady runs; applyMapSettings, moveCamera, centerCameraOn and
     * refreshLocationLayer check it before use.
     */
    private GoogleMap googleMap;
    private NavigationEngine nodeClickHandler;
    private MapMarkerLoader regionChangeTracker;
    private ImageView maskImage;
    private Button navigateButton, expandMapButton;
    /**
     * Set true only in onMapReady when a non-null map arrives; it guards applyMapSettings and
     * refreshLocationLayer, since onResume can run before the map exists.
     */
    private boolean mapReady = false;
    /**
     * Start camera, overwritten from resources in onCreate and by every moveCamera call, then
     * applied in onMapReady; moveCamera stores it even without a map, so an early call takes
     * effect once the map is ready.
     */
    private LatLng startLatLng = new LatLng(0, 0);
    private float startZoom = 0, startBearing = 0;
    private Marker selectedMarker = null;
    /**
     * Set by selectMarker; onMarkersLoaded uses it to pick the selected icon and to bind
     * selectedMarker to the matching new Marker, which the navigate button uses as its
     * destination.
     */
    private String selectedMarkerId = null;
    private ArrayList<CoreMapMarker> mapMarkers = new ArrayList<>();
    /**
     * Cleared whenever a camera move starts and set back to true when the camera goes idle;
     * onCameraIdle fetches only while it is false, RegionRefreshTask only while it is true.
     */
    private boolean autoFollow = true;
    /**
     * Runs delayed RegionRefreshTask instances; resetRegionTimer replaces it on each move start
     * because a cancelled Timer cannot schedule new tasks.
     */
    private Timer regionTimer = new Timer();
    private boolean userInteracting = false;
    private boolean showNavigateButton = false;
    private boolean disableExpansion = false;
    private PermissionChecker permissionChecker;

    public MapFragment() {
        // The default constructor takes the shared PermissionsHolder instance; the other
        // constructor lets a checker be passed in.
        permissionChecker = PermissionsHolder.getInstance();
    }

    @SuppressLint("ValidFragment")
    public MapFragment(PermissionChecker permissionChecker){
        this.permissionChecker = permissionChecker;
    }

    /**
     * Asks the loader for the icon of the marker's tag id (with false) and swaps it in when Glide
     * delivers the bitmap; a null marker, a null tag or an empty uri leave the marker unchanged.
     */
    private void loadMarkerIcon(Marker marker) {
        if (marker != null) {
            String markerId = (String) marker.getTag();
            if (markerId != null) {
                final String iconUri = regionChangeTracker.getMarkerIcon(markerId, false);
                if (iconUri != null && !iconUri.isEmpty()) {
                    RequestBuilder<Bitmap> imagePreload = Glide.with(AppContextHolder.getContext()).asBitmap();
                    imagePreload.load(iconUri);
                    imagePreload.into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onLoadCleared(Drawable placeholder) {

                        }

                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(resource));
                        }
                    });
                }
            }
        }
    }

    private void resetRegionTimer() {
        if(regionTimer != null){
            // Cancel discards any pending refresh; a fresh Timer is created because
            // java.util.Timer throws on schedule once cancelled.
            regionTimer.cancel();
            regionTimer = new Timer();
        }
    }

    private void applyMapSettings() {
        if (googleMap != null && mapReady) {
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        }
    }

    private void fadeOutMask() {
        if (maskImage == null)
            return;

        // The mask is made visible first so the fade always starts from a shown mask.
        maskImage.setVisibility(View.VISIBLE);

        Animation fadeOut = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Alpha falls as 1 minus the interpolated time, e.g. 0.5 at the midpoint; at
                // exactly 1 the mask is removed from layout rather than left at alpha 0.
                if (interpolatedTime != 1)
                    maskImage.setAlpha(1 - interpolatedTime);
                else
                    maskImage.setVisibility(View.GONE);
            }
        };

        // A 250 ms fade that starts after a further 250 ms delay, so the mask clears about half a
        // second after the map is ready.
        fadeOut.setDuration(250);
        fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());

        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                maskImage.startAnimation(fadeOut);
            }
        }, 250);
    }

    private LatLngBounds getVisibleBounds() {
        // Returns null until the map is ready.
        return googleMap != null ? googleMap.getProjection().getVisibleRegion().latLngBounds : null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-checks location permission each time the fragment resumes; before onMapReady this
        // does nothing because of the googleMap and mapReady guards.
        refreshLocationLayer();
    }

    // After a camera move, reload the markers for the visible region.
    @Override
    public void onCameraIdle() {
        // A user gesture defers the fetch by 500 ms on the fresh timer, so a quick follow-up
        // gesture cancels it through resetRegionTimer; a move started by the app fetches at once.
        if (!autoFollow) {
            if (userInteracting)
                regionTimer.schedule(new RegionRefreshTask(), 500);
            else
                regionChangeTracker.fetchMarkersNear(getVisibleBounds());

            // Set back so a pending RegionRefreshTask sees true and performs its deferred fetch.
            autoFollow = true;
        }
    }

    @Override
    public void onCameraMove() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup contentFrame, Bundle savedInstanceState) {
        cellContainer = inflater.inflate(R.layout.google_map_layout, contentFrame, false);
        navigateButton = cellContainer.findViewById(R.id.btnNavigate);
        expandMapButton = cellContainer.findViewById(R.id.btnExpandMap);
        maskImage = cellContainer.findViewById(R.id.google_map_mask);
        LinearLayout infoWindow = cellContainer.findViewById(R.id.infoWindowCustomView);

        Bundle args = getArguments();
        // The map root node supplies the style tags read below; it may be null, which each tag
        // check guards.
        cell = NodeStoreHolder.getInstance().getNode(args.getString("MapRootId"));
        // The loader is built before the map exists and reports results back through the
        // MapCallback methods of this class.
        regionChangeTracker = new MapMarkerLoader(this, args.getString("MapRootId"), args.getString("RegionChangeUri"));

        if (mapFragment == null) {
            GoogleMapOptions options = new GoogleMapOptions();
            options.zoomControlsEnabled(false);
            mapFragment = SupportMapFragment.newInstance(options);
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.google_map_fragment_container, mapFragment);
            fragmentTransaction.commit();
            // Retaining the map fragment keeps the same instance across configuration changes.
            mapFragment.setRetainInstance(true);
            // onMapReady arrives asynchronously after this; until then googleMap stays null.
            mapFragment.getMapAsync(this);
        }
        ViewGroup layout = cellContainer.findViewById(R.id.google_map_fragment_container);

        if(layout != null)
            layout.requestTransparentRegion(layout);



        if (cell != null && cell.hasTag("Style.Cell.Height")) {
            // The tag is a fraction of screen height, e.g. 0.4 on a 2000 px screen gives 800 px,
            // truncated to int.
            int height = (int)(ScreenUtils.getScreenHeight(this.getActivity()) * Float.parseFloat(cell.getTagValue("Style.Cell.Height")));
            cellContainer.findViewById(R.id.mapLayout).getLayoutParams().height = height;
        }

        if (cell != null && cell.hasTag("Style.GeoTag.DisplayNavigateButton")) {
            // Only the value "1" (case-insensitive) turns on this flag and the expansion flag
            // below; any other value leaves them false.
            if (cell.getTagValue("Style.GeoTag.DisplayNavigateButton").equalsIgnoreCase("1"))
                showNavigateButton = true;
        }

        if (cell != null && cell.hasTag("Style.DisableExpansion")) {
            if (cell.getTagValue("Style.DisableExpansion").equalsIgnoreCase("1"))
                disableExpansion = true;
        }

        if (showNavigateButton) {
            navigateButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (permissionChecker.hasLocationPermission()) {
                        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

                        // Uses the GPS provider's cached fix only, so no location request is made
                        // here.
                        Location myLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        // No known location: Maps starts the route from the device's location itself
                        String from = myLocation == null ? "" : myLocation.getLatitude() + "," + myLocation.getLongitude();
                        String url = "";
                        // The destination is the bound selected marker's position when there is
                        // one, else the map root node's own coordinates.
                        if (selectedMarker != null) {

                            url = "http://maps.google.com/maps?saddr="
                                + from
                                + "&daddr=" + selectedMarker.getPosition().latitude + ","
                                + selectedMarker.getPosition().longitude;
                        } else {

                            url = "http://maps.google.com/maps?saddr=" + from
                                    + "&daddr=" + cell.getLatitude() +","+ cell.getLongitude();
                        }
                        // ACTION_VIEW with the maps URL hands the route request to whatever app
                        // handles that link.
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                        getActivity().startActivity(intent);
                    }
                }
            });
        } else
            navigateButton.setVisibility(View.GONE);

        // The expand button is shown unless the root node disables expansion.
        if (!disableExpansion)
            expandMapButton.setVisibility(View.VISIBLE);

        return cellContainer;
    }

    public void moveCamera(final float bearing, final LatLng position, final float zoom) {
        // Tilt is fixed at 0; only position, zoom and bearing vary.
        CameraPosition newPosition = new CameraPosition(position, zoom, 0, bearing);
        if (googleMap != null)
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(newPosition));

        startLatLng = position;
        startBearing = bearing;
        startZoom = zoom;
    }

    // Any camera move suspends auto-follow; reason 3 is not counted as user interaction.
    @Override
    public void onCameraMoveStarted(int reason) {
        autoFollow = false;
        userInteracting = (reason != REASON_DEVELOPER_ANIMATION);
        // Cancels any refresh scheduled by the previous idle, so only the latest move's idle
        // triggers a fetch.
        resetRegionTimer();
    }
    @Override
    public void onLocationReceived(Location location) {
        if (location != null)
            centerCameraOn(location);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        if (this.googleMap != null) {
            mapReady = true;
            applyMapSettings();
            this.googleMap.setIndoorEnabled(false);
            // Enables the location layer now that mapReady is true, since an earlier onResume call
            // was skipped.
            refreshLocationLayer();

            this.googleMap.setOnMapClickListener(this);
            this.googleMap.setOnCameraIdleListener(this);
            this.googleMap.setOnMarkerClickListener(this);
            this.googleMap.setOnCameraMoveStartedListener(this);
            this.googleMap.setOnInfoWindowClickListener(this);

            // Applies the start camera stored from resources or an earlier moveCamera call, then
            // reveals the map by fading the mask.
            moveCamera(startBearing, startLatLng, startZoom);
            fadeOutMask();
        }
    }

    @Override
    public void onMapClick(final LatLng point) {
        // Tapping empty map passes the bound selected marker to loadMarkerIcon; nothing happens
        // when none is bound.
        loadMarkerIcon(selectedMarker);
    }

    @Override
    public void onMarkersLoaded(final ArrayList<CoreMapMarker> markers) {
        // Clears every existing marker first, so each load replaces the whole set; markers are
        // re-added one by one as their icons finish loading, so the map can briefly show part of
        // the set.
        googleMap.clear();
        mapMarkers.clear();
        for (CoreMapMarker marker : markers) {
            String imageUri;
            // The marker matching selectedMarkerId gets its selected icon; all others get the
            // normal one.
            if(selectedMarkerId != null && selectedMarkerId.equals(marker.getId())) {
                imageUri = marker.getIconSelectedUri();
            } else {
                imageUri = marker.getIconUri();
            }
            final CoreMapMarker coreMarker = marker;

            RequestBuilder<Bitmap> imagePreload = Glide.with(AppContextHolder.getContext()).asBitmap();
            imagePreload.load(imageUri);
            imagePreload.into(new CustomTarget<Bitmap>() {
                @Override
                public void onLoadCleared(Drawable placeholder) {
                }

                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
                    ContentNode node = NodeStoreHolder.getInstance().getNode(coreMarker.getId());
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(coreMarker.getLatLng());
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resource));
                    markerOptions.title(node.getName());
                    markerOptions.snippet(node.getSubtitle());
                    final Marker newMarker = googleMap.addMarker(markerOptions);
                    mapMarkers.add(coreMarker);
                    // The tag holds the node id, which loadMarkerIcon and onInfoWindowClick read
                    // back.
                    newMarker.setTag(coreMarker.getId());
                    // Rebinds selectedMarker to the freshly added Marker, since clear removed the
                    // previous one.
                    if (coreMarker.getId().equals(selectedMarkerId)) {
                        selectedMarker = newMarker;
                    }
                }
            });
        }
    }

    public void selectMarker(CoreMapMarker coreMarker) {
        // Stores the id so the next onMarkersLoaded draws this marker with its selected icon, then
        // animates the camera to it.
        selectedMarkerId = coreMarker.getId();
        Location location = new Location("location");
        location.setLatitude(coreMarker.getLatLng().latitude);
        location.setLongitude(coreMarker.getLatLng().longitude);
        centerCameraOn(location);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        marker.showInfoWindow();
        // Returning true consumes the click, so the map skips its default behaviour; the info
        // window is shown explicitly above instead.
        return true;
    }

    public void centerCameraOn(Location location) {
        final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // isAdded guards the getActivity and getResources calls in the runnable; runOnUiThread
        // keeps the animation on the UI thread whichever thread calls this, at a fixed zoom of 15.
        if (googleMap != null && isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15),
                            getResources().getInteger(R.integer.map_animation_duration_ms), null);
                }
            });
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The marker tag is a node id; navigation goes to the first child of that node in the
        // store.
        String id = (String) marker.getTag();
        ArrayList<ContentNode> child = NodeStoreHolder.getInstance().getChildren(id);
        nodeClickHandler.navigateToNode(child.get(0).getId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start zoom, latitude and longitude come from dimen resources read as raw floats through
        // TypedValue, with references resolved.
        TypedValue startZoomResult = new TypedValue();
        getResources().getValue(R.dimen.start_zoom, startZoomResult, true);
        startZoom = startZoomResult.getFloat();
        TypedValue startLatResult = new TypedValue();
        getResources().getValue(R.dimen.start_latitude, startLatResult, true);
        float startLat = startLatResult.getFloat();
        TypedValue startLngResult = new TypedValue();
        getResources().getValue(R.dimen.start_longitude, startLngResult, true);
        float startLng = startLngResult.getFloat();
        startLatLng = new LatLng(startLat, startLng);
        // Created here because it needs the activity, which is attached by onCreate.
        nodeClickHandler = new NavigationEngine(getActivity());
    }

    public void refreshLocationLayer() {
        try {
            // All three checks must pass; setMyLocationEnabled then shows the location dot and the
            // loader is asked for the user's location, answered through onLocationReceived.
            if (googleMap != null && mapReady && permissionChecker.hasLocationPermission()) {
                googleMap.setMyLocationEnabled(true);
                regionChangeTracker.requestUserLocation();
            }
        } catch (SecurityException e) {
        }
    }

    /**
     * Runs on the Timer's background thread, so it hops to the UI thread before touching the map;
     * it fetches only if autoFollow is still true, meaning no new camera move started since the
     * idle that scheduled it.
     */
    private class RegionRefreshTask extends TimerTask {
        @Override
        public void run() {
            if (isAdded()) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (autoFollow)
                            regionChangeTracker.fetchMarkersNear(getVisibleBounds());
                    }
                });
            }
        }
    }

}
