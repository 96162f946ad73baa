package net.melronex.youdive.ui.menu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.youdive.R;
import net.melronex.youdive.Ui;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.PurchasedItem;
import net.melronex.youdive.model2.UserProfile;
import net.melronex.youdive.ui.activity.ConfirmationActivity;
import net.melronex.youdive.ui.activity.CreatePageLocationActivity;
import net.melronex.youdive.ui.activity.HomeActivity;
import net.melronex.youdive.ui.activity.MenuActivity;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job M12: the own page edited from the menu's "My page" and submitted to the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CreatePageTest.Places.class)
public class CreatePageTest {
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    private final Application app = RuntimeEnvironment.getApplication();
    private MenuActivity menu;

    @Before
    public void logout() {
        ServerSync.getInstance().logout(app);
    }

    @Test
    public void myPageNeedsALoginThenThePermissions() {
        open();
        click("My page");
        assertEquals(menu.getString(R.string.menu_createPage_login), message());
        assertTrue(current() instanceof MenuFragment);
        click("Account");
        logIn("sara@capogallo.example", "gallo2025");
        click("Back");
        click("My page");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(menu.getString(R.string.menu_createPage_storage_permission), shadowOf(dialog).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(current() instanceof MenuFragment);
        assertEquals(Manifest.permission.CAMERA, shadowOf(menu).getLastRequestedPermission().requestedPermissions[2]);
        shadowOf(app).grantPermissions(PERMISSIONS);
        menu.onRequestPermissionsResult(1, PERMISSIONS, new int[]{0, 0, 0});
        Ui.idle(100);
        assertTrue(current() instanceof CreatePageFragment);
    }

    @Test
    public void formRefusesAPageWithoutCategoryNameImageAddressPrivacyOrTerms() throws Exception {
        openPage(register(), "pw1");
        submitRefused(R.string.page_errorCategory);
        click("Choose");
        assertTrue(current() instanceof CategoryPickerFragment);
        pickFirstCategory();
        assertTrue(current() instanceof CreatePageFragment);
        type(R.id.page_name, "");
        submitRefused(R.string.page_errorName);
        type(R.id.page_name, "Reef " + System.nanoTime());
        submitRefused(R.string.page_errorImage);
        view().findViewById(R.id.page_imageHolder).performClick();
        Ui.idle(100);
        assertTrue(current() instanceof ImagePickerFragment);
        view().findViewById(R.id.page_image).performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        answerPick(picture("main.png", Color.BLUE));
        menu.onBackClick(null);
        Ui.idle(100);
        submitRefused(R.string.page_errorAddress);
        view().findViewById(R.id.page_reveal_address_button).performClick();
        placeByLongPress(new LatLng(44.4, 8.9), null);
        submitRefused(R.string.page_errorPrivacy);
        view().findViewById(R.id.page_privacy).performClick();
        submitRefused(R.string.page_errorTerms);
    }

    private void submitRefused(int messageId) {
        view().findViewById(R.id.page_submit).performClick();
        assertEquals(menu.getString(messageId), message());
        assertFalse(menu.submitting);
    }

    // ---- helpers ----

    /** Home's menu button, then the menu with the intent Home started. */
    private void open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.menu_button).performClick();
        menu = Robolectric.buildActivity(MenuActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Ui.idle(100);
    }

    /** Logs in through the menu's login form, grants the permissions and opens "My page". */
    private void openPage(String email, String password) {
        open();
        click("Account");
        logIn(email, password);
        click("Back");
        shadowOf(app).grantPermissions(PERMISSIONS);
        click("My page");
        assertTrue(current() instanceof CreatePageFragment);
        Ui.idle(300);
    }

    private Fragment current() {
        return menu.getFragmentManager().findFragmentById(R.id.menu_fragment);
    }

    private View view() {
        return current().getView();
    }

    private void click(String text) {
        Button button = find(view(), text);
        assertNotNull(text, button);
        button.performClick();
        Ui.idle(100);
    }

    private static Button find(View view, String text) {
        if (view instanceof Button && view.getVisibility() == View.VISIBLE && text.contentEquals(((Button) view).getText()))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private void type(int id, String text) {
        ((EditText) view().findViewById(id)).setText(text);
    }

    private void logIn(String email, String password) {
        ((EditText) view().findViewById(R.id.login_email)).setText(email);
        ((EditText) view().findViewById(R.id.login_password)).setText(password);
        view().findViewById(R.id.login_button).performClick();
        Ui.waitUntil(() -> ServerSync.getInstance().currentUser != null, 20000);
        Ui.idle(100);
    }

    private String message() {
        Ui.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return text;
    }

    /** Presses a button of the dialog on screen. */
    private static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        Ui.idle(100);
    }

    /** A finger tap on the first row of the category list. */
    private void pickFirstCategory() {
        CustomRecyclerView list = view().findViewById(R.id.list);
        Ui.waitUntil(() -> list.getChildCount() > 0, 20000);
        View row = list.getChildAt(0);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        Ui.idle(100);
    }

    /** A PNG in the media store: a content Uri whose stream and _data path are the file. */
    private Uri picture(String name, int color) throws IOException {
        File file = new File(app.getCacheDir(), System.nanoTime() + name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return media(file);
    }

    private Uri media(File file) {
        Uri uri = Uri.parse("content://media/external/images/media/" + file.getName().hashCode());
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        resolver.registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        resolver.setCursor(uri, new BaseCursor() {
            @Override
            public int getColumnIndexOrThrow(String column) {
                return 0;
            }

            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public String getString(int column) {
                return file.getAbsolutePath();
            }

            @Override
            public void close() {
            }
        });
        return uri;
    }

    /** Answers the gallery pick the app just started with the given Uri. */
    private void answerPick(Uri uri) {
        Intent pick = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(menu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        Ui.idle(100);
    }

    /** The location screen the page started: "No" to the search, long press, info window tap, result back. */
    private void placeByLongPress(LatLng point, Address found) {
        Intent intent = shadowOf(menu).getNextStartedActivity();
        CreatePageLocationActivity location = Robolectric.buildActivity(CreatePageLocationActivity.class, intent).setup().get();
        Ui.idle(100);
        Places.found = found == null ? Collections.emptyList() : Collections.singletonList(found);
        press(AlertDialog.BUTTON_NEGATIVE);
        MapboxMap map = map(location);
        map.performLongClick(point);
        map.performInfoWindowClick(map.getMarkers().get(0));
        assertTrue(location.isFinishing());
        shadowOf(menu).receiveResult(intent, Activity.RESULT_CANCELED, null);
        Ui.idle(100);
    }

    private static MapboxMap map(Activity activity) {
        AtomicReference<MapboxMap> map = new AtomicReference<>();
        ((MapView) activity.findViewById(R.id.page_map)).getMapAsync(map::set);
        Ui.waitUntil(() -> map.get() != null, 5000);
        return map.get();
    }

    /** The device's geocoder: answers every search and reverse look-up with the address set here. */
    @Implements(Geocoder.class)
    public static class Places {
        static List<Address> found = Collections.emptyList();
        static String searched;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return found;
        }

        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            searched = locationName;
            return found;
        }
    }

    /** A fresh account on the gateway (setup, not the job under test). */
    private String register() {
        String email = "page" + System.nanoTime() + "@test.example";
        AtomicReference<String> done = new AtomicReference<>();
        ServerSync.getInstance().register(app, "Page Tester", email, "pw1", (error, ok) -> done.set(error == null ? "" : error));
        Ui.waitUntil(() -> done.get() != null, 20000);
        assertEquals("", done.get());
        return email;
    }
}
