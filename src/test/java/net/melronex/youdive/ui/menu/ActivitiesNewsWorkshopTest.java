/*
 * Exercises the menu's Activities, News and Workshop screens against the server. Lists are read
 * and tapped with real touch events, and booking forms are filled through their picker dialogs.
 * What the server stored is checked by searching its log file for a line that carries a per-run
 * nanoTime tag in the notes. The Activities and News tests first open their entry and leave it
 * before the list request runs, checking that a late answer does not break the menu. The screens
 * are reached through the statically imported menu field and the view and current helpers.
 */
package net.melronex.youdive.ui.menu;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import net.melronex.appcore.ui.view.CustomRecyclerView;
import net.melronex.youdive.R;
import net.melronex.youdive.Ui;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.model2.Workshop;
import net.melronex.youdive.ui.activity.ConfirmationActivity;
import net.melronex.youdive.ui.activity.MenuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static net.melronex.youdive.Ui.click;
import static net.melronex.youdive.Ui.current;
import static net.melronex.youdive.Ui.menu;
import static net.melronex.youdive.Ui.message;
import static net.melronex.youdive.Ui.press;
import static net.melronex.youdive.Ui.text;
import static net.melronex.youdive.Ui.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs M7 (activities and booking), M8 (news) and M9 (workshop), from Home's menu button. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesNewsWorkshopTest {
    /**
     * Runs before every test, so each test starts from the same setup.
     */
    @Before
    public void freshInstall() {
        Ui.freshInstall();
    }

    @Test
    public void activitiesListDetailAndBookingNeedsADateThenReachesTheServer() throws Exception {
        Ui.openMenu();
        // The entry's first request is held back and only run after the screen is gone. The entry
        // is then clicked again for the real checks.
        leaveBeforeTheListArrives("Activities");
        click("Activities");
        CustomRecyclerView list = list();
        assertEquals("Wreck Diving Tour", title(list, 0));
        assertEquals("Try Scuba", title(list, 2));
        tap(list, 0);
        assertTrue(current() instanceof ActivityDetailFragment);
        assertEquals("Wreck Diving Tour", text(R.id.activity_title));
        view().findViewById(R.id.activity_button).performClick();
        Ui.idle(100);
        assertTrue(current() instanceof ContactFragment);
        assertTrue(text(R.id.contact_title).contains("Wreck Diving Tour"));

        // nanoTime makes the notes unique, so logLine finds only this run's request.
        String notes = "notes " + System.nanoTime();
        fill(notes);
        view().findViewById(R.id.contact_submit).performClick();
        // Without a date the form refuses with fillForm. After a pause, the log must still hold no
        // line with these notes.
        assertEquals(menu.getString(R.string.menu_activities_contact_fillForm), message());
        Ui.idle(300);
        assertNull(logLine(notes));

        view().findViewById(R.id.contact_date).performClick();
        ((DatePicker) dialogView()).updateDate(2027, 5, 12);
        press(AlertDialog.BUTTON_POSITIVE);
        view().findViewById(R.id.contact_submit).performClick();
        Ui.waitUntil(() -> logLine(" STORED ", notes) != null, 20000);
        String stored = logLine(" STORED ", notes);
        // The log line must be a stored activity_request for activity a1, with the "pax":2 picked
        // in fill and the chosen date.
        assertTrue(stored.contains("STORED activity_request") && stored.contains("\"activity_id\":\"a1\"")
                && stored.contains("\"pax\":2") && stored.contains("2027-06-12"));
        // The started activity is read only after the contact screen has been left, so the
        // confirmation intent is already queued.
        Ui.waitUntil(() -> !(current() instanceof ContactFragment), 20000);
        assertEquals(ConfirmationActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newsListShowsTheServersNewsAndTheDetailHasNoBookingButton() {
        Ui.openMenu();
        leaveBeforeTheListArrives("News");
        click("News");
        CustomRecyclerView list = list();
        assertEquals("Season opening", title(list, 0));
        assertEquals("Marine reserve rules", title(list, 1));
        tap(list, 1);
        assertTrue(current() instanceof ActivityDetailFragment);
        assertEquals("Marine reserve rules", text(R.id.activity_title));
        assertEquals(View.GONE, view().findViewById(R.id.activity_button).getVisibility());
        assertDarkPage();
    }

    /** The page's text view draws in white: the page behind it is dark. */
    private static void assertDarkPage() {
        // Luminance runs from 0 for black to 1 for white. The 0.3 bound accepts dark colours other
        // than black, and the cast requires the page background to be a plain ColorDrawable.
        assertTrue(Color.luminance(((ColorDrawable) view().getBackground()).getColor()) < 0.3f);
    }

    @Test
    public void workshopEntryOnlyWithASyncedWorkshopItsPageShowsDatesAndABookingReachesTheServer() {
        Ui.openMenu();
        // The synced workshop is kept here so its dates can be compared now and restored after the
        // entry is removed at the end.
        Workshop workshop = ServerSync.getInstance().workshop;
        click("Workshop");
        assertTrue(current() instanceof WorkshopFragment);
        assertEquals(workshop.dates, text(R.id.activity_dates));
        assertTrue(text(R.id.activity_dates).startsWith("Sat 12 Jun 2027"));
        assertDarkPage();
        view().findViewById(R.id.activity_button).performClick();
        Ui.idle(100);
        assertTrue(current() instanceof ContactFragment);

        String notes = "workshop " + System.nanoTime();
        fill(notes);
        view().findViewById(R.id.contact_date).performClick();
        ((NumberPicker) dialogView()).setValue(1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Sat 19 Jun 2027, 09:00-17:00", text(R.id.contact_date));
        view().findViewById(R.id.contact_submit).performClick();
        Ui.waitUntil(() -> logLine(" STORED ", notes) != null, 20000);
        String stored = logLine(" STORED ", notes);
        // The log line must be a stored workshop_request for w1 that carries the picked date
        // string unchanged.
        assertTrue(stored.contains("STORED workshop_request") && stored.contains("\"workshop_id\":\"w1\"")
                && stored.contains("Sat 19 Jun 2027, 09:00-17:00"));

        // With no workshop, a freshly built menu must drop both the entry and its divider. The
        // finally block puts the workshop back even when an assertion fails, so the shared
        // instance is left as it was.
        ServerSync.getInstance().workshop = null;
        try {
            // The rebuilt activity goes into menu, the same field this file reads elsewhere for
            // strings and back presses.
            menu = Robolectric.buildActivity(MenuActivity.class, menu.getIntent()).setup().get();
            Ui.idle(100);
            assertNull(Ui.button(view(), "Workshop"));
            assertEquals(View.GONE, view().findViewById(R.id.menu_workshop_divider).getVisibility());
        } finally {
            ServerSync.getInstance().workshop = workshop;
        }
    }

    /** Opens the entry and leaves it before the server's answer, which comes once the screen is gone. */
    private static void leaveBeforeTheListArrives(String entry) {
        // While the override is set, tasks given to the executor are only collected, so the
        // entry's request waits in held.
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        click(entry);
        menu.onBackPressed();
        Ui.idle(1000);  // the screen slides out and is let go
        // The override is removed before the held tasks run.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);  // the request, here on this thread: a crash in its answer fails the test
        Ui.idle(100);
        assertTrue(current() instanceof MenuFragment);
    }

    /** The menu list once the server's records are in it. */
    private CustomRecyclerView list() {
        // The lambda checks for both an adapter and at least one laid-out row, since rows appear
        // only once records have arrived.
        CustomRecyclerView list = view().findViewById(R.id.list);
        Ui.waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0, 20000);
        return list;
    }

    private static String title(CustomRecyclerView list, int position) {
        // findViewByPosition returns null for a row that is not laid out, so position must be on
        // screen.
        View row = list.getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(R.id.list_title)).getText().toString();
    }

    /** A finger tap on the row at position. */
    private void tap(CustomRecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        // Uses the centre of the row in the list's coordinates. A down and an up 50 ms apart at
        // the same point form a tap through the list's own touch handling, rather than a
        // performClick on the row.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        Ui.idle(100);
    }

    /** Name, e-mail, two persons (picked in the pax dialog) and the notes. */
    private void fill(String notes) {
        ((EditText) view().findViewById(R.id.contact_name)).setText("Test Diver");
        ((EditText) view().findViewById(R.id.contact_email)).setText("diver@test.example");
        ((EditText) view().findViewById(R.id.contact_text)).setText(notes);
        // The pax dialog's picker is set to 2, and the field must then read "2 persons".
        view().findViewById(R.id.contact_pax).performClick();
        ((NumberPicker) dialogView()).setValue(2);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2 persons", text(R.id.contact_pax));
    }

    private static View dialogView() {
        // Returns the custom view of the latest AlertDialog: the picker that the test sets
        // directly.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    /** The first gateway log line holding every part, or null. */
    private static String logLine(String... parts) {
        // Reads the whole log as UTF-8 on every call, so repeated polling sees lines appended in
        // the meantime. Any read failure, a missing file included, is rethrown unchecked and fails
        // the test.
        try {
            for (String line : new String(Files.readAllBytes(Paths.get("stubs/run/gateway.log")), "UTF-8").split("\n"))
                if (Arrays.stream(parts).allMatch(line::contains)) return line;
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
