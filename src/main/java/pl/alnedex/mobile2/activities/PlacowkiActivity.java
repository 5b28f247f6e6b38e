/*
 * Shows a map centred on the user's position, with the current order's nearby branches drawn as
 * clustered markers. onCreate sets up the views and asks the map fragment for its map. onMapReady
 * creates the cluster manager and calls checkLocation, which requests permission, opens location
 * settings, or gets a position from the last known location or a single live update. Each position
 * goes to moveToLocation, which adds a marker, moves the camera and rebuilds the branch markers
 * within a radius of it. Permission results and onResume call checkLocation again, so these steps
 * can run more than once.
 */
package pl.alnedex.mobile2.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pl.alnedex.mobile2.R;
import pl.alnedex.mobile2.di.App;
import pl.alnedex.mobile2.model.PushMessage;
import pl.alnedex.mobile2.theme.ThemeColors;
import pl.alnedex.mobile2.utils.ThemeManager;
import pl.alnedex.mobile2.utils.cluster.BranchClusterRenderer;
import pl.alnedex.mobile2.utils.cluster.BranchMarker;

/**
 * Map screen for branches near the user. The map arrives asynchronously in onMapReady; until then map
 * and clusterManager are null, so anything that draws must run after it.
 */
public class PlacowkiActivity extends BaseActivity implements androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback, OnMapReadyCallback {

    /**
     * Looked up in initViews; initMap calls getMapAsync on it, so initViews must run before
     * initMap.
     */
    SupportMapFragment mapFragment;
    private ImageView toolbarImage;
    private TextView toolbarText;
    private FrameLayout toolbarMenu;
    /**
     * Built in onMapReady and null before then; showPlacesNear and addBranchMarkers depend on it
     * being set.
     */
    private com.google.maps.android.clustering.ClusterManager<BranchMarker> clusterManager;
    private com.google.android.gms.maps.GoogleMap map;
    private com.google.android.gms.location.FusedLocationProviderClient locationClient;
    /**
     * Replaced in onCreate by the R.string.bank_knr resource; addBranchMarkers compares it to
     * choose the search radius.
     */
    private String bankKnr = "0000";

    private String toolbarTextColor = "#414141";

    int theme = R.style.LightTheme;
    /**
     * Request code sent with the location permission request; onRequestPermissionsResult ignores
     * results that carry any other code.
     */
    int locationRequestCode = 44;
    /**
     * Set once the settings screen has been opened, so later checkLocation calls, such as from
     * onResume after coming back, only show the toast.
     */
    private boolean locationSettingsOpened = false;

    /**
     * Receives the position from requestLocationUpdates; that request is capped at one update, so
     * this moves the map at most once per request.
     */
    private com.google.android.gms.location.LocationCallback locationCallback = new com.google.android.gms.location.LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // LocationResult.getLastLocation gives the newest location in the delivered batch.
            Location location = locationResult.getLastLocation();
            moveToLocation(location.getLatitude(), location.getLongitude());
        }
    };


    @Override
    protected void attachBaseContext(Context newBase) {
        // The activity's resources and strings come from the context returned by
        // App.localeWrapper.wrap.
        super.attachBaseContext(App.localeWrapper.wrap(newBase));
    }

     @Override
     protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);

         // FLAG_SECURE keeps the window out of screenshots and non-secure displays when the
         // app-level setting asks for it.
         if (App.component.app().isSecureScreen()) {
             getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
         }

         getWindow().setStatusBarColor(ThemeColors.getInstance().getAccentColor());
         ThemeManager.applyTheme(this);

         setContentView(R.layout.activity_placowki);

         bankKnr = getResources().getString(R.string.bank_knr);

         // Client used by checkLocation; requestLocationUpdates replaces it with a new instance
         // before it requests updates.
         locationClient = LocationServices.getFusedLocationProviderClient(this);

         initViews();
         initMap();
     }

    private void initViews() {

        // LightTheme stays in effect when resolveThemeResId throws, because the catch below is
        // empty.
        theme = R.style.LightTheme;

        try {
            theme = App.component.clock().resolveThemeResId(this);
        } catch (Exception ex) {

        }

        // Reads the text2pom attribute from the resolved style as a string; the TypedArray must be
        // recycled once it has been read.
        TypedArray defaultColors = this.getTheme().obtainStyledAttributes(theme, new int[]{R.attr.text2pom});
        toolbarTextColor = defaultColors.getString(0);
        defaultColors.recycle();

        toolbarImage = findViewById(R.id.new_toolbar_image);
        toolbarText = findViewById(R.id.new_toolbar_text);
        toolbarMenu = findViewById(R.id.new_toolbar_menu);

        setupToolbar();

        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
    }

    private void setupToolbar() {

        toolbarText.setText(getString(R.string.placowki));
        toolbarMenu.setVisibility(View.GONE);

        // The back image gets the accent colour; tapping it only finishes this activity.
        androidx.core.graphics.drawable.DrawableCompat.setTint(toolbarImage.getDrawable(), ThemeColors.getInstance().getAccentColor());

        toolbarImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initMap() {
        // Registers this activity so onMapReady receives the map once it is ready.
        mapFragment.getMapAsync((OnMapReadyCallback) this);
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {

        map = googleMap;

        // ClusterManager needs the map, so it can only be created here; checkLocation follows so
        // that any position found can be drawn straight away.
        clusterManager = new com.google.maps.android.clustering.ClusterManager<>(this, map);

        checkLocation();
    }

    /**
     * Without permission it asks for it. With permission but no enabled provider, it shows a toast
     * and opens location settings the first time only. Otherwise it uses the last known location and falls back to
     * live updates when that is null.
     */
    private void checkLocation() {

        if (hasLocationPermission()) {
            if (isLocationEnabled()) {
                // The result is null when the fused provider has no cached fix; that case falls
                // back to one live update instead of moving the map.
                locationClient.getLastLocation().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(Task<Location> task) {
                        Location location = task.getResult();
                        if (location == null) {
                            requestLocationUpdates();
                        } else {
                            moveToLocation(location.getLatitude(), location.getLongitude());
                        }
                    }
                });
            } else {
                // The toast appears on every call made while no provider is enabled; only the
                // settings screen is limited to one opening.
                Toast.makeText(this, "Proszę włączyć usługę lokalizacji...", Toast.LENGTH_LONG).show();
                if (!locationSettingsOpened) {
                    locationSettingsOpened = true;
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            }
        } else {
            requestLocationPermission();
        }
    }

    private void requestLocationUpdates() {

        // Asks for high-accuracy fixes every 5000 ms; setMaxUpdates(1) ends the request after the
        // first location, so locationCallback fires at most once per call.
        LocationRequest.Builder locationRequestBuilder = new LocationRequest.Builder(5000L)
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setMinUpdateIntervalMillis(5000L)
                .setMaxUpdateDelayMillis(5000L)
                .setMaxUpdates(1);
        locationClient = LocationServices.getFusedLocationProviderClient(this);
        locationClient.requestLocationUpdates(locationRequestBuilder.build(), locationCallback, Looper.myLooper());
    }

    private boolean hasLocationPermission() {
        // Both coarse and fine location must be granted; if only coarse is granted, checkLocation
        // asks for both again.
        return androidx.core.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && androidx.core.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermission() {
        androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION},
                locationRequestCode);
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );
        // Location counts as enabled if either the GPS provider or the network provider is on.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER ) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == locationRequestCode) {
            // Only the first entry is checked, which is coarse location in the requested array;
            // checkLocation then checks both permissions again and asks again if fine is still
            // missing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkLocation();
            }
        }
    }

    @Override
    public void onModel(PushMessage message) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Requires map to be set, because moveToLocation draws on it; onMapReady runs the first
        // check itself. This also picks up a provider the user enabled in settings.
        if (map != null && hasLocationPermission()) {
            checkLocation();
        }
    }

    /**
     * Puts a marker with default-marker hue 30 at the position, moves the camera there at zoom 15,
     * then loads the branches around that point.
     */
    private void moveToLocation(double latitude, double longitute) {

        com.google.android.gms.maps.model.MarkerOptions markerOptions = new com.google.android.gms.maps.model.MarkerOptions();
        markerOptions.position(new LatLng(latitude, longitute));
        markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.defaultMarker(30.0F));

        com.google.android.gms.maps.model.Marker marker = map.addMarker(markerOptions);
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15.0F));

        showPlacesNear(marker.getPosition());
    }

    private void showPlacesNear(LatLng position) {

        // The renderer is set before items are added, and cluster() runs last, so the first
        // clustering uses BranchClusterRenderer.
        initClusterRenderer();
        addBranchMarkers(position);
        setClusterListeners();
        // ClusterManager implements the map's camera-idle and marker-click listeners, so it
        // re-clusters when the camera stops and passes marker taps to the cluster click listener.
        map.setOnCameraIdleListener((com.google.android.gms.maps.GoogleMap.OnCameraIdleListener) clusterManager);
        map.setOnMarkerClickListener((com.google.android.gms.maps.GoogleMap.OnMarkerClickListener) clusterManager);
        clusterManager.cluster();
    }

    /**
     * Centres the camera on the tapped cluster without changing zoom; returning true marks the
     * click as handled, so ClusterManager's default cluster-click handling does not run.
     */
    private boolean onClusterClick(com.google.maps.android.clustering.Cluster<BranchMarker> cluster) {

        Collection<BranchMarker> markers = cluster.getItems();
        List<String> branchNames = new ArrayList<>();
        for (BranchMarker branchMarker : markers) {
            branchNames.add(branchMarker.getTitle());
        }

        map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(cluster.getPosition()), new com.google.android.gms.maps.GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {

            }

            @Override
            public void onCancel() {
            }
        });

        return true;
    }

    private void addBranchMarkers(LatLng position) {

        // Cleared first so a later call with a new position does not keep branches found around an
        // earlier one.
        clusterManager.clearItems();

        // The radius is 100000 when bankKnr equals "9511" (case-insensitive), otherwise 25000. It
        // is compared against computeDistanceBetween's result in that same unit.
        int distance = bankKnr.equalsIgnoreCase("9511") ? 100000 : 25000;

        // Each branch of the session's current order is measured from position in metres with
        // SphericalUtil; for example, a branch 30000 m away is skipped with radius 25000 but kept
        // with 100000.
        for (int i = 0; i < App.component.session().getCurrentOrder().getBranches().size(); i++) {

            LatLng latLng = new LatLng(App.component.session().getCurrentOrder().getBranches().get(i).getLatitude(), App.component.session().getCurrentOrder().getBranches().get(i).getLongitude());
            double placeDistance = SphericalUtil.computeDistanceBetween(position, latLng);

            if (placeDistance > distance) {
                continue;
            }

            // Branch type chooses the rotation given to BranchMarker: 0 or 1 give 120, 2 or 3 give
            // 0, 4 or 5 give 240, 100 gives 60, 200 gives 270, and any other type keeps the
            // initial 120.
            float rotation = 120;
            switch (App.component.session().getCurrentOrder().getBranches().get(i).getType()) {
                case 0:
                case 1:
                    rotation = 120;
                    break;
                case 2:
                case 3:
                    rotation = 0;
                    break;
                case 4:
                case 5:
                    rotation = 240;
                    break;
                case 100:
                    rotation = 60;
                    break;
                case 200:
                    rotation = 270;
                    break;
            }

            // Marker title is the branch name, which onClusterClick reads back from each item of a
            // cluster.
            BranchMarker branchMarker = new BranchMarker(new LatLng(App.component.session().getCurrentOrder().getBranches().get(i).getLatitude(), App.component.session().getCurrentOrder().getBranches().get(i).getLongitude()), App.component.session().getCurrentOrder().getBranches().get(i).getName(), rotation);
            clusterManager.addItem(branchMarker);
        }
    }


    private void initClusterRenderer() {
        BranchClusterRenderer clusterRenderer = new BranchClusterRenderer<>(this, map, clusterManager);
        clusterManager.setRenderer(clusterRenderer);
    }

    private void setClusterListeners() {
        // Routes cluster taps to onClusterClick, whose return value decides whether the default
        // handling runs.
        clusterManager.setOnClusterClickListener(cluster -> PlacowkiActivity.this.onClusterClick(cluster));
    }

}
