package net.melronex.youdive;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.ui.activity.HomeActivity;
import net.melronex.youdive.ui.activity.MenuActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Lets the main looper run while the app's background work (network, database) finishes; drives the menu.
 */
public final class Ui {
    /** The menu openMenu started last: the screen the helpers below work on. */
    public static MenuActivity menu;

    private Ui() {
    }

    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            idle(20);
        }
    }

    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Starts Home, lets it sync (the workshop is known), taps its menu button and starts the menu it asked for. */
    public static MenuActivity openMenu() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitUntil(() -> home.findViewById(R.id.loading).getVisibility() == View.GONE
                && ServerSync.getInstance().workshop != null, 30000);
        home.findViewById(R.id.menu_button).performClick();
        Intent intent;
        do intent = shadowOf(home).getNextStartedActivity();  // past Home's location permission request
        while (intent.getComponent() == null || !MenuActivity.class.getName().equals(intent.getComponent().getClassName()));
        menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        idle(100);
        return menu;
    }

    /** The menu's fragment on screen. */
    public static Fragment current() {
        return menu.getFragmentManager().findFragmentById(R.id.menu_fragment);
    }

    public static View view() {
        return current().getView();
    }

    public static void click(String text) {
        Button button = button(view(), text);
        assertNotNull(text, button);
        button.performClick();
        idle(100);
    }

    public static String text(int id) {
        return ((TextView) view().findViewById(id)).getText().toString();
    }

    /** Types the text into the field a key at a time, as the keyboard does, over what it held. */
    public static void type(int id, String text) {
        EditText field = view().findViewById(id);
        field.requestFocus();
        field.setText("");
        for (char c : text.toCharArray())
            field.getText().append(c);
        idle(50);
    }

    /** Clicks a form's submit button and waits until the loading view is gone (the server answered). */
    public static void submit(int id) {
        view().findViewById(id).performClick();
        waitUntil(() -> menu.findViewById(R.id.loading).getVisibility() != View.VISIBLE, 20000);
        idle(100);
    }

    public static void logIn(String email, String password) {
        type(R.id.login_email, email);
        type(R.id.login_password, password);
        submit(R.id.login_button);
    }

    /** The message of the dialog on screen, which is then dismissed. */
    public static String message() {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return text;
    }

    /** Presses a button of the dialog on screen. */
    public static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle(100);
    }

    /** The gateway's answer to a login through ServerSync: null when it succeeds, else its error. */
    public static String serverLogin(String email, String password) {
        AtomicReference<String[]> done = new AtomicReference<>();
        ServerSync.getInstance().login(RuntimeEnvironment.getApplication(), email, password,
                (error, ok) -> done.set(new String[]{error}));
        waitUntil(() -> done.get() != null, 20000);
        return done.get()[0];
    }

    /** A fresh account on the gateway, its e-mail (setup, not the job under test). */
    public static String register(String password) {
        String email = "test" + System.nanoTime() + "@test.example";
        AtomicReference<String> done = new AtomicReference<>();
        ServerSync.getInstance().register(RuntimeEnvironment.getApplication(), "Tester", email, password,
                (error, ok) -> done.set(error == null ? "" : error));
        waitUntil(() -> done.get() != null, 20000);
        assertEquals("", done.get());
        return email;
    }

    /** The shown button with that text under view, or null. */
    public static Button button(View view, String text) {
        if (view instanceof Button && view.isShown() && text.contentEquals(((Button) view).getText()))
            return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** A cold start: the app's singletons outlive a test here, a process would not. */
    public static void freshInstall() {
        ServerSync sync = ServerSync.getInstance();
        sync.currentUser = null;
        sync.categories = null;
        sync.changed = false;
        sync.lastIndex = -1;
        sync.clearCache(RuntimeEnvironment.getApplication());
    }
}
