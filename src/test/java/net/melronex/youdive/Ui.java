package net.melronex.youdive;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.ui.activity.HomeActivity;
import net.melronex.youdive.ui.activity.MenuActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Lets the main looper run while the app's background work (network, database) finishes.
 */
public final class Ui {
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

    /** Starts Home, lets it sync, taps its menu button and starts MenuActivity with the intent it sent. */
    public static MenuActivity openMenu() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitUntil(() -> home.findViewById(R.id.loading).getVisibility() == View.GONE, 30000);
        home.findViewById(R.id.menu_button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        idle(100);
        return menu;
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
        sync.pages = null;
        sync.changed = false;
        sync.lastIndex = -1;
        sync.clearCache(RuntimeEnvironment.getApplication());
    }
}
