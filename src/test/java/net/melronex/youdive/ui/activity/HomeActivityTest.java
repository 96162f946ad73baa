/*
 * Runs HomeActivity end to end against the server through ServerSync. It covers sync, marker
 * grouping and icons, result cards, search and its filters, deep links, the categories screen,
 * location permission and reloading after changes. Each test begins and ends with Ui.freshInstall
 * and opens Home through launch or start. start also waits until the map exists, the loading view
 * is GONE and at least one marker is shown. Helpers read state back from the widgets: cards lists
 * the uids in the results adapter, and marked taps each marker in turn to collect what it lists.
 */
package net.melronex.youdive.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import net.melronex.appcore.connector.Connector;
import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.youdive.R;
import net.melronex.youdive.Ui;
import net.melronex.youdive.db.DatabaseHelper;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.PurchasedItem;
import net.melronex.youdive.model2.UserProfile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home jobs H1-H10 (and the categories screen) against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Checked with containsAll, so the server may hold more places than these.
     */
    private static final List<String> SEEDED = Arrays.asList("u101", "u102", "u103", "u104", "u105", "u106");
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;
    private MapboxMap map;
    private TwoWayView results;

    @Before
    @After
    public void freshInstall() {
        Ui.freshInstall();
    }

    private void launch(Intent intent) {
        // setup() takes the activity through create, start and resume; the controller is kept for
        // later newIntent and pause/resume calls.
        controller = Robolectric.buildActivity(HomeActivity.class, intent).setup();
        home = controller.get();
        // Robolectric's getCurrentFocus() only returns what its shadow was told
        home.getWindow().getDecorView().getViewTreeObserver().addOnGlobalFocusChangeListener((old, now) -> shadowOf(home).setCurrentFocus(now));
        results = home.findViewById(R.id.search_results_list);
        // Cleared before the async callback so the waits see null until this launch's map is
        // ready, not a map left from an earlier launch.
        map = null;
        ((MapView) home.findViewById(R.id.mapview)).getMapAsync(m -> map = m);
    }

    private void start(Intent intent) {
        launch(intent);
        Ui.waitUntil(() -> map != null && home.findViewById(R.id.loading).getVisibility() == View.GONE && !map.getMarkers().isEmpty(), 20000);
        // Extra looper time lets pending marker and list updates land after the condition first
        // holds.
        Ui.idle(200);
    }

    private List<String> cards() {
        List<String> uids = new ArrayList<>();
        // A uid appears once per shown location, so a place with several locations repeats.
        for (int i = 0; i < results.getAdapter().getCount(); i++) uids.add(((UserProfile) results.getAdapter().getItem(i)).uid);
        return uids;
    }

    /** Every place some marker lists when tapped. */
    private List<String> marked() {
        List<String> uids = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            // Each tap replaces the results with that marker's places, so they are read before the
            // next tap.
            map.performMarkerClick(marker);
            uids.addAll(cards());
        }
        // A map tap clears the results, as the markers test checks, so later reads start from an
        // empty list.
        map.performMapClick(new LatLng(0, 0));
        return uids;
    }

    private static UserProfile place(String uid) {
        // Linear scan of the synced list; gives null when no place has that uid.
        for (UserProfile place : ServerSync.getInstance().users) if (uid.equals(place.uid)) return place;
        return null;
    }

    private View card(int position) {
        // Builds a fresh row with no recycled view, so the card reflects the adapter's current
        // item.
        return results.getAdapter().getView(position, null, results);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View described(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Throws IndexOutOfBoundsException when nothing has that description, failing the test at
        // this point.
        return found.get(0);
    }

    @Test
    public void startShowsLoadingThenSyncsSavesAndMarksThePlaces() {
        launch(null);
        // Checked right after setup, before the looper is pumped, so loading must be visible from
        // the very start.
        assertEquals(View.VISIBLE, home.findViewById(R.id.loading).getVisibility());
        Ui.waitUntil(() -> map != null && home.findViewById(R.id.loading).getVisibility() == View.GONE && !map.getMarkers().isEmpty(), 20000);
        Ui.idle(200);
        List<String> saved = new ArrayList<>();
        // Reads what the database holds, so the sync must have saved the seeded places and not
        // only drawn them.
        for (UserProfile place : DatabaseHelper.getInstance(home).searchUsers(null)) saved.add(place.uid);
        assertTrue(saved.containsAll(SEEDED));
        assertTrue(marked().containsAll(SEEDED));
    }

    @Test
    public void aLoadErrorShowsADialogAndSyncsAfterOk() {
        start(null);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr")); // the phone's language changed since the last sync; I lowers to ı
        try {
            assertNull(Ui.serverLogin("marco@bluprofondo.example", "blu2025"));  // his page has a video
            launch(null);
            // Relaunching under the new locale must raise the db_cacheCleared dialog, and the sync
            // only runs again after its neutral button.
            Ui.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(home.getString(R.string.db_cacheCleared), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            Ui.waitUntil(() -> map != null && home.findViewById(R.id.loading).getVisibility() == View.GONE && !map.getMarkers().isEmpty(), 20000);
            Ui.idle(200);
            assertTrue(marked().containsAll(SEEDED));
            // After a sync under the Turkish locale, the user's extras must still contain a VIDEO
            // item; null entries are skipped in the scan.
            assertTrue(ServerSync.getInstance().currentUser.extras.stream().anyMatch(e -> e != null && e.type == PurchasedItem.ContentType.VIDEO));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void markersGroupOverlappingPlacesWithCategoryOrNumberedIconsMarkerTapListsMapTapClears() {
        start(null);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.2234, 13.3281), 8));
        // At zoom 8 every seeded place must fall into one group marker.
        Ui.waitUntil(() -> map.getMarkers().size() == 1, 20000);
        Marker group = map.getMarkers().get(0);
        map.performMarkerClick(group);
        // n is the group size, which the numbered icon URL below carries.
        int n = cards().size();
        assertTrue(cards().containsAll(SEEDED));
        assertEquals(View.VISIBLE, results.getVisibility());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < n; i++) names.add(((UserProfile) results.getAdapter().getItem(i)).name);
        List<String> sorted = new ArrayList<>(names);
        Collections.sort(sorted);
        // Cards of a group are ordered by name.
        assertEquals(sorted, names);
        // Waits until the group's icon is no longer the shared ServerSync.marker bitmap.
        Ui.waitUntil(() -> group.getIcon().getBitmap() != ServerSync.getInstance().marker, 20000);
        // Connector must report the numbered icon for n as cached.
        assertTrue(Connector.getInstance().isCached(home, "https://www.markers.example/app/map/marker.php?n=" + n, new Date(System.currentTimeMillis() - 60000)));

        LatLng wreck = new LatLng(38.2305, 13.3322);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.2234, 13.3281), 14));
        // At zoom 14 the group splits, and a marker must sit exactly at the wreck's position.
        Ui.waitUntil(() -> map.getMarkers().size() > 3 && map.getMarkers().stream().anyMatch(m -> m.getPosition().equals(wreck)), 20000);
        Marker single = map.getMarkers().stream().filter(m -> m.getPosition().equals(wreck)).findFirst().get();
        // A single place shows its category's bitmap, the very same object.
        assertSame(ServerSync.getInstance().categories.get("cat-wrecks").bitmap, single.getIcon().getBitmap());
        map.performMarkerClick(single);
        assertEquals(Collections.singletonList("u102"), cards());
        map.performMapClick(new LatLng(38.3, 13.2));
        // A map tap away from the markers empties the results and hides the list as INVISIBLE.
        assertTrue(cards().isEmpty());
        assertEquals(View.INVISIBLE, results.getVisibility());
    }

    @Test
    public void aNumberedIconThatLandsAfterTheNextRefreshGoesOnlyToAGroupOfItsSize() {
        start(null);
        LatLng target = map.getCameraPosition().target;
        List<Runnable> downloads = new ArrayList<>();
        // AsyncTask work is queued in downloads instead of being run, so the numbered icons are
        // held back until released below.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 12));  // groups of 2 and 3 places
        Ui.waitUntil(() -> map.getMarkers().size() == 4 && !downloads.isEmpty(), 20000);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 13));  // single places on the same markers
        Ui.waitUntil(() -> map.getMarkers().size() == 6, 20000);
        downloads.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);  // the numbered icons come now
        Ui.idle(1000);
        for (Marker marker : map.getMarkers()) {
            map.performMarkerClick(marker);
            // The one place each marker lists decides the icon; its category bitmap must be the
            // exact object shown, not a late numbered icon.
            assertSame(ServerSync.getInstance().categories.get(place(cards().get(0)).categoryId).bitmap, marker.getIcon().getBitmap());
        }
    }

    @Test
    public void aPlaceWithoutCategoryIsLeftOutOfListAndSearchAndItsLinkShowsItsCard() {
        // Logged in with a new account, whose page has no category yet
        assertNull(Ui.serverLogin(Ui.register("pw1"), "pw1"));
        // This is the new account's own place, which has no category.
        String uid = ServerSync.getInstance().currentUser.uid;
        start(null);
        home.findViewById(R.id.list_button).performClick();
        assertTrue(cards().containsAll(SEEDED));
        // List mode shows every categorised place but leaves this one out.
        assertFalse(cards().contains(uid));
        // The second tap leaves list mode before searching.
        home.findViewById(R.id.list_button).performClick();
        home.findViewById(R.id.search_button).performClick();
        ((EditText) home.findViewById(R.id.search_field)).setText("wreck");
        // Waits for a real proposal with a uid; a row without a uid is the no-result message, as
        // the filter test shows.
        Ui.waitUntil(() -> proposal(0).uid != null, 20000);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("youdive://" + uid)));
        // The link still opens this uncategorised place's single card, titled with the name given
        // at register.
        Ui.waitUntil(() -> cards().equals(Collections.singletonList(uid)), 20000);
        assertEquals("Tester", text(card(0), R.id.search_results_list_item_title));
    }

    @Test
    public void resultCardsShowThePlaceAndOpenItsProfileAtThatLocation() {
        start(null);
        map.performMarkerClick(map.getMarkers().get(0));
        UserProfile blu = place("u101");
        // indexOf gives -1 if the first marker doesn't list u101, and card(-1) then fails.
        int at = cards().indexOf("u101");
        View card = card(at);
        assertEquals("Blu Profondo Diving Center", text(card, R.id.search_results_list_item_title));
        assertTrue(text(card, R.id.search_results_list_item_text).startsWith("PADI dive centre"));
        assertEquals("Via del Porto 12, Marina Chiara, Italy", text(card, R.id.search_results_list_item_subtitle));
        // The heart counter shows numLikes as plain decimal.
        assertEquals(String.valueOf(blu.numLikes), text(card, R.id.search_results_list_item_heart_counter));
        assertEquals(View.VISIBLE, card.findViewById(R.id.search_results_list_item_event_icon).getVisibility());
        Ui.waitUntil(() -> ((LoadingImageView) card.findViewById(R.id.search_results_list_item_image)).getDrawable() instanceof BitmapDrawable, 20000);
        View wreck = card(cards().indexOf("u102"));
        // u102's subtitle reads Wrecks and its event icon is GONE, unlike u101's.
        assertEquals("Wrecks", text(wreck, R.id.search_results_list_item_subtitle));
        assertEquals(View.GONE, wreck.findViewById(R.id.search_results_list_item_event_icon).getVisibility());

        // The click goes to position at + 1, yet the opened profile must be u101's, so click
        // positions run one ahead of adapter positions.
        results.performItemClick(null, at + 1, at + 1);
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(UserActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(100, started.requestCode);
        assertSame(blu, ServerSync.getInstance().guestUser);
        assertEquals(1, ServerSync.getInstance().lastIndex);
        // UserActivity is built from the captured intent to confirm it shows the same place.
        UserActivity user = Robolectric.buildActivity(UserActivity.class, started.intent).setup().get();
        assertEquals("Blu Profondo Diving Center", text(user.getWindow().getDecorView(), R.id.user_title));
    }

    @Test
    public void listButtonTogglesEveryShownLocationAndAnEmptyRow() {
        start(null);
        int locations = 0;
        // Expected rows are one per location of each place whose category is known, matching how
        // cards() repeats a uid per location.
        for (UserProfile place : ServerSync.getInstance().users)
            if (place.categoryId != null && ServerSync.getInstance().categories.containsKey(place.categoryId)) locations += place.locations.size();
        home.findViewById(R.id.list_button).performClick();
        assertEquals(TwoWayView.Orientation.VERTICAL, results.getOrientation());
        assertEquals(locations, cards().size());
        assertTrue(cards().containsAll(SEEDED));
        home.findViewById(R.id.list_button).performClick();
        assertEquals(TwoWayView.Orientation.HORIZONTAL, results.getOrientation());
        // A second tap turns the list horizontal again, with no rows left.
        assertTrue(cards().isEmpty());
    }

    private UserProfile proposal(int position) {
        // A proposal with a null uid is a message row, such as the no-result row.
        return (UserProfile) ((ListView) home.findViewById(R.id.search_proposals_list)).getAdapter().getItem(position);
    }

    @Test
    public void searchProposesPlacesShowsTheirCardsGoesBackAndClears() {
        start(null);
        EditText field = home.findViewById(R.id.search_field);
        home.findViewById(R.id.search_button).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.search_field_holder).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.search_field_filter_holder).getVisibility());
        field.setText("wreck");
        Ui.waitUntil(() -> proposal(0).uid != null, 20000);
        // Typing only proposes; the search button turns the query into result cards.
        home.findViewById(R.id.search_button).performClick();
        List<String> found = cards();
        assertTrue(found.containsAll(Arrays.asList("u102", "u106")));
        // u104 doesn't match wreck, so its card appearing alone later can only come from the link.
        assertFalse(found.contains("u104"));

        // A place selected meanwhile (here by a link) shows that one place; back restores the search
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("youdive://u104")));
        Ui.waitUntil(() -> cards().equals(Collections.singletonList("u104")), 20000);
        home.findViewById(R.id.search_back_button).performClick();
        assertEquals("wreck", field.getText().toString());
        // Back must restore exactly the earlier cards, in the same order.
        assertEquals(found, cards());

        described(home, "Clear").performClick();
        assertEquals("", field.getText().toString());
        assertTrue(cards().isEmpty());
        // Clearing also empties the results and hides the search field.
        assertEquals(View.INVISIBLE, home.findViewById(R.id.search_field_holder).getVisibility());
    }

    @Test
    public void searchFiltersAreSavedAndCityKeepsOnlyMatchingLocations() {
        start(null);
        EditText field = home.findViewById(R.id.search_field);
        home.findViewById(R.id.search_button).performClick();
        // Name only: a comma between words proposes what a space does
        home.findViewById(R.id.search_field_filter_city).performClick();
        home.findViewById(R.id.search_field_filter_country).performClick();
        assertEquals(proposals("reef caves"), proposals("reef, caves"));
        // City and country go back to their first state, then name is switched off, and its state
        // is saved at once in the activity's preferences.
        home.findViewById(R.id.search_field_filter_city).performClick();
        home.findViewById(R.id.search_field_filter_country).performClick();
        home.findViewById(R.id.search_field_filter_name).performClick();
        assertFalse(home.findViewById(R.id.search_field_filter_name).isSelected());
        assertFalse(home.getPreferences(Context.MODE_PRIVATE).getBoolean("search_field_filter_name", true));
        field.setText("ermione");
        // With name matching off, a name query yields only the no-result row: a non-empty name and
        // a null uid.
        Ui.waitUntil(() -> !proposal(0).name.isEmpty() && proposal(0).uid == null, 20000);
        assertEquals(home.getString(R.string.search_noResult), proposal(0).name);

        field.setText("porto vecchio");
        Ui.waitUntil(() -> proposal(0).uid != null, 20000);
        assertEquals("u101", proposal(0).uid);
        // Only u101's location in the matched city remains, both in the proposal and in the card
        // it opens.
        assertEquals(1, proposal(0).locations.size());
        ((ListView) home.findViewById(R.id.search_proposals_list)).performItemClick(null, 0, 0);
        assertEquals(Collections.singletonList("u101"), cards());
        assertEquals("Porto Vecchio", ((UserProfile) results.getAdapter().getItem(0)).locations.get(0).city);
    }

    private List<String> proposals(String query) {
        ((EditText) home.findViewById(R.id.search_field)).setText(query);
        Ui.waitUntil(() -> proposal(0).uid != null, 20000);
        List<String> uids = new ArrayList<>();
        // Stops at the first row with no uid, which ends the real proposals.
        for (int i = 0; proposal(i).uid != null; i++) uids.add(proposal(i).uid);
        return uids;
    }

    private static void tap(RecyclerView list, View row) {
        long now = SystemClock.uptimeMillis();
        // Centre of the row in list coordinates; DOWN then UP 50 ms later at the same point is
        // read as a tap, not a drag or long press.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static View row(RecyclerView list, String uid) {
        // Matches the row whose tag equals the id; gives null if no laid-out row carries it.
        for (int i = 0; i < list.getChildCount(); i++) if (uid.equals(list.getChildAt(i).getTag())) return list.getChildAt(i);
        return null;
    }

    @Test
    public void categoriesScreenHidesACategoryFromTheMap() {
        start(null);
        described(home, home.getString(R.string.categories_title)).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(98, started.requestCode);
        CategoriesActivity categories = Robolectric.buildActivity(CategoriesActivity.class, started.intent).setup().get();
        RecyclerView list = categories.findViewById(R.id.categories_list);
        Ui.idle(200);
        // None deselects every row and All selects them again; after that, one tap turns only
        // wrecks off.
        Ui.button(categories.getWindow().getDecorView(), categories.getString(R.string.categories_none)).performClick();
        Ui.idle(200);
        assertFalse(row(list, "cat-reefs").isSelected());
        Ui.button(categories.getWindow().getDecorView(), categories.getString(R.string.categories_all)).performClick();
        Ui.idle(200);
        assertTrue(row(list, "cat-wrecks").isSelected());
        tap(list, row(list, "cat-wrecks"));
        Ui.idle(200);
        assertFalse(row(list, "cat-wrecks").isSelected());
        described(categories, categories.getString(R.string.label_back)).performClick();
        assertTrue(categories.isFinishing());

        // The result isn't delivered on its own here; it is passed back by hand with the code the
        // categories screen set.
        shadowOf(home).receiveResult(started.intent, shadowOf(categories).getResultCode(), null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.list_button).getVisibility());
        // Markers refresh asynchronously, so the hidden place is awaited; u106 must be hidden with
        // it while the rest stay.
        Ui.waitUntil(() -> !marked().contains("u102"), 20000);
        List<String> shown = marked();
        assertFalse(shown.contains("u106"));
        assertTrue(shown.containsAll(Arrays.asList("u101", "u103", "u104", "u105")));
    }

    @Test
    public void myLocationAsksPermissionAndMovesTheCameraToTheDevice() {
        start(null);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // start has already asked for coarse and fine location, and the button stays GONE until
        // both are granted.
        assertEquals(View.GONE, home.findViewById(R.id.my_location_button).getVisibility());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant result is delivered by hand after the shadow grants both permissions.
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, home.findViewById(R.id.my_location_button).getVisibility());
        // The grant is remembered in the Map preferences under location_services.
        assertTrue(home.getSharedPreferences("Map", Context.MODE_PRIVATE).getBoolean("location_services", false));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.1157);
        here.setLongitude(13.3615);
        here.setTime(System.currentTimeMillis());
        home.findViewById(R.id.my_location_button).performClick();
        // The device had no fix: the first one after the grant moves the camera
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        Ui.idle(100);
        // The camera must centre on the simulated fix at zoom 13.
        assertEquals(38.1157, map.getCameraPosition().target.getLatitude(), 1e-6);
        assertEquals(13.3615, map.getCameraPosition().target.getLongitude(), 1e-6);
        assertEquals(13.0, map.getCameraPosition().zoom, 1e-6);
    }

    @Test
    public void deepLinkSelectsThePlaceOnColdStartAndWhileRunning() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("youdive://u101")));
        Ui.waitUntil(() -> cards().contains("u101"), 20000);
        // A link selects every location of the place, one card each.
        assertEquals(Collections.nCopies(place("u101").locations.size(), "u101"), cards());
        EditText field = home.findViewById(R.id.search_field);
        // The field shows the place's name and its street, joined by a comma.
        assertEquals("Blu Profondo Diving Center, Via del Porto 12", field.getText().toString());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("youdive://u104")));
        // While running, a new link replaces the cards with that place's single location.
        Ui.waitUntil(() -> cards().equals(Collections.singletonList("u104")), 20000);
        assertEquals("Grotta Azzurra Reef, Cala Azzurra", field.getText().toString());
    }

    @Test
    public void backFromAScreenThatChangedDataReloadsAndTutorialGoesOnTap() {
        start(null);
        View tutorial = home.getWindow().getDecorView().findViewById(android.R.id.content);
        ArrayList<View> found = new ArrayList<>();
        tutorial.findViewsWithText(found, "Welcome to YouDive!", View.FIND_VIEWS_WITH_TEXT);
        // The tutorial is found by its welcome text and must go away on a tap.
        found.get(0).performClick();
        assertEquals(View.GONE, found.get(0).getVisibility());

        home.findViewById(R.id.list_button).performClick();
        int at = cards().indexOf("u102");
        UserProfile shown = (UserProfile) results.getAdapter().getItem(at);
        // Another screen saved a new like count and flagged the change, as ServerSync.setLiked does
        UserProfile liked = DatabaseHelper.getInstance(home).getUserByUid("u102");
        // The saved copy gets one more like than the shown card, so a reload shows in the counter.
        liked.numLikes = shown.numLikes + 1;
        DatabaseHelper.getInstance(home).saveUsers(new ArrayList<>(Collections.singletonList(liked)), new ArrayList<>());
        ServerSync.getInstance().changed = true;
        // Pause then resume is what lets Home notice the changed flag; the wait ends once the flag
        // is cleared again.
        controller.pause().resume();
        Ui.waitUntil(() -> !ServerSync.getInstance().changed, 20000);
        Ui.idle(200);
        // The adapter must hold a new object at the same position, not the old one left as it was.
        assertNotSame(shown, results.getAdapter().getItem(at));
        assertEquals(String.valueOf(shown.numLikes + 1), text(card(at), R.id.search_results_list_item_heart_counter));
    }
}
