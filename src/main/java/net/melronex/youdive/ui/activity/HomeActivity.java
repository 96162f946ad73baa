/*
 * Drives the main map screen: it loads places through ServerSync, draws their locations as Mapbox
 * markers that merge into numbered clusters when they overlap on screen, and offers a search bar
 * whose text is matched by name, city and country into a proposals list. Place lists reach the map
 * through updatePlaces, which stores the list and starts refreshMarkers on a new thread;
 * refreshMarkers groups locations off the UI thread and then swaps the markers on it. Selections
 * flow through selectedPlaces, resultPlaces/resultIndexes and selectedGroup, which the two inner
 * adapters read to render the proposals list and the horizontal or vertical results strip. Map
 * readiness and database sync can finish in either order, so whichever finishes second applies the
 * places. ServerSync.lastIndex carries a chosen location index between this screen, UserActivity
 * and refreshMarkers.
 */
package net.melronex.youdive.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Projection;
import com.mapbox.services.android.telemetry.location.LocationEngineListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import net.melronex.appcore.connector.Connector;
import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.youdive.R;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.AddressRecord;
import net.melronex.youdive.model2.EventRecord;
import net.melronex.youdive.model2.MarkerHolder;
import net.melronex.youdive.model2.PoiRecord;
import net.melronex.youdive.model2.PurchasedItem;
import net.melronex.youdive.model2.UserProfile;
import net.melronex.youdive.ui.view.LoadingView;

import org.lucasr.twowayview.TwoWayView;

public class HomeActivity extends BaseActivity {
    /**
     * Created in onCreate and used to turn bitmaps into marker icons.
     */
    private IconFactory iconFactory = null;
    /**
     * Maps a Mapbox marker id to the group that marker shows; rebuilt on each marker refresh and
     * read by the marker click listener and by the cluster icon download callback.
     */
    private HashMap<Long, MarkerHolder> markerGroups = new HashMap<>();
    /**
     * Icon cache keyed by cluster size n, with key 0 holding the default marker bitmap from
     * ServerSync; cleared in onLowMemory and refilled lazily by refreshMarkers.
     */
    private HashMap<Integer, Icon> icons = new HashMap<>();
    private LoadingView loadingView;
    private MapView mapView;
    private ImageButton listButton;
    private ImageButton myLocationButton;
    private ResultsAdapter resultsAdapter;
    private TwoWayView resultsList;
    private LinearLayout searchBar;
    private FrameLayout searchFieldHolder;
    private ListView proposalsList;
    private FrameLayout.LayoutParams proposalsParams;
    private ViewGroup filterHolder;
    private Button filterCityButton;
    private Button filterCountryButton;
    private Button filterNameButton;
    private EditText searchField;
    private ImageButton searchBackButton;
    private ImageButton searchButton;
    private ImageButton menuButton;
    /**
     * Holds the proposals shown under the search field while typing, and after a pick the single
     * chosen place; onSearchClick turns its entries into result cards and map markers.
     */
    private ArrayList<UserProfile> selectedPlaces = new ArrayList<>();
    private float density;
    /**
     * True between a keystroke and the arrival of the matching results; while set, the proposals
     * list shows a spinner row and its item click listener ignores taps.
     */
    private boolean proposalsLoading;
    private ArrayAdapter<UserProfile> proposalAdapter;
    private ArrayList<UserProfile> places;
    /**
     * Category id to category, taken from ServerSync in updatePlaces; a place with no entry here,
     * or whose category has shown set to false, gets no marker and no list row.
     */
    private TreeMap<String, PoiRecord> categories;
    /**
     * The marker cluster the user tapped; while non-null the results strip lists its items instead
     * of resultPlaces, and a tap on empty map sets it back to null.
     */
    private MarkerHolder selectedGroup;
    private com.mapbox.services.android.telemetry.location.LocationEngine locationEngine;
    /**
     * resultPlaces and resultIndexes are parallel lists: entry k shows location resultIndexes[k]
     * of place resultPlaces[k], so a place with three locations appears three times.
     */
    private ArrayList<UserProfile> resultPlaces = new ArrayList<>();
    private ArrayList<Integer> resultIndexes = new ArrayList<>();
    /**
     * Marker edge in pixels, reset in onCreate to 50dp (150px at density 3); locations whose
     * screen points fall inside an existing group's area of this size merge into one marker.
     */
    private float markerSize = 50;
    /**
     * Doubles as the open/closed state of the search bar: search_button_round means closed,
     * search_button means open; onActivityResult reads it to restore button visibility.
     */
    private int searchButtonDrawable;
    /**
     * Snapshot of the places and the search text taken before a place is selected, so
     * onSearchBackClick can return to the earlier search.
     */
    private ArrayList<UserProfile> previousPlaces = new ArrayList<>();
    private String previousSearch;
    /**
     * Set just before a search result is put on the map; makes refreshMarkers include off-screen
     * locations and fit the camera to them once, after which it is cleared.
     */
    private boolean fitCameraPending;
    private MapboxMap mapboxMap;
    /**
     * Last camera position seen by the change listener, used to skip a refresh when the reported
     * position equals the previous one.
     */
    private CameraPosition lastCameraPosition;

    /**
     * Installs a new place list and the current categories, keeps the result strip pointing at the
     * objects of the new list, then recomputes markers on a new thread so the projection and
     * grouping work stays off the UI thread.
     */
    private void updatePlaces(ArrayList<UserProfile> places) {
        categories = ServerSync.getInstance().categories;
        this.places = places;

        // Replace the shown results with the matching instances of the new list
        for (int i = resultPlaces.size() - 1; i >= 0; i--) {
            UserProfile place = resultPlaces.get(i);

            for (UserProfile newPlace : this.places) {
                if (newPlace.uid.compareTo(place.uid) == 0) {
                    // Inserting at i shifts the old entry to i + 1, which is then removed, so
                    // index i keeps its slot and the backward loop is unaffected; matching is by
                    // uid, and resultIndexes is not touched.
                    this.resultPlaces.add(i, newPlace);
                    this.resultPlaces.remove(i + 1);
                    break;
                }
            }
        }
        // Resetting to horizontal returns the strip to its single-row layout whenever the place
        // list changes.
        resultsList.setOrientation(TwoWayView.Orientation.HORIZONTAL);
        resultsList.requestLayout();
        resultsAdapter.notifyDataSetChanged();

        new Thread(new Runnable() {
            @Override
            public void run() {
                refreshMarkers();
            }
        }).start();

    }

    /**
     * Makes one place the current search: saves the previous list and text for onSearchBackClick,
     * writes the place as "name, address" into the field, and lists one result card per location
     * of the place.
     */
    public void selectPlace(UserProfile place) {
        previousPlaces.clear();
        previousPlaces.addAll(places);
        previousSearch = searchField.getText().toString();
        // Multi-line addresses become one line, e.g. "Harbor 1\nNorth" turns into "Harbor 1,
        // North"; with an empty address the separating comma is dropped too.
        String address = place.address.replaceAll("\n", ", ");
        searchField.setText(String.format("%s%s%s", place.name, address.length() == 0 ? "" : ", ", address));
        selectedPlaces.clear();
        selectedPlaces.add(place);
        // When the search bar is not visible, the first onSearchClick only opens it and the second
        // one, with non-empty text, runs the search branch; when the bar is already open, only the
        // second call runs and it searches at once.
        if (searchFieldHolder.getVisibility() != View.VISIBLE)
            onSearchClick(null);
        onSearchClick(null);

        resultsList.setOrientation(TwoWayView.Orientation.HORIZONTAL);
        resultsList.requestLayout();
        // onSearchClick may leave the results empty when one place is selected and a location
        // index is pending, so they are rebuilt here with one card per location of the chosen
        // place.
        resultPlaces.clear();
        resultIndexes.clear();
        for (int i = 0; i < place.locations.size(); i++) {
            resultPlaces.add(place);
            resultIndexes.add(i);
        }
        resultsAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 98 returns from CategoriesActivity, 99 from MenuActivity and 100 from UserActivity;
        // 98 and 99 first restore the controls that were hidden before launch.
        if (requestCode == 98) {
            // The round drawable means the search bar was closed: the menu shows and the back
            // button hides, otherwise the reverse. The lines below chain off each other, so the
            // field holder and the proposals follow the back button and the filters take the
            // opposite state.
            menuButton.setVisibility(searchButtonDrawable == R.drawable.search_button_round ? View.VISIBLE : View.INVISIBLE);
            searchButton.setVisibility(View.VISIBLE);
            searchBackButton.setVisibility(searchButtonDrawable == R.drawable.search_button_round ? View.INVISIBLE : View.VISIBLE);
            searchFieldHolder.setVisibility(searchBackButton.getVisibility());
            proposalsList.setVisibility(searchFieldHolder.getVisibility());
            filterHolder.setVisibility(proposalsList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            // The my-location button comes back only with the search bar closed and tag 1, which
            // toggleLocationServices sets while location is enabled.
            myLocationButton.setVisibility(searchBackButton.getVisibility() == View.INVISIBLE && myLocationButton.getTag() != null && (int) myLocationButton.getTag() == 1 ? View.VISIBLE : View.GONE);
            listButton.setVisibility(searchBackButton.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.GONE);

            // Saves the database and rebuilds the markers on a new thread, so after the categories
            // screen the map is drawn again from the current category states.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ServerSync.getInstance().saveDatabase(HomeActivity.this);
                    refreshMarkers();
                }
            }).start();
        } else if (requestCode == 99) {
            menuButton.setVisibility(searchButtonDrawable == R.drawable.search_button_round ? View.VISIBLE : View.INVISIBLE);
            searchButton.setVisibility(View.VISIBLE);
            searchBackButton.setVisibility(searchButtonDrawable == R.drawable.search_button_round ? View.INVISIBLE : View.VISIBLE);
            searchFieldHolder.setVisibility(searchBackButton.getVisibility());
            proposalsList.setVisibility(searchFieldHolder.getVisibility());
            filterHolder.setVisibility(proposalsList.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            myLocationButton.setVisibility(searchBackButton.getVisibility() == View.INVISIBLE && myLocationButton.getTag() != null && (int) myLocationButton.getTag() == 1 ? View.VISIBLE : View.GONE);
            listButton.setVisibility(searchBackButton.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.GONE);
        } else if (requestCode == 100) {
            // Result code 100 means a location was picked in UserActivity; guestUser and
            // lastIndex, set by the results click listener before launch, say which place and
            // which location.
            if (resultCode == 100) {
                previousPlaces.clear();
                previousPlaces.addAll(places);
                previousSearch = searchField.getText().toString();
                UserProfile place = ServerSync.getInstance().guestUser;
                // Uses the address of the picked location, not the place's own address, for the
                // search text.
                String address = place.locations.get(ServerSync.getInstance().lastIndex).address.replaceAll("\n", ", ");
                searchField.setText(String.format("%s%s%s", place.name, address.length() == 0 ? "" : ", ", address));
                selectedPlaces.clear();
                selectedPlaces.add(place);
                // Same double call as in selectPlace. With v null, one selected place and
                // lastIndex set, onSearchClick leaves the cards empty, and refreshMarkers later
                // shows only the location at lastIndex and resets it to -1.
                if (searchFieldHolder.getVisibility() != View.VISIBLE)
                    onSearchClick(null);
                onSearchClick(null);

            } else {
                // Any other result clears the picked location, so later marker refreshes show
                // every location again.
                ServerSync.getInstance().lastIndex = -1;
            }
        }
    }

    /**
     * Hides every overlay control and the keyboard, then opens CategoriesActivity with request
     * code 98; onActivityResult brings the controls back.
     */
    public void onCategoriesClick(View v) {
        menuButton.setVisibility(View.INVISIBLE);
        searchButton.setVisibility(View.INVISIBLE);
        searchBackButton.setVisibility(View.INVISIBLE);
        searchFieldHolder.setVisibility(View.INVISIBLE);
        proposalsList.setVisibility(View.INVISIBLE);
        filterHolder.setVisibility(View.GONE);
        myLocationButton.setVisibility(View.INVISIBLE);
        listButton.setVisibility(View.INVISIBLE);

        // The keyboard is closed through whichever view holds focus; with no focused view there is
        // nothing to hide.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        startActivityForResult(new Intent(this, CategoriesActivity.class), 98);
        overridePendingTransition(R.anim.slide_in, R.anim.none);
    }

    /**
     * Wires the map, the results strip, the search field and its filters, then starts preparing
     * and syncing the database; map setup and data loading run in parallel and meet through the
     * places field and updatePlaces.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        density = getResources().getDisplayMetrics().density;

        loadingView = (LoadingView) findViewById(R.id.loading);

        // Activated here so toggleLocationServices can read the last location and register
        // listeners on it later.
        locationEngine = com.mapbox.mapboxsdk.location.LocationSource.getLocationEngine(this);
        locationEngine.activate();

        // Converts the 50dp marker size to pixels, e.g. 150px on a density-3 screen.
        markerSize = 50 * getResources().getDisplayMetrics().density;
        iconFactory = IconFactory.getInstance(HomeActivity.this);

        Intent intent = getIntent();
        // A deep link with the app's custom scheme carries a place uid as its URI host; any other
        // intent leaves placeId null and nothing is preselected.
        final String placeId = intent != null && intent.getScheme() != null && intent.getScheme().compareTo("youdive") == 0 ? intent.getData().getHost() : null;

        mapView = (MapView) findViewById(R.id.mapview);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                // Other code checks this field for null to know whether the map is ready yet.
                HomeActivity.this.mapboxMap = mapboxMap;

                HomeActivity.this.mapboxMap.getMyLocationViewSettings().setBackgroundTintColor(Color.WHITE);
                HomeActivity.this.mapboxMap.getMyLocationViewSettings().setForegroundTintColor(0xFF2861F6);

                // Tapping a cluster marker lists its places in the strip; taps on markers not in
                // markerGroups change nothing, and returning false leaves the tap to the map's
                // default handling.
                HomeActivity.this.mapboxMap.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        MarkerHolder group = markerGroups.get(marker.getId());

                        if (group != null) {
                            resultsList.setOrientation(TwoWayView.Orientation.HORIZONTAL);
                            resultsList.requestLayout();

                            selectedGroup = group;
                            resultsAdapter.notifyDataSetChanged();
                        }

                        return false;
                    }
                });

                HomeActivity.this.mapboxMap.setOnCameraChangeListener(new MapboxMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition position) {
                        // Rebuilds markers on a new thread for each distinct camera position; a
                        // position equal to the last one is skipped.
                        if (HomeActivity.this.mapboxMap != null && (lastCameraPosition == null || !lastCameraPosition.equals(position))) {
                            lastCameraPosition = position;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshMarkers();
                                }
                            }).start();
                        }
                    }
                });
                // A tap on empty map leaves the cluster view and returns the strip to
                // resultPlaces.
                HomeActivity.this.mapboxMap.setOnMapClickListener(new MapboxMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng point) {
                        if (selectedGroup != null) {
                            selectedGroup = null;
                            resultsAdapter.notifyDataSetChanged();
                        }
                    }
                });
                // Initial camera at fixed coordinates and zoom 11, kept until a search result or
                // the user's location moves it.
                HomeActivity.this.mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.2234014, 13.3161168), 11));

                SharedPreferences prefs = getSharedPreferences("Map", MODE_PRIVATE);
                // Uses the stored choice without asking when it is off or the coarse permission is
                // already granted; with permission but no stored choice, location is enabled by
                // the default true. Otherwise both location permissions are requested with code 0,
                // handled in onRequestPermissionsResult. Example: stored false and no permission
                // gives toggleLocationServices(false, false) and no prompt.
                if (prefs.contains("location_services") && (!prefs.getBoolean("location_services", true) || android.support.v4.content.ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))
                    toggleLocationServices(prefs.getBoolean("location_services", true), false);
                else if (android.support.v4.content.ContextCompat.checkSelfPermission(HomeActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    toggleLocationServices(prefs.getBoolean("location_services", true), false);
                else
                    android.support.v4.app.ActivityCompat.requestPermissions(HomeActivity.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 0);

                // If the database sync finished first it left places set, so the map applies them
                // now and opens the deep-linked place if one was given.
                if (places != null) {
                    updatePlaces(HomeActivity.this.places);

                    if (placeId != null)
                        for (UserProfile place : places)
                            if (place != null && place.uid != null && place.uid.compareTo(placeId) == 0) {
                                selectPlace(place);
                                break;
                            }
                }
            }
        });

        listButton = (ImageButton) findViewById(R.id.list_button);
        myLocationButton = (ImageButton) findViewById(R.id.my_location_button);

        resultsAdapter = new ResultsAdapter();
        resultsList = (TwoWayView) findViewById(R.id.search_results_list);
        resultsList.setAdapter(resultsAdapter);
        // Recomputes card width and list height after each layout pass; equality checks ensure a
        // change requests one more layout, after which the values settle.
        resultsList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Cards are as wide as the list but at most 375dp, e.g. 1080px on a 1080px-wide
                // density-3 screen where 375dp is 1125px.
                int itemWidth = (int) Math.min(resultsList.getMeasuredWidth(), 375 * density);
                if (resultsAdapter.itemWidth != itemWidth) {
                    resultsAdapter.itemWidth = itemWidth;
                    resultsAdapter.notifyDataSetChanged();
                }
                if (resultsList.getOrientation() == TwoWayView.Orientation.VERTICAL) {
                    int itemCount = resultsAdapter.getCount();
                    // Each vertical row is at most 180dp tall and at most 0.6 of the list width.
                    int itemHeight = (int) Math.min(180 * density, resultsList.getMeasuredWidth() * 0.6);
                    View container = ((View) listButton.getParent());
                    // The vertical list grows with its rows but stops 50dp short of the map height
                    // left below the button container, e.g. four rows of 540px want 2160px and are
                    // capped to that free space.
                    int listHeight = (int) Math.min(itemCount * itemHeight, mapView.getMeasuredHeight() - container.getTop() - container.getMeasuredHeight() - 50 * getResources().getDisplayMetrics().density);
                    if (resultsList.getMeasuredHeight() != listHeight) {
                        resultsList.getLayoutParams().height = listHeight;
                        resultsList.requestLayout();
                    }
                } else {
                    // The horizontal strip is one row tall: min(180dp, 0.6 × width), e.g. min(540,
                    // 648) = 540px at density 3 and 1080px width.
                    int listHeight = (int) Math.min(180 * density, resultsList.getMeasuredWidth() * 0.6);
                    if (resultsList.getMeasuredHeight() != listHeight) {
                        resultsList.getLayoutParams().height = listHeight;
                        resultsList.requestLayout();
                    }
                }
            }
        });
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hands the tapped place and its location index to UserActivity through
                // ServerSync; a result code of 100 from it is handled in onActivityResult.
                ServerSync.getInstance().guestUser = resultsAdapter.getPlace(position);
                ServerSync.getInstance().lastIndex = resultsAdapter.getPlaceIndex(position);
                startActivityForResult(new Intent(HomeActivity.this, UserActivity.class), 100);
                overridePendingTransition(R.anim.slide_in, R.anim.none);
            }
        });

        // The bar is pushed down by the top inset from getTopInset so it clears the system bar
        // area.
        searchBar = (LinearLayout) findViewById(R.id.search_bar);
        ((FrameLayout.LayoutParams) searchBar.getLayoutParams()).topMargin = getTopInset();
        menuButton = (ImageButton) findViewById(R.id.menu_button);
        searchButton = (ImageButton) findViewById(R.id.search_button);
        // The search bar starts closed.
        searchButtonDrawable = R.drawable.search_button_round;
        searchBackButton = (ImageButton) findViewById(R.id.search_back_button);

        searchField = (EditText) findViewById(R.id.search_field);
        searchField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Search or Enter on key down runs the search and consumes the event; other keys
                // and key-up events pass through.
                if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    onSearchClick(null);

                    return true;
                }
                return false;
            }
        });

        searchFieldHolder = (FrameLayout) findViewById(R.id.search_field_holder);
        filterCityButton = (Button) findViewById(R.id.search_field_filter_city);
        filterCountryButton = (Button) findViewById(R.id.search_field_filter_country);
        filterNameButton = (Button) findViewById(R.id.search_field_filter_name);
        filterHolder = (ViewGroup) findViewById(R.id.search_field_filter_holder);

        // Filter states come from this activity's own preferences, defaulting to all three on, and
        // are written back in onSearchFilterClick.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        filterCityButton.setSelected(prefs.getBoolean("search_field_filter_city", true));
        filterCountryButton.setSelected(prefs.getBoolean("search_field_filter_country", true));
        filterNameButton.setSelected(prefs.getBoolean("search_field_filter_name", true));

        proposalAdapter = new ProposalAdapter();
        proposalsList = (ListView) findViewById(R.id.search_proposals_list);
        proposalsParams = (FrameLayout.LayoutParams) proposalsList.getLayoutParams();
        proposalsList.setAdapter(proposalAdapter);
        proposalsList.setVisibility(View.GONE);
        proposalsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores taps on the spinner or "no result" row: while loading, or when the row
                // index lies past selectedPlaces.
                if (!proposalsLoading && selectedPlaces.size() > position) {
                    UserProfile place = selectedPlaces.get(position);
                    String address = place.address.replaceAll("\n", ", ");
                    searchField.setText(String.format("%s%s%s", place.name, address.length() == 0 ? "" : ", ", address));

                    // Narrowing selectedPlaces to the tapped place before onSearchClick makes the
                    // search show only that place.
                    selectedPlaces.clear();
                    selectedPlaces.add(place);
                    onSearchClick(null);
                }
            }
        });

        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Refreshing the proposals adapter reruns its getCount, which shows or hides the
                // proposals list and the filters according to the new focus.
                proposalAdapter.notifyDataSetChanged();

                if (view == searchField && hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchField, 0);
                }
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Proposals are fetched only while at least one filter is on; with all three off
                // the else branch clears them.
                if (filterCityButton.isSelected() || filterCountryButton.isSelected() || filterNameButton.isSelected()) {
                    // Clears old proposals and shows the spinner row once per burst of typing;
                    // later keystrokes during loading only start new requests.
                    if (!proposalsLoading) {
                        proposalsLoading = true;
                        proposalsList.setDividerHeight(0);
                        selectedPlaces.clear();
                        proposalAdapter.notifyDataSetChanged();
                    }

                    final String query = s.toString();

                    // The query goes to searchUsers only when the name filter alone is on;
                    // otherwise null is passed and all word matching happens locally below.
                    ServerSync.getInstance().searchUsers(HomeActivity.this, filterNameButton.isSelected() && !filterCityButton.isSelected() && !filterCountryButton.isSelected() ? query : null, new ServerSync.Callback<ArrayList<UserProfile>>() {
                        @Override
                        public void onResult(String error, final ArrayList<UserProfile> places) {
                            // Locks on the activity so two result callbacks do not filter their
                            // lists at the same time.
                            synchronized (HomeActivity.this) {
                                // Loops stop early once the query text has changed again
                                for (int i = places.size() - 1; i >= 0 && searchField.getText().toString().compareTo(query) == 0; i--) {
                                    UserProfile place = places.get(i);

                                    // Drops places without a known category or whose category is
                                    // not shown.
                                    if (place.categoryId == null || !categories.containsKey(place.categoryId) || !categories.get(place.categoryId).shown)
                                        places.remove(i);
                                }
                                ArrayList<String> words = new ArrayList<>();
                                ArrayList<String> unmatched = new ArrayList<>();
                                // Lowercases the query and turns dots and commas into spaces
                                // before splitting, e.g. "Reef, Bay." becomes "reef  bay " and
                                // splits to ["reef", "", "bay"], which is ["reef", "bay"] once
                                // empty words are removed.
                                words.addAll(Arrays.asList(query.toLowerCase().replaceAll("[.,]", " ").split(" ")));
                                for (int i = words.size() - 1; i >= 0; i--)
                                    if (words.get(i).isEmpty()) words.remove(i);
                                for (int i = places.size() - 1; i >= 0 && searchField.getText().toString().compareTo(query) == 0; i--) {
                                    UserProfile place = places.get(i);

                                    unmatched.clear();
                                    unmatched.addAll(words);

                                    // Each word found in the name, the text, the category name or
                                    // an event's JSON counts as matched and is removed from unmatched.
                                    // What remains has to be matched by city or country.
                                    if (filterNameButton.isSelected()) {
                                        for (int j = unmatched.size() - 1; j >= 0 && searchField.getText().toString().compareTo(query) == 0; j--) {
                                            PoiRecord category = null;
                                            if (place.categoryId != null) {
                                                category = categories.get(place.categoryId);
                                            }
                                            boolean found = place.name.toLowerCase().contains(unmatched.get(j)) ||
                                                    place.text.toLowerCase().contains(unmatched.get(j)) ||
                                                    category != null && category.name.toLowerCase().contains(unmatched.get(j));

                                            if (!found) {
                                                for (PurchasedItem event : place.extras)
                                                    if (event.type == PurchasedItem.ContentType.EVENT && event.toJson().toString().toLowerCase().contains(unmatched.get(j))) {
                                                        found = true;
                                                        break;
                                                    }
                                            }
                                            if (found) unmatched.remove(j);
                                        }
                                    }
                                    // With the name filter off, every word stays unmatched and
                                    // must be met by city or country. Example: words ["reef",
                                    // "bay"] with "reef" in the name leave "bay", which a
                                    // location's city or country must contain, or the place is
                                    // dropped when neither of those filters is on.
                                    if (unmatched.size() > 0 && !filterCityButton.isSelected() && !filterCountryButton.isSelected()) {
                                        places.remove(i);
                                    } else if (unmatched.size() > 0 && (filterCityButton.isSelected() || filterCountryButton.isSelected())) {
                                        // Keep only the locations whose city or country matches every remaining word
                                        for (int j = place.locations.size() - 1; j >= 0 && searchField.getText().toString().compareTo(query) == 0; j--) {
                                            boolean found = true;
                                            for (String word : unmatched) {
                                                AddressRecord address = place.locations.get(j);
                                                // Each word may match either field on its own: with
                                                // both filters on, one word can hit the city and
                                                // another the country of the same location.
                                                if (!(filterCityButton.isSelected() && address != null && address.city != null && address.city.toLowerCase().contains(word) || filterCountryButton.isSelected() && address != null && address.country != null && address.country.toLowerCase().contains(word))) {
                                                    found = false;
                                                    break;
                                                }
                                            }
                                            if (!found)
                                                place.locations.remove(j);
                                        }
                                        if (place.locations.size() == 0)
                                            places.remove(i);
                                    }
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Results for an outdated query are dropped; only the response
                                    // for the current text replaces the proposals and shows
                                    // dividers when there are any.
                                    if (searchField.getText().toString().compareTo(query) == 0) {
                                        proposalsLoading = false;
                                        selectedPlaces.clear();
                                        selectedPlaces.addAll(places);
                                        proposalsList.setDividerHeight(places.size() > 0 ? 1 : 0);
                                        proposalAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // No filter selected: clears proposals and stops loading, so the list falls
                    // back to the "no result" row.
                    proposalsLoading = false;
                    selectedPlaces.clear();
                    proposalsList.setDividerHeight(0);
                    proposalAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // prepareDatabase runs first, then sync; a prepare error is shown in a dialog and syncing
        // starts once it is dismissed with OK, otherwise syncing starts at once.
        loadingView.showMessage(R.string.map_loading);
        ServerSync.getInstance().prepareDatabase(this, new ServerSync.Callback<ServerSync.DbStatus>() {
            @Override
            public void onResult(String error, ServerSync.DbStatus status) {
                // Shared sync result handler. On error the dialog appears and the loading view
                // stays. If the map isn't ready yet the users are only stored, and onMapReady
                // applies them; otherwise they are shown now and the deep-linked place, if any, is
                // selected.
                final ServerSync.Callback<Boolean> callback = new ServerSync.Callback<Boolean>() {

                    @Override
                    public void onResult(String error, Boolean success) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (error != null) {
                                    new AlertDialog.Builder(HomeActivity.this).setTitle(R.string.app_name).setMessage(error).setNeutralButton(R.string.label_ok, null).show();
                                } else {
                                    if (mapboxMap == null) {
                                        places = ServerSync.getInstance().users;
                                    } else {
                                        updatePlaces(ServerSync.getInstance().users);
                                        if (placeId != null)
                                            for (UserProfile place : places)
                                                if (place != null && place.uid != null && place.uid.compareTo(placeId) == 0) {
                                                    selectPlace(place);
                                                    break;
                                                }
                                    }
                                    loadingView.hide();
                                }
                            }
                        });
                    }
                };
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (error != null) {
                            new AlertDialog.Builder(HomeActivity.this).setTitle(R.string.app_name).setMessage(error).setNeutralButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    loadingView.showMessage(R.string.map_synchronizing);
                                    // The second argument is true only when both categories and users
                                    // already hold data.
                                    ServerSync.getInstance().sync(HomeActivity.this, ServerSync.getInstance().categories != null && ServerSync.getInstance().categories.size() > 0 && ServerSync.getInstance().users.size() > 0, callback);
                                }
                            }).show();
                        } else {
                            loadingView.showMessage(R.string.map_synchronizing);
                            ServerSync.getInstance().sync(HomeActivity.this, ServerSync.getInstance().categories != null && ServerSync.getInstance().categories.size() > 0 && ServerSync.getInstance().users.size() > 0, callback);
                        }
                    }
                });
            }
        });
    }

    /**
     * Like onStart, onResume, onPause, onStop, onSaveInstanceState and onLowMemory, this forwards
     * the lifecycle event to the MapView, which the Mapbox SDK requires of its host.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();

    }

    /**
     * Toggles the strip between a horizontal row and a vertical list. Opening the list with no
     * cluster selected and the search closed fills it with every location of every place whose
     * category is shown; closing it in that state clears those entries, which hides the strip.
     */
    public void onListClick(View v) {
        if (resultsList.getOrientation() == TwoWayView.Orientation.HORIZONTAL) {
            resultsList.setOrientation(TwoWayView.Orientation.VERTICAL);

            if (selectedGroup == null && searchBackButton.getVisibility() == View.INVISIBLE) {
                resultPlaces.clear();
                resultIndexes.clear();

                for (UserProfile place : places) {
                    Log.d(HomeActivity.class.getName(), "Got activity: " + place.toString());
                    PoiRecord category = place.categoryId != null ? this.categories.get(place.categoryId) : null;

                    // Same category filter as refreshMarkers uses, so the list matches the
                    // markers.
                    if (category == null || !category.shown)
                        continue;
                    for (int i = 0; i < place.locations.size(); i++) {
                        resultPlaces.add(place);
                        resultIndexes.add(i);
                    }
                }
            }

            int itemCount = resultsAdapter.getCount();
            int itemHeight = (int) Math.min(180 * density, resultsList.getMeasuredWidth() * 0.6);
            View container = ((View) listButton.getParent());
            // Same height rule as the global layout listener, applied at once so the list does not
            // wait for the next layout pass.
            int listHeight = (int) Math.min(itemCount * itemHeight, mapView.getMeasuredHeight() - container.getTop() - container.getMeasuredHeight() - 50 * getResources().getDisplayMetrics().density);
            if (resultsList.getMeasuredHeight() != listHeight) {
                resultsList.getLayoutParams().height = listHeight;
                resultsList.requestLayout();
            }
            resultsAdapter.notifyDataSetChanged();
        } else {
            resultsList.setOrientation(TwoWayView.Orientation.HORIZONTAL);

            if (selectedGroup == null && searchBackButton.getVisibility() == View.INVISIBLE) {
                resultPlaces.clear();
                resultIndexes.clear();
            }

            // Back to one row's height: min(180dp, 0.6 × list width).
            int listHeight = (int) Math.min(180 * density, resultsList.getMeasuredWidth() * 0.6);
            if (resultsList.getMeasuredHeight() != listHeight) {
                resultsList.getLayoutParams().height = listHeight;
                resultsList.requestLayout();
            }
        }
    }

    /**
     * Drops the cached icons; refreshMarkers recreates the default icon and downloads cluster
     * icons again when they are next needed.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
        icons.clear();
    }

    /**
     * Same as onCategoriesClick but opens MenuActivity with code 99 and a slide from the left.
     */
    public void onMenuClick(View v) {
        menuButton.setVisibility(View.INVISIBLE);
        searchButton.setVisibility(View.INVISIBLE);
        searchBackButton.setVisibility(View.INVISIBLE);
        searchFieldHolder.setVisibility(View.INVISIBLE);
        proposalsList.setVisibility(View.INVISIBLE);
        filterHolder.setVisibility(View.GONE);
        myLocationButton.setVisibility(View.INVISIBLE);
        listButton.setVisibility(View.INVISIBLE);

        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        startActivityForResult(new Intent(this, MenuActivity.class), 99);
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.none);
    }

    /**
     * Turns location on, persists that choice and moves the camera to the user.
     */
    public void onMyLocationClick(View v) {
        toggleLocationServices(true, true);
    }

    /**
     * Handles a deep link that arrives while the activity already exists: after a full sync it
     * looks up the uid among the synced users and selects that place; an unknown uid changes
     * nothing.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Uri uri = intent.getData();
        if (uri != null && uri.getScheme() != null && uri.getScheme().compareTo("youdive") == 0) {
            final String placeId = uri.getHost();

            loadingView.showMessage(R.string.map_synchronizing);
            ServerSync.getInstance().sync(HomeActivity.this, true, new ServerSync.Callback<Boolean>() {
                @Override
                public void onResult(final String error, Boolean success) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingView.hide();
                            if (error == null) {
                                UserProfile place = null;

                                for (UserProfile user : ServerSync.getInstance().users)
                                    if (user != null && user.uid != null && placeId != null && user.uid.compareTo(placeId) == 0) {
                                        place = user;
                                        break;
                                    }
                                if (place != null) selectPlace(place);
                            } else {
                                new AlertDialog.Builder(HomeActivity.this).setTitle(R.string.app_name).setMessage(error).setNeutralButton(R.string.label_ok, null).show();
                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /**
     * Request code 0 comes from onMapReady; location is enabled only if the first requested
     * permission, coarse location, was granted, and an empty result array counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 0) {
            toggleLocationServices(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED, false);
        }
    }

    /**
     * When ServerSync.changed is set the database is prepared again. An empty user list or a
     * DB_RESET status forces a full sync; otherwise changed is cleared and the stored users are
     * shown directly.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();

        if (ServerSync.getInstance().changed)
            ServerSync.getInstance().prepareDatabase(this, new ServerSync.Callback<ServerSync.DbStatus>() {
                @Override
                public void onResult(final String error, final ServerSync.DbStatus status) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (error != null)
                                new AlertDialog.Builder(HomeActivity.this).setTitle(R.string.app_name).setMessage(error).setNeutralButton(R.string.label_ok, null).show();
                            if (ServerSync.getInstance().users.size() == 0 || status == ServerSync.DbStatus.DB_RESET) {
                                loadingView.showMessage(R.string.map_synchronizing);
                                ServerSync.getInstance().sync(HomeActivity.this, true, new ServerSync.Callback<Boolean>() {
                                    @Override
                                    public void onResult(final String error, Boolean success) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                loadingView.hide();

                                                if (error == null) {
                                                    if (mapboxMap == null) {
                                                        places = ServerSync.getInstance().users;
                                                    } else {
                                                        updatePlaces(ServerSync.getInstance().users);
                                                    }

                                                    loadingView.hide();
                                                } else {
                                                    new AlertDialog.Builder(HomeActivity.this).setTitle(R.string.app_name).setMessage(error).setNeutralButton(R.string.label_ok, null).show();
                                                }
                                            }
                                        });
                                    }
                                });

                            } else {
                                ServerSync.getInstance().changed = false;
                                if (mapboxMap == null) {
                                    places = ServerSync.getInstance().users;
                                } else {
                                    updatePlaces(ServerSync.getInstance().users);
                                }

                                loadingView.hide();
                            }
                        }
                    });
                }
            });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /**
     * One step back. If a selection saved a previous search, the old text and places are restored
     * and searched again, with searchButton passed so the result cards are always filled. Without
     * a saved search it closes the bar and shows all users.
     */
    public void onSearchBackClick(View v) {
        if (previousPlaces.size() > 0) {
            searchField.setText(previousSearch);
            // Only the first copy of each place is kept, so duplicates in the saved list do not
            // repeat in the results.
            selectedPlaces.clear();
            for (UserProfile place : previousPlaces)
                if (selectedPlaces.indexOf(place) == -1)
                    selectedPlaces.add(place);
            onSearchClick(searchButton);

            // An empty previous search means the map showed every place before, so the saved list
            // goes back to the map as well.
            if (previousSearch.length() == 0) updatePlaces(new ArrayList<>(previousPlaces));
            previousPlaces.clear();
            previousSearch = "";
        } else {
            searchFieldHolder.setVisibility(View.INVISIBLE);
            filterHolder.setVisibility(View.GONE);
            menuButton.setVisibility(View.VISIBLE);
            searchButtonDrawable = R.drawable.search_button_round;
            searchButton.setBackgroundResource(searchButtonDrawable);
            searchBackButton.setVisibility(View.INVISIBLE);
            listButton.setVisibility(View.VISIBLE);
            myLocationButton.setVisibility(searchBackButton.getVisibility() == View.INVISIBLE && myLocationButton.getTag() != null && (int) myLocationButton.getTag() == 1 ? View.VISIBLE : View.GONE);

            resultPlaces.clear();
            resultIndexes.clear();
            resultsAdapter.notifyDataSetChanged();

            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                searchField.clearFocus();
                proposalAdapter.notifyDataSetChanged();
            }

            updatePlaces(ServerSync.getInstance().users);
        }
    }

    /**
     * Resets the search completely: clears text, cards and proposals, closes the bar, hides the
     * keyboard and puts all users back on the map.
     */
    public void onSearchClear(View v) {
        resultPlaces.clear();
        resultIndexes.clear();

        selectedPlaces.clear();
        searchField.setText("");
        searchFieldHolder.setVisibility(View.INVISIBLE);
        filterHolder.setVisibility(View.GONE);
        menuButton.setVisibility(View.VISIBLE);
        searchButtonDrawable = R.drawable.search_button_round;
        searchButton.setBackgroundResource(searchButtonDrawable);
        searchBackButton.setVisibility(View.INVISIBLE);
        listButton.setVisibility(View.VISIBLE);
        myLocationButton.setVisibility(searchBackButton.getVisibility() == View.INVISIBLE && myLocationButton.getTag() != null && (int) myLocationButton.getTag() == 1 ? View.VISIBLE : View.GONE);

        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
            searchField.clearFocus();
            proposalAdapter.notifyDataSetChanged();
        }

        proposalAdapter.notifyDataSetChanged();
        resultsAdapter.notifyDataSetChanged();
        updatePlaces(ServerSync.getInstance().users);
    }

    /**
     * Three states: a closed bar opens with focus on the field; an open bar with empty text
     * closes; otherwise the text is searched. The search step turns selectedPlaces into result
     * cards, one per location, and puts only those places on the map with the camera fitted to
     * them.
     */
    public void onSearchClick(View v) {
        if (searchFieldHolder.getVisibility() == View.INVISIBLE) {
            searchFieldHolder.setVisibility(View.VISIBLE);
            // Filters show only while the field is empty; once there is text the proposals list
            // takes their place.
            filterHolder.setVisibility(searchField.getText().toString().isEmpty() ? View.VISIBLE : View.GONE);
            searchField.requestFocus();
            menuButton.setVisibility(View.GONE);
            searchButtonDrawable = R.drawable.search_button;
            searchButton.setBackgroundResource(searchButtonDrawable);
            searchBackButton.setVisibility(View.VISIBLE);
            listButton.setVisibility(View.GONE);
            myLocationButton.setVisibility(View.GONE);
        } else if (searchField.getText().length() == 0) {
            searchFieldHolder.setVisibility(View.INVISIBLE);
            filterHolder.setVisibility(View.GONE);
            menuButton.setVisibility(View.VISIBLE);
            searchButtonDrawable = R.drawable.search_button_round;
            searchButton.setBackgroundResource(searchButtonDrawable);
            searchBackButton.setVisibility(View.INVISIBLE);
            listButton.setVisibility(View.VISIBLE);
            myLocationButton.setVisibility(searchBackButton.getVisibility() == View.INVISIBLE && myLocationButton.getTag() != null && (int) myLocationButton.getTag() == 1 ? View.VISIBLE : View.GONE);
        } else {
            selectedGroup = null;
            resultPlaces.clear();
            resultIndexes.clear();

            // The cards are skipped only for a call with v null, one selected place and a picked
            // location index; refreshMarkers then shows that single location and resets the index.
            if (v != null || selectedPlaces.size() != 1 || ServerSync.getInstance().lastIndex == -1)
                for (UserProfile place : selectedPlaces)
                    for (int i = 0; i < place.locations.size(); i++) {
                        resultPlaces.add(place);
                        resultIndexes.add(i);
                    }
            // Must be set before updatePlaces starts refreshMarkers, so the fit includes locations
            // outside the current view.
            fitCameraPending = true;
            // Passes a new list, so later changes to selectedPlaces do not alter the list
            // refreshMarkers reads.
            updatePlaces(new ArrayList<>(selectedPlaces));

            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
                searchField.clearFocus();
                proposalAdapter.notifyDataSetChanged();
            }
            resultsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Flips the tapped filter and stores its new state under that button's own key in the activity
     * preferences read by onCreate.
     */
    public void onSearchFilterClick(View v) {
        String key = null;
        if (v == filterCityButton) {
            filterCityButton.setSelected(!filterCityButton.isSelected());
            key = "search_field_filter_city";
        } else if (v == filterCountryButton) {
            filterCountryButton.setSelected(!filterCountryButton.isSelected());
            key = "search_field_filter_country";
        } else if (v == filterNameButton) {
            filterNameButton.setSelected(!filterNameButton.isSelected());
            key = "search_field_filter_name";
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, v.isSelected());
        editor.apply();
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

    /**
     * Hides the tapped overlay view.
     */
    public void onTutorialClick(View v) {
        v.setVisibility(View.GONE);
    }

    /**
     * Compares the four edges by exact equality; refreshMarkers treats any difference as a camera
     * move and abandons work computed for the old view.
     */
    private boolean sameBounds(LatLngBounds bounds1, LatLngBounds bounds2) {
        return bounds1.getLatSouth() == bounds2.getLatSouth() && bounds1.getLatNorth() == bounds2.getLatNorth() && bounds1.getLonWest() == bounds2.getLonWest() && bounds1.getLonEast() == bounds2.getLonEast();
    }

    /**
     * Works in two phases. On the calling thread it projects each shown location to the screen and
     * groups points that fall inside an existing group's area; on the UI thread it reuses existing
     * markers by position, adds or removes the rest, sets icons and, when pending, fits the
     * camera. If the visible bounds change during grouping the work is dropped.
     */
    private void refreshMarkers() {
        final LatLngBounds visibleBounds = mapboxMap.getProjection().getVisibleRegion().latLngBounds;
        final ArrayList<MarkerHolder> markerHolders = new ArrayList<>();
        Projection projection = mapboxMap.getProjection();
        // Screen rectangle of the map view, used to skip locations outside it.
        RectF visibleRect = new RectF(mapView.getLeft(), mapView.getTop(), mapView.getRight(), mapView.getBottom());

        // Group locations whose screen positions overlap into a single marker; stop if the camera moves meanwhile
        for (int j = 0; places != null && j < places.size(); j++) {
            if (!sameBounds(projection.getVisibleRegion().latLngBounds, visibleBounds))
                break;
            UserProfile place = places.get(j);

            if (places != null && places.size() == 1) {

            }
            PoiRecord category = place.categoryId != null && categories != null && categories.containsKey(place.categoryId) ? categories.get(place.categoryId) : null;

            if (category == null || !category.shown)
                continue;
            int start = 0, end = place.locations.size();
            // A single place with a picked location index shows only that location; the index is
            // consumed here, so the next refresh shows all locations again.
            if (places.size() == 1 && ServerSync.getInstance().lastIndex != -1) {
                start = ServerSync.getInstance().lastIndex;
                end = start + 1;
                ServerSync.getInstance().lastIndex = -1;
            }
            for (int i = start; i < end; i++) {
                AddressRecord address = place.locations.get(i);
                LatLng latLng = new LatLng(address.latitude, address.longitude);
                PointF point = projection.toScreenLocation(latLng);

                // While a camera fit is pending every location counts, so the fit can reach
                // results outside the current view.
                if (!fitCameraPending && !visibleRect.contains(point.x, point.y))
                    continue;
                for (MarkerHolder mh : markerHolders) {
                    // Only the first group whose area contains the point absorbs it; the area
                    // grows by a marker-sized square around the point and the marker moves to the
                    // area's center. Example with markerSize 150: area (425,425)-(575,575) and
                    // point (560,520) give (425,425)-(635,595), centered at (530,510).
                    if (mh.bounds.contains(point.x, point.y)) {
                        float x = point.x - markerSize / 2;
                        float y = point.y - markerSize / 2;
                        RectF itemRect = new RectF(x, y, x + markerSize, y + markerSize);
                        mh.bounds.union(itemRect);
                        mh.options.position(projection.fromScreenLocation(new PointF(mh.bounds.centerX(), mh.bounds.centerY())));
                        mh.items.add(place);
                        // locationIndexes maps a position in items to the index of that place's location,
                        // so item k shows place.locations[locationIndexes[k]]. ResultsAdapter.getPlaceIndex
                        // reads it when a group is selected.
                        mh.locationIndexes.put(mh.items.size() - 1, i);
                        point = null;
                        break;
                    }
                }
                if (point != null) {
                    MarkerOptions options = new MarkerOptions();
                    options.position(new LatLng(address.latitude, address.longitude));

                    MarkerHolder mh = new MarkerHolder();
                    mh.options = options;
                    mh.locationIndexes = new SparseIntArray();
                    mh.items = new ArrayList<>();
                    mh.items.add(place);
                    mh.locationIndexes.put(0, i);

                    PointF markerPoint = projection.toScreenLocation(options.getPosition());
                    // A new group starts as a markerSize square centered on the location's screen
                    // point.
                    mh.bounds = new RectF(markerPoint.x - markerSize / 2, markerPoint.y - markerSize / 2, markerPoint.x + markerSize / 2, markerPoint.y + markerSize / 2);

                    markerHolders.add(mh);
                }
            }
        }
        // Markers are replaced only if the camera stayed put while grouping.
        if (sameBounds(projection.getVisibleRegion().latLngBounds, visibleBounds))
            runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Existing markers in map order; holder j reuses the marker at index j below.
                final List<Marker> markers = mapboxMap.getMarkers();
                Log.d(HomeActivity.class.getName(), "Adding " + markerHolders.size() + " markers");

                // Orders group members by name with String.compareTo, which is case-sensitive, so
                // uppercase initials sort before lowercase ones.
                Comparator<UserProfile> comparator = new Comparator<UserProfile>() {
                    public int compareByName(UserProfile place1, UserProfile place2) {
                        return place1.name.compareTo(place2.name);
                    }

                    @Override
                    public int compare(UserProfile o1, UserProfile o2) {
                        return compareByName(o1, o2);
                    }
                };

                // Rebuilt from scratch because markers are reassigned to groups by position below,
                // so old ids may now point at other groups.
                markerGroups.clear();
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                boolean single = false;

                for (int j = 0; j < markerHolders.size(); j++) {
                    final MarkerHolder holder = markerHolders.get(j);
                    // Items in a group are sorted by name so the results strip lists them
                    // alphabetically. locationIndexes goes by position, so each item takes along the
                    // location index of its old position (the sort keeps one place's items in
                    // their order).
                    ArrayList<UserProfile> unsorted = new ArrayList<>(holder.items);
                    SparseIntArray unsortedIndexes = holder.locationIndexes.clone();
                    Collections.sort(holder.items, comparator);
                    for (int k = 0; k < holder.items.size(); k++) {
                        // indexOf finds the first remaining copy of the place, and nulling it
                        // makes an identical later place find the following copy. Example: items
                        // [B(loc 0), A(loc 2), B(loc 1)] sort to [A, B, B] with indexes [2, 0, 1].
                        int from = unsorted.indexOf(holder.items.get(k));
                        holder.locationIndexes.put(k, unsortedIndexes.get(from));
                        unsorted.set(from, null);
                    }

                    // Groups of two or more get a numbered cluster icon and add every member's
                    // location to the camera bounds, not only the marker's center.
                    if (holder.items.size() > 1) {
                        final int n = holder.items.size();
                        String categoryId = holder.items.get(0).categoryId;

                        for (int k = 0; k < n; k++) {
                            UserProfile place = holder.items.get(k);
                            AddressRecord address = place.locations.get(holder.locationIndexes.get(k));
                            boundsBuilder.include(new LatLng(address.latitude, address.longitude));
                            categoryId = place.categoryId != null && categoryId != null && place.categoryId.compareTo(categoryId) == 0 ? categoryId : null;
                        }

                        // Default marker icon made from the ServerSync bitmap on first use.
                        if (icons.get(0) == null)
                            icons.put(0, iconFactory.fromBitmap(ServerSync.getInstance().marker));

                        // Until the numbered cluster icon is downloaded the default marker is used
                        int iconIndex;
                        if (icons.get(n) == null) {
                            iconIndex = 0;
                            // The time passed is now minus one day.
                            Connector.getInstance().reloadFile(HomeActivity.this, "https://www.markers.example/app/map/marker.php?n=" + n, new Date(new Date().getTime() - DateUtils.DAY_IN_MILLIS), new Connector.FileCallback() {

                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onComplete(String error, final String filename) {
                                    if (error == null) {
                                        // The icon is scaled to markerDp at this density, keeping
                                        // the aspect ratio, e.g. a 100×120 file with a target
                                        // width of 90 becomes 90×108.
                                        int width = (int) (getResources().getDisplayMetrics().density * ServerSync.getInstance().markerDp);
                                        Bitmap bitmap = ServerSync.getInstance().loadBitmapFromFile(HomeActivity.this, filename, width);
                                        // A file that can't be decoded leaves the default icon.
                                        if (bitmap == null)
                                            return;
                                        if (bitmap != null && bitmap.getWidth() != width)
                                            bitmap = Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), false);

                                        final Icon icon = iconFactory.fromBitmap(bitmap);

                                        // Cached by cluster size, so later refreshes use it
                                        // without downloading again.
                                        icons.put(n, icon);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The group is looked up by marker id when the
                                                // download finishes, because markerGroups may have
                                                // been rebuilt since then. If the group is gone, or
                                                // the marker now shows a group of another size, the
                                                // icon stays cached for the next refresh. A marker
                                                // already on the map gets setIcon, and options not
                                                // yet added get the icon directly.
                                                MarkerHolder mh = markerGroups.get(holder.marker.getId());
                                                if (mh != null && mh.items.size() == n) {
                                                    if (mh.marker != null)
                                                        mh.marker.setIcon(icon);
                                                    else
                                                        mh.options.icon(icon);
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            iconIndex = n;
                        }
                        holder.options.icon(icons.get(iconIndex));
                        // Holder j reuses the j-th existing marker, moving it and swapping its
                        // icon; a new marker is added only when there are more groups than
                        // markers.
                        if (j >= markers.size()) {
                            holder.marker = mapboxMap.addMarker(holder.options);
                        } else {
                            holder.marker = markers.get(j);
                            holder.marker.setIcon(holder.options.getIcon());
                            holder.marker.setPosition(holder.options.getPosition());
                        }

                        markerGroups.put(holder.marker.getId(), holder);
                    } else {
                        UserProfile place = holder.items.get(0);
                        // A single-location marker uses its category's own bitmap when there is
                        // one, converted once and kept on the category, else the default icon.
                        PoiRecord category = place.categoryId != null && categories.containsKey(place.categoryId) ? categories.get(place.categoryId) : null;

                        if (category == null || category.bitmap == null) {
                            holder.options.icon(icons.get(0));
                        } else {
                            if (category.icon == null)
                                category.icon = iconFactory.fromBitmap(category.bitmap);
                            holder.options.icon(category.icon);
                        }
                        if (j >= markers.size()) {
                            holder.marker = mapboxMap.addMarker(holder.options);
                        } else {
                            holder.marker = markers.get(j);
                            holder.marker.setIcon(holder.options.getIcon());
                            holder.marker.setPosition(holder.options.getPosition());
                        }
                        markerGroups.put(holder.marker.getId(), holder);

                        boundsBuilder.include(holder.options.getPosition());
                        // single is true only when the whole map has one marker standing for one
                        // location, which picks zoom-to-point instead of fit-to-bounds below.
                        if (markerHolders.size() == 1)
                            single = true;
                    }
                }
                // Removes markers left over from an earlier refresh that had more groups.
                for (int j = markerHolders.size(); j < markers.size(); j++)
                    mapboxMap.removeMarker(markers.get(j));

                // Fits the camera once per pending request, with max zoom capped at 13 for the
                // ease so a tight box of results does not zoom in too far, and the cap is raised
                // to 20 afterwards.
                if (fitCameraPending && markerHolders.size() > 0) {
                    fitCameraPending = false;
                    mapboxMap.setMaxZoomPreference(13.0);
                    if (!single) {
                        int margin = (int) (50 * density);
                        // The padding keeps the fitted markers clear of the search bar at the top
                        // and the results strip at the bottom, with 50dp on every side.
                        mapboxMap.easeCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(),
                                margin, ((View) searchFieldHolder.getParent()).getTop() + searchBar.getTop() + searchFieldHolder.getMeasuredHeight() + margin, margin, resultsList.getMeasuredHeight() + margin), 1000);
                    } else if (markerHolders.size() == 1)
                        mapboxMap.easeCamera(CameraUpdateFactory.newLatLngZoom(markerHolders.get(0).options.getPosition(), 13.0), 1000);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mapboxMap.setMaxZoomPreference(20.0);
                        }
                    });
                }
            }
        });
    }

    /**
     * Saves the choice under "location_services" in the "Map" preferences, shows or hides the
     * my-location button with tag 1 or 0, and turns the map's location layer on or off. With
     * gotoLocation the camera jumps to the last known location at zoom 13 and again to the first
     * fix reported afterwards.
     */
    @SuppressWarnings("MissingPermission")
    private void toggleLocationServices(boolean value, boolean gotoLocation) {
        SharedPreferences prefs = getSharedPreferences("Map", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("location_services", value);
        editor.apply();

        if (value) {
            // Tag 1 marks location as on; onActivityResult and the search handlers read it to
            // decide whether the button may reappear.
            if (myLocationButton.getVisibility() != View.VISIBLE) {
                myLocationButton.setVisibility(View.VISIBLE);
                myLocationButton.setTag(1);
            }

            if (gotoLocation) {
                try {
                    Location location = locationEngine.getLastLocation();
                    if (location != null && mapboxMap != null) {
                        mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location), 13.0));
                    }
                    locationEngine.addLocationEngineListener(new LocationEngineListener() {
                        @Override
                        public void onConnected() {
                        }

                        @Override
                        public void onLocationChanged(Location location) {
                            if (location != null) {
                                mapboxMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location), 13.0));
                                // The listener removes itself after the first non-null location,
                                // so that fix moves the camera only once.
                                locationEngine.removeLocationEngineListener(this);
                            }
                        }
                    });
                } catch (SecurityException e) {
                    // A denied location permission ends up here; the error is logged and the map's
                    // location layer is still set below.
                    Log.e(HomeActivity.class.getName(), "Unable to get current location: " + e.toString(), e);
                }
            }
        } else {
            myLocationButton.setVisibility(View.GONE);
            myLocationButton.setTag(0);
        }
        mapboxMap.setMyLocationEnabled(value);

    }

    /**
     * Backs the proposals list with selectedPlaces and always reports at least one row: an empty
     * slot shows a spinner while loading or the "no result" text otherwise. Its getCount also sets
     * the visibility and size of the proposals list, the filters and the results strip, so
     * refreshing this adapter re-lays out those views.
     */
    public class ProposalAdapter extends ArrayAdapter {
        private UserProfile emptyPlace;

        public ProposalAdapter() {
            super(HomeActivity.this, R.layout.view_home_search_proposals_list_item, R.id.search_proposals_list_item_title);
            // Placeholder returned for positions past selectedPlaces; getView recognizes it by
            // identity.
            emptyPlace = new UserProfile();
            emptyPlace.name = getString(R.string.search_noResult);
        }

        public UserProfile getPlace(int position) {
            UserProfile place = emptyPlace;

            if (position < selectedPlaces.size())
                place = selectedPlaces.get(position);

            return place;
        }

        @Override
        public int getCount() {
            int size = Math.max(1, selectedPlaces.size());
            // The list shows only with text in the field while the field is visible and focused;
            // the filters show only while the bar is open and focused and the list is hidden.
            proposalsList.setVisibility(searchField.getText().length() != 0 && searchField.getVisibility() == View.VISIBLE && getCurrentFocus() == searchField ? View.VISIBLE : View.GONE);
            filterHolder.setVisibility(searchFieldHolder.getVisibility() != View.VISIBLE || proposalsList.getVisibility() == View.VISIBLE || getCurrentFocus() != searchField ? View.GONE : View.VISIBLE);
            // Proposals and the results strip are not shown together; when both are hidden,
            // refreshing the results adapter lets its getCount decide the strip's visibility
            // again.
            if (proposalsList.getVisibility() == View.VISIBLE && resultsList.getVisibility() == View.VISIBLE)
                resultsList.setVisibility(View.INVISIBLE);
            else if (proposalsList.getVisibility() != View.VISIBLE && resultsList.getVisibility() != View.VISIBLE)
                resultsAdapter.notifyDataSetChanged();

            if (resultsList.getOrientation() == TwoWayView.Orientation.VERTICAL) {
                int itemCount = resultsAdapter.getCount();
                int itemHeight = (int) Math.min(180 * density, resultsList.getMeasuredWidth() * 0.6);
                View container = ((View) listButton.getParent());
                int listHeight = (int) Math.min(itemCount * itemHeight, mapView.getMeasuredHeight() - container.getTop() - container.getMeasuredHeight() - 50 * getResources().getDisplayMetrics().density);
                if (resultsList.getMeasuredHeight() != listHeight) {
                    resultsList.getLayoutParams().height = listHeight;
                    resultsList.requestLayout();
                }
            } else {
                // Proposals take 40dp per row up to 80% of the space below their parent, e.g. five
                // rows at density 3 want 600px unless that limit is smaller.
                int maxHeight = (int) ((mapView.getMeasuredHeight() - 100 - ((View) proposalsList.getParent()).getTop()) * 0.8f);
                int newHeight = (int) Math.min(40 * size * density, maxHeight);
                if (proposalsParams.height != newHeight) {
                    proposalsParams.height = newHeight;
                    proposalsList.requestLayout();
                }
            }

            return size;
        }

        @Override
        public Object getItem(int position) {
            return getPlace(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            UserProfile place = getPlace(position);

            if (place != emptyPlace) {
                view.findViewById(R.id.search_proposals_list_item_activity_indicator).setVisibility(View.GONE);
                view.findViewById(R.id.search_proposals_list_item_title).setVisibility(View.VISIBLE);
                TextView textView = ((TextView) view.findViewById(R.id.search_proposals_list_item_title));
                String text = place.address.replaceAll("\n", ", ");
                // Row text is name, address, city and country joined by ", ", skipping empty or
                // null parts.
                text += String.format("%s%s%s%s", place.city != null && !place.city.isEmpty() ? ", " : "", place.city != null && !place.city.isEmpty() ? place.city : "", place.country != null && !place.country.isEmpty() ? ", " : "", place.country != null && !place.country.isEmpty() ? place.country : "");
                textView.setText(String.format("%s%s%s", place.name, text.length() == 0 ? "" : ", ", text));

            } else if (proposalsLoading) {
                view.findViewById(R.id.search_proposals_list_item_activity_indicator).setVisibility(View.VISIBLE);
                view.findViewById(R.id.search_proposals_list_item_title).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.search_proposals_list_item_activity_indicator).setVisibility(View.GONE);
                view.findViewById(R.id.search_proposals_list_item_title).setVisibility(View.VISIBLE);
            }
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            System.gc();
        }
    }

    /**
     * Backs the results strip; a position maps to selectedGroup's items when a cluster is
     * selected, else to resultPlaces, together with the matching location index.
     */
    public class ResultsAdapter extends ArrayAdapter {
        /**
         * Card width in pixels, set by the global layout listener in onCreate.
         */
        protected float itemWidth;

        public ResultsAdapter() {
            super(HomeActivity.this, R.layout.view_home_search_results_list_item, R.id.search_results_list_item_title);
        }

        public UserProfile getPlace(int position) {
            return selectedGroup != null ? selectedGroup.items.get(position) : resultPlaces.get(position);
        }

        public int getPlaceIndex(int position) {
            return selectedGroup != null ? selectedGroup.locationIndexes.get(position) : resultIndexes.get(position);
        }

        @Override
        public int getCount() {
            int size = selectedGroup != null ? selectedGroup.items.size() : resultPlaces.size();

            // An empty strip is hidden and falls back to horizontal, so the next results start as
            // a row.
            resultsList.setVisibility(size > 0 ? View.VISIBLE : View.INVISIBLE);
            if (size == 0)
                resultsList.setOrientation(TwoWayView.Orientation.HORIZONTAL);

            // The vertical list counts as one card wide for centering. Example: on a 2000px strip
            // with 750px cards, two cards give (2000 − 1500) / 2 = 250px on each side; content
            // wider than the strip gives 0.
            int visibleItemCount = resultsList.getOrientation() == TwoWayView.Orientation.VERTICAL ? 1 : size;

            // Center the items horizontally when they don't fill the list width
            int padding = (int) Math.max((resultsList.getMeasuredWidth() - visibleItemCount * itemWidth) / 2, 0);
            if (resultsList.getPaddingLeft() != padding)
                resultsList.setPadding(padding, 0, padding, 0);
            return size;
        }

        @Override
        public Object getItem(int position) {
            return getPlace(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);

            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = (int) itemWidth;
            // Card height follows the strip's rule: 0.6 of the card width, at most 180dp.
            params.height = (int) Math.min(itemWidth * 0.6, 180 * density);

            UserProfile place = getPlace(position);

            if (place != null) {
                // The location comes from the position's location index, so one place with several
                // locations yields cards with different subtitles.
                AddressRecord address = place.locations.get(getPlaceIndex(position));
                LoadingImageView imageView = (LoadingImageView) view.findViewById(R.id.search_results_list_item_image);
                if (place.imageUrl.length() > 0) {
                    imageView.loadImage(place.imageUrl, place.lastModified);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                } else {
                    imageView.setImageDrawable(android.support.v4.content.ContextCompat.getDrawable(HomeActivity.this, R.drawable.no_image));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                }
                ((TextView) view.findViewById(R.id.search_results_list_item_title)).setText(place.name);
                ((TextView) view.findViewById(R.id.search_results_list_item_text)).setText(place.text + "\n");
                // Dividers separate rows only in the vertical list.
                view.findViewById(R.id.search_results_list_item_divider).setVisibility(resultsList.getOrientation() == TwoWayView.Orientation.VERTICAL ? View.VISIBLE : View.GONE);
                PoiRecord category = place.categoryId != null && categories.containsKey(place.categoryId) ? categories.get(place.categoryId) : null;
                String text = category != null ? category.name : "";
                // With several locations the subtitle shows this location's address, or its
                // coordinates when it has none, followed by city and country; a single-location
                // place shows the category name.
                if (place.locations.size() > 1) {
                    String addressLine = address.address != null && !address.address.isEmpty() ? address.address.replace("\n", ", ") : address.latitude + " " + address.longitude;
                    text = addressLine + String.format("%s%s%s%s", address.city != null && !address.city.isEmpty() ? ", " : "", address.city != null && !address.city.isEmpty() ? address.city : "", address.country != null && !address.country.isEmpty() ? ", " : "", address.country != null && !address.country.isEmpty() ? address.country : "");
                }
                ((TextView) view.findViewById(R.id.search_results_list_item_subtitle)).setText(text);
                // The icon falls back from the place's own icon to the category icon to a
                // transparent drawable.
                if (place.iconUrl.length() > 0) {
                    ((LoadingImageView) view.findViewById(R.id.search_results_list_item_icon)).loadImage(place.iconUrl, place.lastModified);
                } else if (category != null && category.iconUrl != null)
                    ((LoadingImageView) view.findViewById(R.id.search_results_list_item_icon)).loadImage(category.iconUrl, category.lastModified);
                else
                    ((LoadingImageView) view.findViewById(R.id.search_results_list_item_icon)).setImageDrawable(new ColorDrawable(0x00FFFFFF));

                view.findViewById(R.id.search_results_list_item_heart_holder).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.search_results_list_item_heart_counter)).setText(String.valueOf(place.numLikes));

                boolean activeEvent = false;
                // The event icon shows if some event item is still valid and one of its first
                // quantity events is published, already started and not yet ended.
                for (PurchasedItem event : place.extras)
                    if (event.type == PurchasedItem.ContentType.EVENT && event.validThrough.compareTo(new Date()) > 0)
                        for (int i = 0; i < event.quantity && i < event.events.size(); i++) {
                            EventRecord eventRecord = event.events.get(i);
                            if (eventRecord.published && eventRecord.publishDate.compareTo(new Date()) < 0 && eventRecord.endDate.compareTo(new Date()) > 0) {
                                activeEvent = true;
                            }
                        }
                view.findViewById(R.id.search_results_list_item_event_icon).setVisibility(activeEvent ? View.VISIBLE : View.GONE);
            }

            return view;
        }
    }
}
