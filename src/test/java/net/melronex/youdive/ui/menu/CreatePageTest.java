/*
 * Tests the page editor reached from the menu's My page entry. It covers the login and permission
 * gates, the form's validation order, and picking pictures, a video, an event image and a map
 * location. It then checks what the server holds after a submit. Helpers feed in the outside
 * world: media registers a file as a content Uri with a one-column cursor, Places replaces the
 * device geocoder with a fixed answer, and answerPick and placeByLongPress return the results that
 * started activities would send back. The started helper waits for a given intent among those the
 * app starts. Setup writes to the server through store and then logs out before the UI is driven,
 * and serverLogin reads back what was stored.
 */
package net.melronex.youdive.ui.menu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import androidx.test.platform.app.InstrumentationRegistry;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.youdive.R;
import net.melronex.youdive.Ui;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.PurchasedItem;
import net.melronex.youdive.model2.UserProfile;
import net.melronex.youdive.ui.activity.ConfirmationActivity;
import net.melronex.youdive.ui.activity.CreatePageLocationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import static net.melronex.youdive.Ui.click;
import static net.melronex.youdive.Ui.current;
import static net.melronex.youdive.Ui.logIn;
import static net.melronex.youdive.Ui.menu;
import static net.melronex.youdive.Ui.message;
import static net.melronex.youdive.Ui.openMenu;
import static net.melronex.youdive.Ui.press;
import static net.melronex.youdive.Ui.register;
import static net.melronex.youdive.Ui.text;
import static net.melronex.youdive.Ui.type;
import static net.melronex.youdive.Ui.view;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job M12: the own page edited from the menu's "My page" and submitted to the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CreatePageTest.Places.class)
public class CreatePageTest {
    /**
     * The three permissions the page requests. Granting them all at once lets My page open
     * straight to the form, and CAMERA must be third in the request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private static final String SARA = "sara@capogallo.example", SARA_PASSWORD = "gallo2025";
    /**
     * The Robolectric application. Its shadow grants permissions and queues started activities,
     * and its cache directory holds the files the tests create.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshInstall() {
        Ui.freshInstall();
    }

    @Test
    public void myPageNeedsALoginThenThePermissions() {
        openMenu();
        click("My page");
        // Without a login the entry only shows a dialog, and the menu stays where it is.
        assertEquals(menu.getString(R.string.menu_createPage_login), message());
        assertTrue(current() instanceof MenuFragment);
        click("Account");
        logIn(SARA, SARA_PASSWORD);
        click("Back");
        click("My page");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.menu_createPage_storage_permission), shadowOf(dialog).getMessage().toString());
        // Accepting the explanation leads to a permission request whose third entry is CAMERA. The
        // page opens only once the grant result arrives.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(current() instanceof MenuFragment);
        assertEquals(Manifest.permission.CAMERA, shadowOf(menu).getLastRequestedPermission().requestedPermissions[2]);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Request code 1 with three zeros, PERMISSION_GRANTED for each permission, answers that
        // request.
        menu.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, 0, 0});
        Ui.idle(100);
        assertTrue(current() instanceof CreatePageFragment);
    }

    @Test
    public void formRefusesAPageWithoutCategoryNameImageAddressPrivacyOrTerms() throws Exception {
        // A fresh account whose page has no category yet.
        openPage(register("pw1"), "pw1");
        click("Back");  // a new account's page (no category yet), unchanged
        assertTrue(current() instanceof MenuFragment);
        click("My page");
        Ui.idle(500);
        // Refusals are checked in this order: category, name, image, address, privacy, terms. Each
        // must show its message and leave menu.submitting false.
        submitRefused(R.string.page_errorCategory);
        click("Choose");
        assertTrue(current() instanceof CategoryPickerFragment);
        pickFirstCategory();
        assertTrue(current() instanceof CreatePageFragment);
        click("Back");
        // A change followed by Back asks whether to discard it. The dialog is not answered, and
        // the form stays in use.
        assertEquals(menu.getString(R.string.dialog_discardPageChanges), message());
        type(R.id.page_name, "");
        submitRefused(R.string.page_errorName);
        type(R.id.page_name, "Reef " + System.nanoTime());
        submitRefused(R.string.page_errorImage);
        view().findViewById(R.id.page_imageHolder).performClick();
        Ui.idle(100);
        assertTrue(current() instanceof ImagePickerFragment);
        view().findViewById(R.id.page_image).performClick();
        // The negative button leads to a gallery pick, which answerPick answers with the blue
        // picture.
        press(AlertDialog.BUTTON_NEGATIVE);
        answerPick(media(picture("main.png", Color.BLUE)));
        // Returns from the image picker to the form.
        menu.onBackClick(null);
        Ui.idle(100);
        submitRefused(R.string.page_errorAddress);
        view().findViewById(R.id.page_reveal_address_button).performClick();
        // With a null address the geocoder answers with an empty list, so the long-pressed point
        // is placed with no looked-up address.
        placeByLongPress(new LatLng(44.4, 8.9), null);
        submitRefused(R.string.page_errorPrivacy);
        TextView privacy = view().findViewById(R.id.page_privacy);
        privacy.performClick();
        StateListDrawable tick = (StateListDrawable) privacy.getCompoundDrawables()[0];  // shows the selected state
        // The current drawable must be the very one registered for state_selected, which shows the
        // view's selected state has been set.
        assertSame(tick.getStateDrawable(tick.findStateDrawableIndex(new int[]{android.R.attr.state_selected})), tick.getCurrent());
        submitRefused(R.string.page_errorTerms);
    }

    @Test
    public void completePageWithANewPhotoEventAndAddressIsStoredAndConfirmed() throws Exception {
        // The second slots of extras e205 and e206 are emptied, and the address and opening times
        // are cleared. Every value checked later therefore comes from this test's input.
        resetSara(true, "e205", "e206");
        openPage(SARA, SARA_PASSWORD);
        // Day value 2 shows Tuesday and 7 shows Sunday. They are stored as "Opening days\nfrom
        // {Tuesday} to {Sunday}".
        choose(R.id.page_openingDays_from, 2);  // kept through the sub-screens below
        choose(R.id.page_openingDays_to, 7);
        choose(R.id.page_openingHours_from_1, 9, 0);
        choose(R.id.page_openingHours_to_1, 18, 0);
        ((ViewPager) view().findViewById(R.id.page_gallery)).getChildAt(0).performClick();
        Ui.idle(100);
        assertTrue(current() instanceof PhotoDetailFragment);
        File photo = picture("photo.png", Color.RED);
        // Slot 1 is the second picture. The neutral button then starts the gallery pick answered
        // with the red photo.
        slot(1).performClick();
        press(AlertDialog.BUTTON_NEUTRAL);
        answerPick(media(photo));
        view().findViewById(R.id.page_submit).performClick();
        Ui.idle(100);
        click("Events");
        ListView events = view().findViewById(R.id.events_list);
        events.performItemClick(events.getChildAt(0), 0, 0);
        Ui.idle(100);
        assertTrue(current() instanceof CreatePageEventFragment);
        String title = "Sunset snorkel " + System.nanoTime();
        type(R.id.event_title, title);
        type(R.id.event_text, "Snorkeling along the cape at dusk.");
        view().findViewById(R.id.event_image).performClick();  // a camera answering without data, then with a thumbnail only
        press(AlertDialog.BUTTON_POSITIVE);
        // Both answers go to the same capture intent. The first has no data at all, and the second
        // has only a 40×30 bitmap under "data". The stored event image must still be non-empty.
        Intent capture = started("android.media.action.IMAGE_CAPTURE");
        shadowOf(menu).receiveResult(capture, Activity.RESULT_OK, null);
        shadowOf(menu).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        // The row holding each date field is tapped. DatePicker months are zero-based, so start
        // and end are both June 12, 2027.
        for (int date : new int[]{R.id.event_date_start, R.id.event_date_end}) {
            ((View) view().findViewById(date).getParent()).performClick();
            ((DatePicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).updateDate(2027, 5, 12);
            press(AlertDialog.BUTTON_POSITIVE);
        }
        click("Back");
        assertEquals(DateFormat.getDateInstance().format(new GregorianCalendar(2027, 5, 12).getTime()),  // the one day alone
                ((TextView) ((ListView) view().findViewById(R.id.events_list)).getChildAt(1).findViewById(R.id.event_date)).getText().toString());
        click("Back");
        view().findViewById(R.id.page_reveal_address_button).performClick();
        // The geocoder's answer supplies street and number, which the field joins as "Lungomare
        // Gallo 4".
        placeByLongPress(new LatLng(38.2158, 13.3094), address("Lungomare Gallo", "4", "Marina Chiara", "Italy"));
        assertEquals("Lungomare Gallo 4", text(R.id.page_address_field));
        // Opening values set before visiting the photo, event and location screens must still be
        // in the form.
        assertEquals("Tuesday", text(R.id.page_openingDays_from));
        assertEquals("18:00", text(R.id.page_openingHours_to_1));
        view().findViewById(R.id.page_privacy).performClick();
        view().findViewById(R.id.page_terms).performClick();
        view().findViewById(R.id.page_submit).performClick();

        Intent confirmation = started(ConfirmationActivity.class.getName());
        ConfirmationActivity shown = Robolectric.buildActivity(ConfirmationActivity.class, confirmation).setup().get();
        assertEquals(shown.getString(R.string.menu_createPage_confirmation), ((TextView) shown.findViewById(R.id.confirmation_text)).getText().toString());
        assertTrue(menu.isFinishing());
        // Logs in again to read the page exactly as the server stored it.
        UserProfile stored = serverLogin(SARA, SARA_PASSWORD);
        assertEquals("Lungomare Gallo 4", stored.address);
        assertEquals("Opening days\nfrom {Tuesday} to {Sunday}", stored.openingDays);
        // Stored opening times wrap each value in braces: 9 and 18 chosen above become {09:00} and
        // {18:00}.
        assertEquals("Opening hours\nfrom {09:00} to {18:00}", stored.openingHours);
        // The photo's bytes must come back unchanged from the upload URL in slot 1, the slot that
        // was emptied.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), download(extra(stored, "e206").photoUrls.get(1)));
        assertEquals(title, extra(stored, "e205").events.get(1).title);
        assertTrue(download(extra(stored, "e205").events.get(1).imageUrl).length > 0);
    }

    @Test
    public void savedTwelveHourOpeningTimesOpenAsMidnightAndNoon() {
        // Twelve-hour times are written straight to the server, then the page is opened. 12:30 AM
        // must show as 00:30 and 12:00 PM as 12:00, the two cases where converting by adding 12
        // would be wrong.
        String email = register("pw1");
        UserProfile page = serverLogin(email, "pw1");
        page.openingHours = "Opening hours\nfrom {12:30 AM} to {12:00 PM}";
        // No extras are marked as changed, so only the page itself is stored.
        store(page, new ArrayList<>());
        openPage(email, "pw1");
        assertEquals("00:30", text(R.id.page_openingHours_from_1));
        assertEquals("12:00", text(R.id.page_openingHours_to_1));
    }

    @Test
    public void locationSearchAndInfoWindowTapFillTheAddress() {
        openPage(register("pw1"), "pw1");
        view().findViewById(R.id.page_reveal_address_button).performClick();
        Intent intent = started(CreatePageLocationActivity.class.getName());
        // -1 in extra_index stands for the page's own address, not an extra's.
        assertEquals(-1, intent.getIntExtra("extra_index", 0));
        CreatePageLocationActivity location = Robolectric.buildActivity(CreatePageLocationActivity.class, intent).setup().get();
        Ui.idle(100);
        // The geocoder's answer is set before the dialog is answered. The positive button opens
        // the search field.
        Places.found = Collections.singletonList(address("Via Garibaldi", "9", "Genova", "Italy"));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, location.findViewById(R.id.page_text_holder).getVisibility());
        ((EditText) location.findViewById(R.id.page_text)).setText("Via Garibaldi 9, Genova");
        Ui.button(location.getWindow().getDecorView(), location.getString(R.string.label_search)).performClick();
        // The geocoder shadow recorded exactly the typed query.
        assertEquals("Via Garibaldi 9, Genova", Places.searched);
        MapboxMap map = map(location);
        Marker marker = map.getMarkers().get(0);
        // The marker sits at 44.4107, the latitude every address from address() carries, and the
        // camera is at zoom 15.
        assertEquals(44.4107, marker.getPosition().getLatitude(), 1e-9);
        assertEquals(15, map.getCameraPosition().zoom, 0);
        map.performInfoWindowClick(marker);
        assertTrue(location.isFinishing());
        // The result is RESULT_CANCELED with no data, yet the page's fields must be filled, and
        // currentUser's longitude must equal 8.9312 from the chosen address.
        shadowOf(menu).receiveResult(intent, Activity.RESULT_CANCELED, null);
        Ui.idle(100);
        assertEquals("Via Garibaldi 9", text(R.id.page_address_field));
        assertEquals("Genova", text(R.id.page_city_field));
        assertEquals("Italy", text(R.id.page_country_field));
        assertEquals(8.9312, ServerSync.getInstance().currentUser.longitude, 1e-9);
    }

    @Test
    public void pickedVideoIsStoredAndUploaded() throws Exception {
        // The video and its image are cleared from extra e208. The address and opening times stay
        // as they are.
        resetSara(false, "e208");
        openPage(SARA, SARA_PASSWORD);
        ((ViewPager) view().findViewById(R.id.page_videos)).getChildAt(0).performClick();
        Ui.idle(100);
        assertTrue(current() instanceof CreatePageVideoGalleryFragment);
        // A seeded Random gives the same 70000 bytes on every run, compared after the download.
        File video = new File(app.getCacheDir(), System.nanoTime() + "clip.mp4");
        byte[] bytes = new byte[70000];
        new java.util.Random(7).nextBytes(bytes);
        Files.write(video.toPath(), bytes);
        // Metadata and a frame at 500000 µs, half the 1000 ms duration, are registered under the
        // file path that media reports in the _data column.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GREEN);
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 500000, frame);
        // The video block is found by its tag, which is the extra's index in currentUser.extras.
        View block = view().findViewById(R.id.page_content_holder).findViewWithTag(index("e208"));
        block.performClick();
        press(AlertDialog.BUTTON_NEUTRAL);
        answerPick(media(video));
        view().findViewById(R.id.page_submit).performClick();
        Ui.idle(100);
        view().findViewById(R.id.page_privacy).performClick();
        view().findViewById(R.id.page_terms).performClick();
        view().findViewById(R.id.page_submit).performClick();
        // The user leaves the app while the page uploads
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and a saved state happen while the page uploads. The confirmation must still
        // be started afterwards, and the menu must finish.
        instrumentation.callActivityOnPause(menu);
        instrumentation.callActivityOnStop(menu);
        instrumentation.callActivityOnSaveInstanceState(menu, new Bundle());

        started(ConfirmationActivity.class.getName());
        assertTrue(menu.isFinishing());
        PurchasedItem stored = extra(serverLogin(SARA, SARA_PASSWORD), "e208");
        assertArrayEquals(bytes, download(stored.videoUrl));
        // The video's still image must also have been uploaded to the uploads path.
        assertTrue(stored.videoImageUrl.startsWith("http://127.0.0.1:8765/uploads/"));
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirstAndDiscardKeepsThePageAsLoaded() {
        openPage("marco@bluprofondo.example", "blu2025");
        // The page is left and reopened, so the form being checked is freshly loaded.
        click("Back");
        assertTrue(current() instanceof MenuFragment);
        click("My page");
        Ui.idle(500);
        String loaded = text(R.id.page_text);
        type(R.id.page_text, "Changed " + System.nanoTime());
        click("Back");
        assertEquals(menu.getString(R.string.dialog_discardPageChanges), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Negative keeps the edits and the form. Positive, after the second Back, discards them
        // and returns to the menu.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(current() instanceof CreatePageFragment);
        click("Back");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(current() instanceof MenuFragment);
        click("My page");
        Ui.idle(500);
        // The reopened page must show the text as it was loaded, not the discarded change.
        assertEquals(loaded, text(R.id.page_text));
    }

    private void submitRefused(int messageId) {
        view().findViewById(R.id.page_submit).performClick();
        assertEquals(menu.getString(messageId), message());
        // submitting staying false shows that the refusal started no upload.
        assertFalse(menu.submitting);
    }

    // ---- helpers ----

    /** Logs in through the menu's login form, grants the permissions and opens "My page". */
    private void openPage(String email, String password) {
        // Permissions are granted before My page is clicked, so the page opens without the
        // explanation dialog.
        openMenu();
        click("Account");
        logIn(email, password);
        click("Back");
        shadowOf(app).grantPermissions(PERMISSIONS);
        click("My page");
        assertTrue(current() instanceof CreatePageFragment);
        Ui.idle(500);   // the form's original copy is read from the database meanwhile
    }

    /** Sets the day (one value) or time (hour, minute) in the picker dialog the button opens. */
    private void choose(int button, int... value) {
        // One value means a day picker, a NumberPicker. Two values mean hour then minute on a
        // TimePicker. value[1] is read only in the TimePicker branch.
        view().findViewById(button).performClick();
        View picker = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        if (picker instanceof NumberPicker) {
            ((NumberPicker) picker).setValue(value[0]);
        } else {
            ((TimePicker) picker).setHour(value[0]);
            ((TimePicker) picker).setMinute(value[1]);
        }
        press(AlertDialog.BUTTON_POSITIVE);
    }

    /** A finger tap on the first row of the category list. */
    private void pickFirstCategory() {
        // The lambda waits until the categories have been laid out. A down and an up at the centre
        // of the first row form a tap through the list's own touch handling.
        CustomRecyclerView list = view().findViewById(R.id.list);
        Ui.waitUntil(() -> list.getChildCount() > 0, 20000);
        View row = list.getChildAt(0);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        Ui.idle(100);
    }

    /** A small PNG file. */
    private File picture(String name, int color) throws IOException {
        // The nanoTime prefix keeps file names unique, and media builds its Uri from the name's
        // hash, so each picture gets its own Uri.
        File file = new File(app.getCacheDir(), System.nanoTime() + name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The file in the media store: a content Uri whose stream and _data path are the file's. */
    private Uri media(File file) {
        // The Uri is made of a test authority and the hash of the file name.
        Uri uri = Uri.parse("content://gallery.test/media/" + file.getName().hashCode());
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // The supplier opens a new FileInputStream on every call, so the content can be read more
        // than once.
        resolver.registerInputStreamSupplier(uri, () -> {
            try { return new FileInputStream(file); } catch (IOException e) { throw new UncheckedIOException(e); }
        });
        // Every column name maps to index 0 and getString always returns the file's path, so a
        // _data lookup yields the file.
        resolver.setCursor(uri, new BaseCursor() {   // the _data column only
            @Override public int getColumnIndexOrThrow(String column) { return 0; }
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return file.getAbsolutePath(); }
            @Override public void close() { }
        });
        return uri;
    }

    /** Answers the gallery pick the app just started with the given Uri. */
    private void answerPick(Uri uri) {
        // Waits for the ACTION_PICK intent, answers it with RESULT_OK and the Uri as data, then
        // lets the app handle the result.
        Intent pick = started(Intent.ACTION_PICK);
        shadowOf(menu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Ui.idle(100);
    }

    /** The location screen the page started: "No" to the search, long press, info window tap, result back. */
    private void placeByLongPress(LatLng point, Address found) {
        // Places.found is set before the search dialog is declined. A null address becomes an
        // empty list.
        Intent intent = started(CreatePageLocationActivity.class.getName());
        CreatePageLocationActivity location = Robolectric.buildActivity(CreatePageLocationActivity.class, intent).setup().get();
        Ui.idle(100);
        Places.found = found == null ? Collections.emptyList() : Collections.singletonList(found);
        press(AlertDialog.BUTTON_NEGATIVE);
        MapboxMap map = map(location);
        // A long press places a marker at the point, and tapping its info window finishes the
        // location screen.
        map.performLongClick(point);
        map.performInfoWindowClick(map.getMarkers().get(0));
        assertTrue(location.isFinishing());
        // The page is handed RESULT_CANCELED with no data, as in the search test.
        shadowOf(menu).receiveResult(intent, Activity.RESULT_CANCELED, null);
        Ui.idle(100);
    }

    private static MapboxMap map(Activity activity) {
        // getMapAsync delivers the map in a callback, so the reference carries it out, and the
        // wait polls until it has been set.
        AtomicReference<MapboxMap> map = new AtomicReference<>();
        ((MapView) activity.findViewById(R.id.page_map)).getMapAsync(map::set);
        Ui.waitUntil(() -> map.get() != null, 5000);
        return map.get();
    }

    /** The device's geocoder: answers every search and reverse look-up with the address set here. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * Static, so values set by the tests are what the geocoder shadow returns. The same list
         * is returned for both forward and reverse look-ups.
         */
        static List<Address> found = Collections.emptyList();
        /**
         * The query of the most recent name search.
         */
        static String searched;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) { return found; }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            searched = locationName;
            return found;
        }
    }

    /** The photo detail picture of slot j. */
    private View slot(int j) {
        // Each picture's tag is an int array whose second element is its slot number. An
        // AssertionError is thrown if no picture matches j.
        ViewGroup holder = view().findViewById(R.id.page_content_holder);
        for (int i = 0; i < holder.getChildCount(); i++) {
            View picture = holder.getChildAt(i).findViewById(R.id.create_page_gallery_picture);
            if (picture != null && ((int[]) picture.getTag())[1] == j) return picture;
        }
        throw new AssertionError("no slot " + j);
    }

    private static int index(String extraUid) {
        // Looks in currentUser.extras, so the indexes are those of the most recently loaded
        // profile.
        ArrayList<PurchasedItem> extras = ServerSync.getInstance().currentUser.extras;
        for (int i = 0; i < extras.size(); i++) if (extras.get(i).uid.equals(extraUid)) return i;
        throw new AssertionError("no extra " + extraUid);
    }

    private static PurchasedItem extra(UserProfile user, String uid) {
        for (PurchasedItem item : user.extras) if (item.uid.equals(uid)) return item;
        throw new AssertionError("no extra " + uid);
    }

    private static Address address(String street, String number, String city, String country) {
        // Every address gets the same coordinates, 44.4107 and 8.9312. The location test checks
        // them on the marker and on currentUser.
        Address address = new Address(Locale.ITALY);
        address.setThoroughfare(street);
        address.setSubThoroughfare(number);
        address.setLocality(city);
        address.setCountryName(country);
        address.setLatitude(44.4107);
        address.setLongitude(8.9312);
        return address;
    }

    private static byte[] download(String url) throws IOException {
        // The URL is the assertion message, so a failure shows the URL.
        assertTrue(url, url.startsWith("http://127.0.0.1:8765/uploads/"));
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** The next activity the app starts of this class or action (others, e.g. Home's permission request, are skipped). */
    private Intent started(String classOrAction) {
        // Drains the application's queue of started activities, matching by action or by component
        // class name, until a match turns up or 30 seconds pass. Non-matching intents are taken
        // off the queue and cannot be read again.
        AtomicReference<Intent> found = new AtomicReference<>();
        Ui.waitUntil(() -> {
            // The loop stops at the first match or when the queue is empty, and the wait then
            // polls again.
            for (Intent i; found.get() == null && (i = shadowOf(app).getNextStartedActivity()) != null; )
                if (classOrAction.equals(i.getAction()) || i.getComponent() != null && classOrAction.equals(i.getComponent().getClassName()))
                    found.set(i);
            return found.get() != null;
        }, 30000);
        return found.get();
    }

    /** The stand-in's answer to a login: the page and its extras as stored. */
    private UserProfile serverLogin(String email, String password) {
        // The assertion treats null from the login as success. currentUser then holds the page and
        // its extras as they were returned.
        assertEquals(null, Ui.serverLogin(email, password));
        return ServerSync.getInstance().currentUser;
    }

    /**
     * Sara's page as seeded where these tests write: the given extras' last slot empty; with blank, no street line
     * and opening times, which the test then enters as seeded (setup, not the job under test).
     */
    private void resetSara(boolean blank, String... extraUids) {
        // For each listed extra, slot index 1 is cleared: a photo URL, an event, or, for any other
        // type, the video and its image. blank also clears the street line and opening times.
        UserProfile sara = serverLogin(SARA, SARA_PASSWORD);
        if (blank) {
            sara.address = "";
            sara.openingDays = sara.openingHours = null;
        }
        ArrayList<Integer> changed = new ArrayList<>();
        for (String uid : extraUids) {
            PurchasedItem item = extra(sara, uid);
            if (item.type == PurchasedItem.ContentType.PHOTO) item.photoUrls.set(1, null);
            else if (item.type == PurchasedItem.ContentType.EVENT) item.events.set(1, null);
            else item.videoUrl = item.videoImageUrl = null;
            // index reads currentUser, which serverLogin has just loaded, so the indexes match
            // this profile's extras.
            changed.add(index(uid));
        }
        store(sara, changed);
    }

    /** Stores the page and the given extras on the gateway, then logs out (setup, not the job under test). */
    private void store(UserProfile page, ArrayList<Integer> changed) {
        AtomicReference<String> done = new AtomicReference<>();
        // The progress callback is ignored. done becomes "" on success or the error text on
        // failure, so the assertion shows the error.
        ServerSync.getInstance().updatePage(app, page, changed, (message, progress) -> { },
                (error, ok) -> done.set(error == null ? "" : error));
        Ui.waitUntil(() -> done.get() != null, 20000);
        assertEquals("", done.get());
        // Logging out leaves the test to log in through the UI itself.
        ServerSync.getInstance().logout(app);
    }
}
