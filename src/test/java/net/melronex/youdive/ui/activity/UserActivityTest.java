package net.melronex.youdive.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import net.melronex.appcore.ui.activity.PictureSliderActivity;
import net.melronex.appcore.ui.view.CustomVideoView;
import net.melronex.appcore.ui.view.LoadingImageView;
import net.melronex.youdive.R;
import net.melronex.youdive.Ui;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.PurchasedItem;
import net.melronex.youdive.model2.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Place profile jobs U1-U8: Home started with the link youdive://u101, synced, a result card tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {
    /**
     * Runs before every test, so no test depends on state left behind by another.
     */
    @Before
    public void freshInstall() {
        Ui.freshInstall();
    }

    /**
     * Set by open and kept for the test, so a later result can be delivered to the same Home
     * instance that started the profile.
     */
    private HomeActivity home;
    /**
     * The intent Home started for the tapped card. It is reused as the request intent when a
     * result goes back to Home, and to rebuild the profile after its held profile is cleared.
     */
    private Intent profileIntent;

    /**
     * Opens the profile the way a user would. The link sets up Home's search, and card is the
     * position that must hold uid before the tap. For example, open("u101", 1) needs at least two
     * results, with u101 second. The assertion fails if the tap starts anything other than
     * UserActivity.
     */
    private UserActivity open(String uid, int card) {
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("youdive://" + uid))).setup().get();
        TwoWayView results = home.findViewById(R.id.search_results_list);
        // Both checks are needed. The count keeps getItem in range while results are still
        // loading, and the uid check rejects a list whose card at that position holds another
        // profile.
        Ui.waitUntil(() -> results.getAdapter().getCount() > card && ((UserProfile) results.getAdapter().getItem(card)).uid.equals(uid), 20000);
        Ui.idle(100);
        // Drops intents Home started while loading, so the next started activity read below is the
        // one the tap caused.
        shadowOf(home).clearNextStartedActivities();
        results.performItemClick(results.getChildAt(card), card, card);
        profileIntent = shadowOf(home).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), profileIntent.getComponent().getClassName());
        return Robolectric.buildActivity(UserActivity.class, profileIntent).setup().get();
    }

    /**
     * getMapAsync hands the map over in a callback, so the one-element array carries it out of the
     * lambda, and the wait polls until it has been set.
     */
    private static MapboxMap map(Activity activity, int id) {
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) activity.findViewById(id)).getMapAsync(m -> map[0] = m);
        Ui.waitUntil(() -> map[0] != null, 5000);
        return map[0];
    }

    /**
     * Presses the positive button of the latest dialog, whichever AlertDialog class built it, then
     * returns the activity that press started, or null if it started none.
     */
    private static Intent confirm(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        Ui.idle(50);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Reads the message of the latest dialog: the platform AlertDialog through its shadow, and the
     * support one through its android.R.id.message text view.
     */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage().toString()
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void detailsShowThePlaceAndItsContactsAndAddresses() {
        // Card 1 is used so the profile opens on its second address, which the pager and map
        // checks below depend on.
        UserActivity user = open("u101", 1);
        assertEquals("Blu Profondo Diving Center", ((TextView) user.findViewById(R.id.user_title)).getText().toString());
        assertEquals("Dive centres", ((TextView) user.findViewById(R.id.user_subtitle)).getText().toString());
        // Both the header image and the icon must have become decoded bitmaps before the rest of
        // the screen is checked.
        Ui.waitUntil(() -> ((LoadingImageView) user.findViewById(R.id.user_image)).getDrawable() instanceof BitmapDrawable
                && ((LoadingImageView) user.findViewById(R.id.user_icon)).getDrawable() instanceof BitmapDrawable, 20000);
        TextView text = user.findViewById(R.id.user_text);
        assertTrue(text.getText().toString().startsWith("PADI dive centre"));
        // One tap lifts the line limit to Integer.MAX_VALUE, and a second tap brings back the
        // three-line limit.
        text.performClick();
        assertEquals(Integer.MAX_VALUE, text.getMaxLines());
        text.performClick();
        assertEquals(3, text.getMaxLines());
        assertEquals("Opening days\nfrom Monday to Sunday", ((TextView) user.findViewById(R.id.user_opening_days)).getText().toString());
        assertEquals("Opening hours\nfrom 08:00 to 19:00", ((TextView) user.findViewById(R.id.user_opening_hours)).getText().toString());

        // Landline and website ask for confirmation first, so their intents appear only after the
        // positive button is pressed. The e-mail row opens the in-app contact screen with no
        // dialog.
        user.findViewById(R.id.user_landline).performClick();
        Intent dial = confirm(user);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+39 091 555 0101", dial.getData().toString());
        user.findViewById(R.id.user_website).performClick();
        assertEquals("http://www.bluprofondo.example", confirm(user).getData().toString());
        user.findViewById(R.id.user_email).performClick();
        assertEquals(UserContactActivity.class.getName(), shadowOf(user).getNextStartedActivity().getComponent().getClassName());

        // The second card is the second address: the pager and the map start there.
        ViewPager addresses = user.findViewById(R.id.user_addresses);
        MapboxMap map = map(user, R.id.user_map);
        // Page index 1 is the last page here, so the next arrow is invisible. Latitude 38.2089
        // belongs to that address, and 38.2213 belongs to the first address after stepping back.
        assertEquals(1, addresses.getCurrentItem());
        assertEquals(View.INVISIBLE, user.findViewById(R.id.user_address_next).getVisibility());
        assertEquals(38.2089, map.getCameraPosition().target.getLatitude(), 1e-6);
        user.findViewById(R.id.user_address_prev).performClick();
        Ui.idle(100);
        assertEquals(0, addresses.getCurrentItem());
        assertEquals(38.2213, map.getCameraPosition().target.getLatitude(), 1e-6);
        // The street text must appear in exactly one view of the pager.
        ArrayList<View> found = new ArrayList<>();
        addresses.findViewsWithText(found, "Via del Porto 12", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());

        // Directions follow the address now shown. After stepping back, both coordinate pairs in
        // the URL are the first address's 38.2213 and 13.3171, each written with six decimals.
        Ui.button(user.getWindow().getDecorView(), user.getString(R.string.user_directions)).performClick();
        Intent directions = shadowOf(user).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("https://www.google.com/maps/dir//38.221300,13.317100/@38.221300,13.317100", directions.getDataString());
    }

    @Test
    public void placeWithoutContactsMediaOrEventsShowsNoneOfTheirControls() {
        // u102 comes first in its results and has none of the optional data. Those views are never
        // in the layout, so findViewById returns null, while the event button and the address
        // arrows exist but are GONE.
        UserActivity user = open("u102", 0);
        assertEquals("Relitto del Capo", ((TextView) user.findViewById(R.id.user_title)).getText().toString());
        for (int id : new int[] {R.id.user_landline, R.id.user_email, R.id.user_website, R.id.user_facebook, R.id.user_youtube,
                R.id.user_opening_days, R.id.user_opening_hours, R.id.page_gallery, R.id.page_video_gallery})
            assertNull(user.findViewById(id));
        assertEquals(View.GONE, user.findViewById(R.id.user_event_button).getVisibility());
        assertEquals(View.GONE, user.findViewById(R.id.user_address_prev).getVisibility());
        assertEquals(View.GONE, user.findViewById(R.id.user_address_next).getVisibility());
        user.onBackPressed();
        assertTrue(user.isFinishing());

        // Brought back after the app's process was gone, with no profile held: it just closes
        ServerSync.getInstance().guestUser = null;
        // Only create and destroy are run, with no resume. The assertion requires the activity to
        // be finishing by then, because no guest profile is held.
        assertTrue(Robolectric.buildActivity(UserActivity.class, profileIntent).create().destroy().get().isFinishing());
    }

    @Test
    public void galleryOpensTheDarkSliderAtTheTappedPicture() {
        UserActivity user = open("u101", 0);
        ViewPager gallery = user.findViewById(R.id.page_gallery);
        // Tag 2 is the third picture. The slider receives it as "index" along with all five URLs,
        // opens on that page over an opaque black background, and shows one dot per picture with
        // the selected dot fully opaque.
        gallery.findViewWithTag(2).performClick();
        Intent intent = shadowOf(user).getNextStartedActivity();
        assertEquals(PictureSliderActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("index", -1));
        assertEquals(5, intent.getStringArrayExtra("urls").length);

        PictureSliderActivity slider = Robolectric.buildActivity(PictureSliderActivity.class, intent).setup().get();
        ViewPager pager = slider.findViewById(R.id.pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(0xFF000000, ((ColorDrawable) pager.getBackground()).getColor());
        ViewGroup dots = slider.findViewById(R.id.page_control);
        assertEquals(5, dots.getChildCount());
        assertEquals(1f, dots.getChildAt(2).getAlpha(), 0);
    }

    @Test
    public void videoPlaysInTheOverlayUntilBack() {
        UserActivity user = open("u101", 0);
        ViewPager videos = user.findViewById(R.id.page_video_gallery);
        // Tapping the first video shows the player and hides user_holder. The URI is the one from
        // the profile's data.
        videos.findViewWithTag(0).performClick();
        CustomVideoView video = user.findViewById(R.id.user_video_view);
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, user.findViewById(R.id.user_holder).getVisibility());
        assertEquals("http://127.0.0.1:8765/files/dive.mp4", shadowOf(video).getVideoURIString());
        // No media player runs here: the prepared call it would make starts playback.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());

        // Back closes the player, not the profile.
        user.onBackPressed();
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        assertEquals(View.GONE, video.getVisibility());
        assertEquals(View.VISIBLE, user.findViewById(R.id.user_holder).getVisibility());
        assertFalse(user.isFinishing());
    }

    /**
     * Liking needs a login. Logged out, a tap only shows the loginToLike dialog. Logged in, each
     * tap sends the like or unlike to the server, and the counter follows.
     */
    @Test
    public void likeAndUnlikeChangeTheServersCountOnlyWhenLoggedIn() throws Exception {
        UserActivity user = open("u101", 0);
        ServerSync sync = ServerSync.getInstance();
        TextView counter = user.findViewById(R.id.user_heart_counter);
        // The starting count is read from the view, and the later waits compare against likes + 1
        // and likes, so the test works whatever the server's count is.
        int likes = Integer.parseInt(counter.getText().toString());
        user.findViewById(R.id.user_heartHolder).performClick();
        Ui.idle(100);
        assertEquals(user.getString(R.string.user_loginToLike), message());

        // This assertion treats a null result from the login as success.
        assertNull(Ui.serverLogin(Ui.register("pw1"), "pw1"));

        user.findViewById(R.id.user_heartHolder).performClick();
        Ui.waitUntil(() -> counter.getText().toString().equals(String.valueOf(likes + 1)), 20000);
        // A liked heart is fully opaque, and an unliked heart drops back to alpha 0.5.
        assertEquals(1f, user.findViewById(R.id.user_heart).getAlpha(), 0);
        // The log line must pair the logged-in account's uid with the liked profile u101.
        String log = new String(Files.readAllBytes(Paths.get("stubs/run/gateway.log")));
        assertTrue(log.contains(sync.currentUser.uid + " likes u101"));
        user.findViewById(R.id.user_heartHolder).performClick();
        Ui.waitUntil(() -> counter.getText().toString().equals(String.valueOf(likes)), 20000);
        assertEquals(0.5f, user.findViewById(R.id.user_heart).getAlpha(), 0);

        // The new account is deleted and logged out, so no logged-in session is left behind. done
        // becomes non-null once the callback runs, whatever the outcome.
        Object[] done = new Object[1];
        sync.deleteAccount(user, (error, ok) -> done[0] = true);
        Ui.waitUntil(() -> done[0] != null, 20000);
        sync.logout(user);
    }

    @Test
    public void shareStoresTheImageAndOffersAChooser() throws Exception {
        UserActivity user = open("u101", 0);
        // The image must be a loaded bitmap before sharing starts, since the share stores that
        // image.
        Ui.waitUntil(() -> ((LoadingImageView) user.findViewById(R.id.user_image)).getDrawable() instanceof BitmapDrawable, 20000);
        user.findViewById(R.id.user_share).performClick();
        // Storage permission is asked first; the share goes on once it is granted.
        confirm(user);
        // Request code 120 is the code the test passes back to onRequestPermissionsResult below.
        assertEquals(120, shadowOf(user).getLastRequestedPermission().requestCode);
        // The grant is also made on the application shadow, so a permission check made while
        // handling the result agrees with the granted result passed in.
        shadowOf(user.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        user.onRequestPermissionsResult(120, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});

        // The chooser wraps an ACTION_SEND whose text carries the profile's share link, and whose
        // stream is a MediaStore image Uri with non-empty content.
        Intent chooser = shadowOf(user).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.placeshare.example/app/qr/?u101"));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(image.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        try (InputStream in = user.getContentResolver().openInputStream(image)) {
            assertTrue(in.readAllBytes().length > 0);
        }

        // Back from the chooser, the shared image is removed again.
        shadowOf(user).receiveResult(chooser, Activity.RESULT_OK, null);
        // Delivering RESULT_OK for the chooser must make the activity delete that same image Uri.
        assertTrue(shadowOf(user.getContentResolver()).getDeletedUris().contains(image));
    }

    @Test
    public void showOnMapSelectsThePlaceAtThatAddressOnHome() {
        // Card 1 again, so the profile shows its second address at latitude 38.2089, which Home
        // must centre on.
        UserActivity user = open("u101", 1);
        Ui.button(user.getWindow().getDecorView(), user.getString(R.string.user_show_on_map)).performClick();
        assertTrue(user.isFinishing());
        // Result code 100 is then handed to Home through receiveResult, using the same request
        // intent Home started.
        assertEquals(100, shadowOf(user).getResultCode());

        shadowOf(home).receiveResult(profileIntent, 100, null);
        // Home's search field must show the place name followed by the street of the address that
        // was shown.
        assertEquals("Blu Profondo Diving Center, Molo Sud 3", ((EditText) home.findViewById(R.id.search_field)).getText().toString());
        MapboxMap map = map(home, R.id.mapview);
        // the camera goes to that address, which has a marker (only the first refresh draws that location alone)
        Ui.waitUntil(() -> Math.abs(map.getCameraPosition().target.getLatitude() - 38.2089) < 1e-6
                && map.getMarkers().stream().anyMatch(m -> Math.abs(m.getPosition().getLatitude() - 38.2089) < 1e-6), 20000);
    }

    @Test
    public void liveEventsListOpensTheEventPicture() {
        UserActivity user = open("u101", 0);
        // Only EVENT extras are touched, and in each of them the second event loses its start
        // date. The list must still show both events.
        for (PurchasedItem extra : ServerSync.getInstance().guestUser.extras)  // the later event came without a start date
            if (extra.type == PurchasedItem.ContentType.EVENT) extra.events.get(1).startDate = null;
        user.findViewById(R.id.user_event_button).performClick();
        Intent intent = shadowOf(user).getNextStartedActivity();
        UserEventsActivity events = Robolectric.buildActivity(UserEventsActivity.class, intent).setup().get();
        ListView list = events.findViewById(R.id.events_list);
        Ui.idle(100);
        // Both events are listed, with Night Dive on the Wreck first.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Night Dive on the Wreck", ((TextView) list.getChildAt(0).findViewById(R.id.event_title)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent picture = shadowOf(events).getNextStartedActivity();
        // The picture tap passes only that event's image URL, so the slider has a single page.
        assertArrayEquals(new String[] {"http://127.0.0.1:8765/files/night.png"}, picture.getStringArrayExtra("urls"));
        PictureSliderActivity slider = Robolectric.buildActivity(PictureSliderActivity.class, picture).setup().get();
        assertEquals(1, ((ViewPager) slider.findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void messageToTheOwnerIsCheckedAndReachesTheServer() throws Exception {
        UserActivity user = open("u101", 0);
        user.findViewById(R.id.user_email).performClick();
        UserContactActivity contact = Robolectric.buildActivity(UserContactActivity.class, shadowOf(user).getNextStartedActivity()).setup().get();
        View send = Ui.button(contact.getWindow().getDecorView(), contact.getString(R.string.label_send));
        // nanoTime makes the subject unique, so the stored log line found later belongs to this
        // run.
        String subject = "Night dive " + System.nanoTime();
        ((EditText) contact.findViewById(R.id.contact_text)).setText("Is there a night dive in July?");
        // Validation runs in this order: missing subject, then empty message, then malformed
        // e-mail. Each failure shows its own dialog and starts nothing.
        send.performClick();
        assertEquals(contact.getString(R.string.credits_form_enterSubject), message());
        ((EditText) contact.findViewById(R.id.contact_subject)).setText(subject);
        ((EditText) contact.findViewById(R.id.contact_text)).setText("");
        send.performClick();
        assertEquals(contact.getString(R.string.credits_form_enterMessage), message());
        ((EditText) contact.findViewById(R.id.contact_text)).setText("Is there a night dive in July?");
        ((EditText) contact.findViewById(R.id.contact_email)).setText("diver@");
        send.performClick();
        assertEquals(contact.getString(R.string.credits_form_enterValidEmail), message());
        assertNull(shadowOf(contact).getNextStartedActivity());

        ((EditText) contact.findViewById(R.id.contact_email)).setText("diver@test.example");
        send.performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity can still
        // return it on the next line.
        Ui.waitUntil(() -> shadowOf(contact).peekNextStartedActivity() != null, 20000);
        assertEquals(ConfirmationActivity.class.getName(), shadowOf(contact).getNextStartedActivity().getComponent().getClassName());
        // One log line must be a stored contact_request for user_id u101 that also carries this
        // run's subject.
        assertTrue(Arrays.stream(new String(Files.readAllBytes(Paths.get("stubs/run/gateway.log"))).split("\n")).anyMatch(line ->
                line.contains("STORED contact_request") && line.contains("\"user_id\":\"u101\"") && line.contains(subject)));
    }
}
