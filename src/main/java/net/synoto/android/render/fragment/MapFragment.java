package net.synoto.android.render.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
        implements GoogleMap.f_2, GoogleMap.b_2, GoogleMap.g_2, GoogleMap.c_3, GoogleMap.d_2, GoogleMap.e_2, MapCallback, OnMapReadyCallback {

    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    private NavigationEngine nodeClickHandler;
    private MapMarkerLoader regionChangeTracker;
    private ImageView maskImage;
    private Button navigateButton, expandMapButton;
    private boolean mapReady = false;
    private LatLng startLatLng = new LatLng(0, 0);
    private float startZoom = 0, startBearing = 0;
    private Marker selectedMarker = null;
    private String selectedMarkerId = null;
    private ArrayList<CoreMapMarker> mapMarkers = new ArrayList<>();
    private boolean autoFollow = true;
    private Timer regionTimer = new Timer();
    private boolean userInteracting = false;
    private boolean showNavigateButton = false;
    private boolean disableExpansion = false;
    private PermissionChecker permissionChecker;
    boolean selectedIconActive = false;

    public MapFragment() {
        permissionChecker = PermissionsHolder.getInstance();
    }

    @SuppressLint("ValidFragment")
    public MapFragment(PermissionChecker permissionChecker){
        this.permissionChecker = permissionChecker;
    }

    private void loadMarkerIcon(Marker marker) {
        if (marker != null) {
            String markerId = (String) marker.b();
            if (markerId != null) {
                final String iconUri = regionChangeTracker.getMarkerIcon(markerId, false);
                if (iconUri != null && !iconUri.isEmpty()) {
                    c.c.a.j_2<Bitmap> imagePreload = c.c.a.c_2.e(AppContextHolder.getContext()).b();
                    imagePreload.a(iconUri);
                    imagePreload.a(new c.c.a.q.j.c_2<Bitmap>() {
                        @Override
                        public void c(Drawable placeholder) {

                        }

                        @Override
                        public void a(Bitmap resource, c.c.a.q.k.b_2<? super Bitmap> glideAnimation) {
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(resource));
                        }
                    });
                }
            }
        }
    }

    private void resetRegionTimer() {
        if(regionTimer != null){
            regionTimer.cancel();
            regionTimer = new Timer();
        }
    }

    private void applyMapSettings() {
        if (googleMap != null && mapReady) {
            googleMap.c().a(true);
            googleMap.c().c(false);
            googleMap.c().b(false);
        }
    }

    private void fadeOutMask() {
        if (maskImage == null)
            return;

        maskImage.setVisibility(View.VISIBLE);

        Animation fadeOut = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime != 1)
                    maskImage.setAlpha(1 - interpolatedTime);
                else
                    maskImage.setVisibility(View.GONE);
            }
        };

        fadeOut.setDuration(250);
        fadeOut.setInterpolator(new AccelerateDecelerateInterpolator());

        (new Handler()).postDelayed(new Runnable() {
            public void run() {
                maskImage.startAnimation(fadeOut);
            }
        }, 250);
    }

    private LatLngBounds getVisibleBounds() {
        return googleMap != null ? googleMap.b().a().f : null;
    }

    @Override
    public void R() {
        super.R();
    }

    @Override
    public void S() {
        super.S();
        refreshLocationLayer();
    }

    // After a camera move, reload the markers for the visible region.
    @Override
    public void Z() {
        if (!autoFollow) {
            if (userInteracting)
                regionTimer.schedule(new RegionRefreshTask(), 500);
            else
                regionChangeTracker.fetchMarkersNear(getVisibleBounds());

            autoFollow = true;
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup contentFrame, Bundle savedInstanceState) {
        cellContainer = inflater.inflate(R.layout.google_map_layout, contentFrame, false);
        navigateButton = (Button) cellContainer.findViewById(R.id.btnNavigate);
        expandMapButton = (Button) cellContainer.findViewById(R.id.btnExpandMap);
        maskImage = (ImageView) cellContainer.findViewById(R.id.google_map_mask);
        LinearLayout infoWindow = (LinearLayout) cellContainer.findViewById(R.id.infoWindowCustomView);

        Bundle args = j();
        cell = NodeStoreHolder.getInstance().getNode(args.getString("MapRootId"));
        regionChangeTracker = new MapMarkerLoader(this, args.getString("MapRootId"), args.getString("RegionChangeUri"));

        if (mapFragment == null) {
            GoogleMapOptions options = new GoogleMapOptions();
            options.j(false);
            mapFragment = SupportMapFragment.newInstance(options);
            b.k.a.o fragmentTransaction = k().a();
            fragmentTransaction.a(R.id.google_map_fragment_container, mapFragment);
            fragmentTransaction.a();
            mapFragment.i(true);
            mapFragment.getMapAsync(this);
        }
        ViewGroup layout = (ViewGroup) cellContainer.findViewById(R.id.google_map_fragment_container);

        if(layout != null)
            layout.requestTransparentRegion(layout);



        if (cell.hasTag("Style.Cell.Height")) {
            int height = (int)(ScreenUtils.getScreenHeight(this.e()) * Float.parseFloat(cell.getTagValue("Style.Cell.Height")));
            cellContainer.findViewById(R.id.mapLayout).getLayoutParams().height = height;
        }

        if (cell.hasTag("Style.GeoTag.DisplayNavigateButton")) {
            if (cell.getTagValue("Style.GeoTag.DisplayNavigateButton").equalsIgnoreCase("1"))
                showNavigateButton = true;
        }

        if (cell.hasTag("Style.DisableExpansion")) {
            if (cell.getTagValue("Style.DisableExpansion").equalsIgnoreCase("1"))
                disableExpansion = true;
        }

        if (showNavigateButton) {
            navigateButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if (androidx.core.content.a_2.a(e(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        LocationManager lm = (LocationManager) l().getSystemService(Context.LOCATION_SERVICE);

                        Location myLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        String url = "";
                        if (selectedIconActive) {

                            url = "http://maps.google.com/maps?saddr="
                                + myLocation.getLatitude() + "," + myLocation.getLongitude()
                                + "&daddr=" + selectedMarker.a().b + ","
                                + selectedMarker.a().c;
                        } else {

                            url = "http://maps.google.com/maps?saddr=" + myLocation.getLatitude() + "," + myLocation.getLongitude()
                                    + "&daddr=" + cell.getWeight() +","+ cell.getRatio();
                        }
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                        e().startActivity(intent);
                    }
                }
            });
        } else
            navigateButton.setVisibility(View.GONE);

        if (!disableExpansion)
            expandMapButton.setVisibility(View.VISIBLE);

        return cellContainer;
    }

    public void moveCamera(final float bearing, final LatLng position, final float zoom) {
        CameraPosition newPosition = new CameraPosition(position, zoom, 0, bearing);
        if (googleMap != null)
            googleMap.a(CameraUpdateFactory.newCameraPosition(newPosition));

        startLatLng = position;
        startBearing = bearing;
        startZoom = zoom;
    }

    // Any camera move suspends auto-follow; reason 3 is not counted as user interaction.
    @Override
    public void a(int reason) {
        autoFollow = false;
        userInteracting = (reason != 3);
        resetRegionTimer();
    }
    @Override
    public void onLocationReceived(Location location) {
        if (location != null)
            centerCameraOn(location);
    }

    @Override
    public void a(GoogleMap googleMap) {
        this.googleMap = googleMap;

        if (this.googleMap != null) {
            mapReady = true;
            applyMapSettings();
            this.googleMap.a(false);
            refreshLocationLayer();

            this.googleMap.a((GoogleMap.f_2) this);
            this.googleMap.a((GoogleMap.b_2) this);
            this.googleMap.a((GoogleMap.g_2) this);
            this.googleMap.a((GoogleMap.d_2) this);
            this.googleMap.a((GoogleMap.e_2) this);

            moveCamera(startBearing, startLatLng, startZoom);
            fadeOutMask();
        }
    }

    @Override
    public void a(final LatLng point) {
        loadMarkerIcon(selectedMarker);
    }

    @Override
    public void onMarkersLoaded(final ArrayList<CoreMapMarker> markers) {
        googleMap.a();
        mapMarkers.clear();
        for (CoreMapMarker marker : markers) {
            String imageUri;
            if(selectedMarkerId != null && selectedMarkerId.equals(marker.getId())) {
                selectedIconActive = true;
                imageUri = marker.getIconSelectedUri();
            } else {
                selectedIconActive = false;
                imageUri = marker.getIconUri();
            }
            final CoreMapMarker coreMarker = marker;

            c.c.a.j_2<Bitmap> imagePreload = c.c.a.c_2.e(AppContextHolder.getContext()).b();
            imagePreload.a(imageUri);
            imagePreload.a(new c.c.a.q.j.c_2<Bitmap>() {
                @Override
                public void c(Drawable placeholder) {
                }

                @Override
                public void a(Bitmap resource, c.c.a.q.k.b_2<? super Bitmap> glideAnimation) {
                    ContentNode node = NodeStoreHolder.getInstance().getNode(coreMarker.getId());
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(coreMarker.getLatLng());
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(resource));
                    markerOptions.b(node.getTitle());
                    markerOptions.a(node.getSubtitle());
                    final Marker newMarker = googleMap.addMarker(markerOptions);
                    mapMarkers.add(coreMarker);
                    newMarker.a(coreMarker.getId());
                    if (selectedIconActive) {
                        selectedMarker = newMarker;
                    }
                }
            });
        }
    }

    public void selectMarker(CoreMapMarker coreMarker) {
        selectedMarkerId = coreMarker.getId();
        Location location = new Location("location");
        location.setLatitude(coreMarker.getLatLng().b);
        location.setLongitude(coreMarker.getLatLng().c);
        centerCameraOn(location);
    }

    @Override
    public boolean a(Marker marker) {
        marker.c();
        return true;
    }

    public void centerCameraOn(Location location) {
        final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (googleMap != null && E()) {
            e().runOnUiThread(new Runnable() {
                public void run() {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15),
                            w().getInteger(R.integer.map_animation_duration_ms), null);
                }
            });
        }
    }

    @Override
    public void b(Marker selectedMarker) {
        String id = (String) selectedMarker.b();
        ArrayList<ContentNode> child = NodeStoreHolder.getInstance().getChildNodes(id);
        nodeClickHandler.navigateToNode(child.get(0).getId());
    }

    @Override
    public void c(Bundle savedInstanceState) {
        super.c(savedInstanceState);
        TypedValue startZoomResult = new TypedValue();
        w().getValue(R.dimen.start_zoom, startZoomResult, true);
        startZoom = startZoomResult.getFloat();
        TypedValue startLatResult = new TypedValue();
        w().getValue(R.dimen.start_latitude, startLatResult, true);
        float startLat = startLatResult.getFloat();
        TypedValue startLngResult = new TypedValue();
        w().getValue(R.dimen.start_longitude, startLngResult, true);
        float startLng = startLngResult.getFloat();
        startLatLng = new LatLng(startLat, startLng);
        nodeClickHandler = new NavigationEngine(e());
    }

    public void refreshLocationLayer() {
        try {
            if (googleMap != null && mapReady && permissionChecker.hasLocationPermission()) {
                googleMap.b(true);
                regionChangeTracker.requestUserLocation();
            }
        } catch (SecurityException e) {
        }
    }

    private class RegionRefreshTask extends TimerTask {
        @Override
        public void run() {
            if (E()) {
                e().runOnUiThread(new Runnable() {
                    public void run() {
                        if (autoFollow)
                            regionChangeTracker.fetchMarkersNear(getVisibleBounds());
                    }
                });
            }
        }
    }

}
