/*
 * Lets the user set on a map the location of the current user's page, or of one address inside one
 * of its extras. Once the map is ready, a dialog asks whether to find coordinates from a typed
 * address. Yes opens the search field, whose submit geocodes the text and places a single marker.
 * No fills the field with the stored address, centres the map on the stored coordinates and sets
 * up the my-location layer. A long press also places that marker, and tapping its info window
 * reverse-geocodes the point, writes address text and coordinates into the chosen record and
 * closes the screen.
 */
package net.melronex.youdive.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.AddressRecord;
import net.melronex.youdive.model2.PurchasedItem;
import net.melronex.youdive.model2.UserProfile;

public class CreatePageLocationActivity extends BaseActivity implements DialogInterface.OnClickListener, MapboxMap.OnInfoWindowClickListener, MapboxMap.OnMapLongClickListener {
    /**
     * ServerSync's current user; it is edited directly whenever address is null.
     */
    private UserProfile     page;
    /**
     * The address being edited, or null when the page's own location is edited.
     */
    private AddressRecord   address;
    private PurchasedItem   extra;
    private MapView         mapView;
    private MapboxMap       map;
    /**
     * Created on the first long press or successful search and reused afterwards, so this screen
     * adds only one marker to the map.
     */
    private MarkerViewOptions markerOptions;
    private LinearLayout    textHolder;
    private EditText        pageText;

    /**
     * Persists the choice under "location_services" in the "Map" preferences and applies it to the
     * map. map must already be set, which holds for both callers because they run after
     * onMapReady.
     */
    private void saveLocationServices(boolean value) {
        SharedPreferences.Editor editor = getSharedPreferences("Map", MODE_PRIVATE).edit();
        editor.putBoolean("location_services", value);
        editor.apply();
        map.setMyLocationEnabled(value);
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.none, R.anim.slide_out);
    }

    public void onCancelClick(View v) {
        // Undoes what onClick shows: re-enables the map, hides the search field and closes the
        // keyboard of whichever view has focus.
        mapView.setEnabled(true);
        mapView.requestFocus();
        textHolder.setVisibility(View.GONE);
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // "Yes" in the dialog: let the user type an address to search for
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The map stays disabled while the search field is open, and onCancelClick re-enables it.
        mapView.setEnabled(false);
        textHolder.setVisibility(View.VISIBLE);
        pageText.requestFocus();
        pageText.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(pageText, 0);
            }
        }, 200);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_create_page_location);
        page = ServerSync.getInstance().currentUser;
        textHolder = (LinearLayout) findViewById(R.id.page_text_holder);
        pageText = (EditText) findViewById(R.id.page_text);
        pageText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action submits; other editor actions return false and get the
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onSubmitClick(null);
                    handled = true;
                }
                return handled;
            }
        });
        Intent intent = getIntent();
        // Both extras must be present, or the screen closes at once without setting up a map.
        if (intent == null || !intent.hasExtra("address_index") || !intent.hasExtra("extra_index")) {
            finish();
            overridePendingTransition(R.anim.none, R.anim.slide_out);
        } else {
            int extraIndex = intent.getIntExtra("extra_index", -1);
            int addressIndex = intent.getIntExtra("address_index", -1);
            // A value of -1 in either index means the page's own location is edited, so extra and
            // address stay null. For example, extra_index 2 with address_index 0 edits the first
            // address of the third extra.
            if (extraIndex != -1 && addressIndex != -1) {
                extra = page.extras.get(extraIndex);
                address = extra.addresses.get(addressIndex);
            }
            mapView = (MapView) findViewById(R.id.page_map);
            mapView.onCreate(savedInstanceState);
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(MapboxMap mapboxMap) {
                    map = mapboxMap;
                    map.setOnMapLongClickListener(CreatePageLocationActivity.this);
                    map.setOnInfoWindowClickListener(CreatePageLocationActivity.this);
                    // Start coordinates come from the chosen address if there is one, else from
                    // the page. They are final so the dialog's button handler can read them.
                    final double latitude = address == null ? page.latitude : address.latitude;
                    final double longitude = address == null ? page.longitude : address.longitude;
                    new AlertDialog.Builder(CreatePageLocationActivity.this).setTitle(R.string.app_name).setMessage(R.string.dialog_calculateCoordinatesFromAddress).setPositiveButton(R.string.label_yes, CreatePageLocationActivity.this).setNegativeButton(R.string.label_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // For No, the field shows the stored address text and the camera eases
                            // to the stored point at zoom 11, unless either coordinate is exactly
                            // 0, which counts as unset.
                            pageText.setText(address == null ? page.address : address.address);
                            if (latitude != 0 && longitude != 0)
                                map.easeCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 11));
                            SharedPreferences prefs = getSharedPreferences("Map", MODE_PRIVATE);
                            // With no saved choice, location is saved and enabled as true if
                            // coarse location is already granted. Otherwise both location
                            // permissions are requested with request code 0 and
                            // onRequestPermissionsResult decides. A saved choice is applied as it
                            // is.
                            if (!prefs.contains("location_services")) {
                                if (android.support.v4.content.ContextCompat.checkSelfPermission(CreatePageLocationActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("location_services", true);
                                    editor.apply();
                                    // This reads back the value just stored, so it always passes
                                    // true.
                                    saveLocationServices(prefs.getBoolean("location_services", false));
                                } else {
                                    android.support.v4.app.ActivityCompat.requestPermissions(CreatePageLocationActivity.this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION }, 0);
                                }
                            } else {
                                saveLocationServices(prefs.getBoolean("location_services",true));
                            }
                        }
                    }).show();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mapView != null)
            mapView.onDestroy();
    }

    @Override
    public boolean onInfoWindowClick(Marker marker) {
        // Only the first reverse-geocoding result is used. The street line fills the app's
        // map_address format with thoroughfare and house number; any null part, including city and
        // country, becomes an empty string.
        LatLng point = marker.getPosition();
        try {
            Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(point.getLatitude(), point.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                Address loc = addresses.get(0);
                String streetLine = String.format(Locale.getDefault(), getString(R.string.map_address), loc.getThoroughfare() == null ? "" : loc.getThoroughfare(),
                        loc.getSubThoroughfare() == null ? "" : loc.getSubThoroughfare());
                String city = loc.getLocality() == null ? "" : loc.getLocality();
                String country = loc.getCountryName() == null ? "" : loc.getCountryName();
                // Address text and coordinates go to the chosen address when there is one, else to
                // the page.
                if (address == null) {
                    page.address = streetLine;
                    page.city = city;
                    page.country = country;
                } else {
                    address.address = streetLine;
                    address.city = city;
                    address.country = country;
                }
            }
            // Coordinates are stored even when geocoding found nothing, and the screen closes
            // either way.
            if (address == null) {
                page.latitude = point.getLatitude();
                page.longitude = point.getLongitude();
            } else {
                address.latitude = point.getLatitude();
                address.longitude = point.getLongitude();
            }
            onBackPressed();
        } catch (IOException e) {
            e.printStackTrace();
            if (address == null) {
                page.latitude = point.getLatitude();
                page.longitude = point.getLongitude();
            } else {
                address.latitude = point.getLatitude();
                address.longitude = point.getLongitude();
            }
            onBackPressed();
        }
        // Returns false, so the click is not reported as consumed.
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onMapLongClick(LatLng point) {
        // The marker is added only once, and later presses just move it. Its title is the
        // coordinates formatted in the default locale, e.g. 47.5 and 8.25 give "47.500000,
        // 8.250000".
        if (markerOptions == null) {
            markerOptions = new MarkerViewOptions().snippet(getString(R.string.map_clickToUseCoordinates)).position(point);
            map.addMarker(markerOptions);
        }
        MarkerView marker = markerOptions.getMarker();
        marker.setPosition(point);
        marker.setTitle(String.format(Locale.getDefault(), "%f, %f", point.getLatitude(), point.getLongitude()));
        // The search text is cleared once the marker marks a pressed point.
        pageText.setText("");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null)
            mapView.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 is the location request made in the dialog handler. Only the first
        // result, coarse location, decides the value, which is also saved. An empty result, as
        // from a cancelled request, saves false.
        if (requestCode == 0)
            saveLocationServices(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null)
            mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null)
            mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    public void onSubmitClick(View v) {
        // The search field and keyboard close before geocoding, and are reopened below only when
        // no usable result is found.
        onCancelClick(null);
        try {
            Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
            // Forward-geocodes the typed text, keeping at most one result.
            List<Address> addresses = geocoder.getFromLocationName(pageText.getText().toString(), 1);
            boolean located = false;
            if (addresses != null && addresses.size() > 0) {
                Address loc = addresses.get(0);
                // A result with a latitude or longitude of exactly 0 is treated as not found. A
                // usable result moves or creates the single marker and jumps the camera to it at
                // zoom 15.
                if (loc.getLatitude() != 0 && loc.getLongitude() != 0) {
                    LatLng point = new LatLng(loc.getLatitude(), loc.getLongitude());
                    if (markerOptions == null) {
                        markerOptions = new MarkerViewOptions().snippet(getString(R.string.map_clickToUseCoordinates)).position(point);
                        map.addMarker(markerOptions);
                    }
                    MarkerView marker = markerOptions.getMarker();
                    marker.setPosition(point);
                    marker.setTitle(String.format(Locale.getDefault(), "%f, %f", point.getLatitude(), point.getLongitude()));
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 15));
                    located = true;
                }
            }
            // Nothing found: show the search field again
            if (!located) {
                mapView.setEnabled(false);
                textHolder.setVisibility(View.VISIBLE);
                pageText.requestFocus();
            }
        } catch (IOException e) {
            // On a geocoder I/O failure only the stack trace is printed, and the search field
            // stays closed.
            e.printStackTrace();
        }
    }
}
