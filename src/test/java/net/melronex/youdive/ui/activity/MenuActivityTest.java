/*
 * Drives the menu activity under Robolectric and checks three areas: each menu entry opens its
 * screen, back on a sub-screen returns to the menu root and back on the root finishes the
 * activity, and the account and support flows reach the server. Every test starts from
 * Ui.freshInstall and opens the menu. It then acts through Ui's click, type, submit and press
 * helpers on the shared Ui.menu activity. Results are read from that activity's queue of started
 * intents, from the latest dialog message and from the gateway log file. Started intents are
 * popped in order, so each getNextStartedActivity check must come right after the action that
 * started it.
 */
package net.melronex.youdive.ui.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import net.melronex.youdive.R;
import net.melronex.youdive.Ui;
import net.melronex.youdive.model.ServerSync;
import net.melronex.youdive.ui.menu.ActivityListFragment;
import net.melronex.youdive.ui.menu.ChangePasswordFragment;
import net.melronex.youdive.ui.menu.ContactsFragment;
import net.melronex.youdive.ui.menu.InfoFragment;
import net.melronex.youdive.ui.menu.LoginFragment;
import net.melronex.youdive.ui.menu.MenuFragment;
import net.melronex.youdive.ui.menu.MenuProjectFragment;
import net.melronex.youdive.ui.menu.NewsFragment;
import net.melronex.youdive.ui.menu.OffersFragment;
import net.melronex.youdive.ui.menu.ReserveFragment;
import net.melronex.youdive.ui.menu.SupportFragment;
import net.melronex.youdive.ui.menu.WorkshopFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static net.melronex.youdive.Ui.click;
import static net.melronex.youdive.Ui.current;
import static net.melronex.youdive.Ui.logIn;
import static net.melronex.youdive.Ui.menu;
import static net.melronex.youdive.Ui.message;
import static net.melronex.youdive.Ui.openMenu;
import static net.melronex.youdive.Ui.press;
import static net.melronex.youdive.Ui.serverLogin;
import static net.melronex.youdive.Ui.register;
import static net.melronex.youdive.Ui.submit;
import static net.melronex.youdive.Ui.type;
import static net.melronex.youdive.Ui.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs M1-M6 and M10: the menu opened from Home's menu button, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {
    /**
     * Runs before every test, so no test depends on accounts, login state or screens left by
     * another.
     */
    @Before
    public void freshInstall() {
        Ui.freshInstall();
    }

    /**
     * Each contact link first asks in a dialog. An intent is started only after the positive
     * button is pressed, so every press comes before the matching getNextStartedActivity.
     */
    @Test
    public void contactPageDialsGoesBackAndShareAppOpensChooser() {
        openMenu();
        click("Contact");
        assertTrue(current() instanceof ContactsFragment);
        click("+00 123 456 789");
        press(AlertDialog.BUTTON_POSITIVE);
        Intent dial = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialled number is the shown one with its spaces removed: "+00 123 456 789" becomes
        // "tel:+00123456789".
        assertEquals("tel:+00123456789", dial.getDataString());
        click("info@youdive.example");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("mailto:info@youdive.example", shadowOf(menu).getNextStartedActivity().getDataString());
        Intent web = new Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse("https://video.example/channel/example-channel"));
        // Registers an activity that resolves the web intent, so the package manager reports a
        // handler for the channel link before it is clicked.
        shadowOf(menu.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        click("YouTube");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(web.getData(), shadowOf(menu).getNextStartedActivity().getData());
        click("Back");
        assertTrue(current() instanceof MenuFragment);

        click("Share app");
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent travels wrapped inside the chooser as its EXTRA_INTENT, so it must be
        // unwrapped before its text can be checked.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://www.appmaker.example/qr/sampleapp"));
    }

    @Test
    public void menuButtonsOpenTheirScreensAndBackOnTheRootClosesTheMenu() {
        openMenu();
        // Pairs a button label with the fragment class it must open. assertEquals on getClass
        // requires that exact class, so a subclass would fail where instanceof would pass.
        Object[][] screens = {{"Account", LoginFragment.class}, {"Activities", ActivityListFragment.class},
                {"News", NewsFragment.class}, {"Workshop", WorkshopFragment.class}, {"Offers", OffersFragment.class},
                {"Reserve", ReserveFragment.class},
                {"Support", SupportFragment.class}, {"Project", MenuProjectFragment.class}, {"Info", InfoFragment.class}};
        for (Object[] screen : screens) {
            click((String) screen[0]);
            assertEquals(screen[1], current().getClass());
            click("Back");
            assertTrue(current() instanceof MenuFragment);
        }
        click("Info");
        menu.onBackPressed();  // system back on a sub-screen goes back to the menu
        // Lets pending UI work run before the fragment check, since the back navigation may not be
        // applied synchronously.
        Ui.idle(100);
        assertTrue(current() instanceof MenuFragment);
        // The menu still running shows that back was taken by the sub-screen and not by the
        // activity.
        assertFalse(menu.isFinishing());
        click("Terms");
        // Terms and Credits start separate activities instead of swapping fragments, so they are
        // checked through the started-intent queue.
        assertEquals(TermsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        click("Credits");
        assertEquals(CreditsActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        menu.onBackPressed();  // on the root it closes through onCloseClick, with its exit animation
        assertTrue(menu.isFinishing());
        assertEquals(R.anim.slide_out_to_left, shadowOf(menu).getPendingTransitionExitAnimationResourceId());

        // Turned on a sub-screen (recreated with its saved state): back leads to the menu, and there closes it
        ActivityController<MenuActivity> turned = Robolectric.buildActivity(MenuActivity.class).setup();
        // Ui.menu is reassigned so that the statically imported helpers and the menu field act on
        // this new activity.
        Ui.menu = turned.get();
        click("Info");
        // recreate returns a new activity instance, restored from saved state with Info showing,
        // so Ui.menu must be updated again.
        Ui.menu = turned.recreate().get();
        menu.onBackPressed();
        Ui.idle(100);
        assertTrue(current() instanceof MenuFragment);
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void loginShowsServerErrorForWrongPasswordThenTheLoggedInPanel() {
        openMenu();
        click("Account");
        // A wrong password is rejected by the server, and its error text is shown as the dialog
        // message.
        logIn("sara@capogallo.example", "wrong");
        assertEquals("Wrong e-mail address or password", message());
        logIn("sara@capogallo.example", "gallo2025");
        TextView text = view().findViewById(R.id.logged_in_text);
        assertNotNull(text);
        assertTrue(text.getText().toString().contains("sara@capogallo.example"));
    }

    @Test
    public void logOutThenDeleteAccountClosesTheMenuAndTheAccountIsGone() {
        // Ui.register returns the e-mail of a freshly registered account, so the test never
        // depends on an existing user.
        String email = register("pw1");
        openMenu();
        click("Account");
        logIn(email, "pw1");
        click("Log out");
        // Logging out clears ServerSync's current user, and the login form with its login button
        // comes back.
        assertNull(ServerSync.getInstance().currentUser);
        assertNotNull(view().findViewById(R.id.login_button));
        logIn(email, "pw1");
        click("Delete account");
        press(AlertDialog.BUTTON_POSITIVE);
        Intent confirmation = started();
        assertEquals(ConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
        // The confirmation is answered with RESULT_CANCELED, and the menu still finishes, so
        // closing does not depend on the result code.
        shadowOf(menu).receiveResult(confirmation, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(menu.isFinishing());
        // Logging in with the old credentials now gets the wrong-password message, which shows the
        // account was removed on the server.
        assertEquals("Wrong e-mail address or password", serverLogin(email, "pw1"));
    }

    @Test
    public void changePasswordRefusesAWrongConfirmationAndChangesWithTheRightOne() {
        String email = register("old1");
        openMenu();
        click("Account");
        logIn(email, "old1");
        click("Change password");
        type(R.id.login_old_password, "old1");
        type(R.id.login_new_password, "new1");
        type(R.id.login_new_password_2, "new2");
        // The two new passwords differ ("new1" and "new2"), so the change is refused locally with
        // the notEqual string.
        submit(R.id.login_change_password_button);
        assertEquals(menu.getString(R.string.menu_login_changePassword_notEqual), message());
        type(R.id.login_new_password_2, "new1");
        submit(R.id.login_change_password_button);
        assertEquals(ConfirmationActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(current() instanceof LoginFragment);
        // serverLogin returns null when the server accepts the credentials, so null here means the
        // new password is in effect.
        assertNull(serverLogin(email, "new1"));
    }

    @Test
    public void registerThenLogIn() {
        openMenu();
        click("Account");
        click("Register");
        // System.nanoTime makes the address unique, so repeated runs against the same server never
        // register a taken e-mail.
        String email = "reg" + System.nanoTime() + "@test.example";
        type(R.id.login_name, "Reg Tester");
        type(R.id.login_email, email);
        type(R.id.login_password, "pw5");
        type(R.id.login_password_2, "pw5");
        submit(R.id.login_submit_button);
        Intent confirmation = started();
        // The confirmation activity gets its text as a string resource id in the "text" extra,
        // which defaults to 0 if it is missing.
        assertEquals(R.string.menu_login_registration_confirmation, confirmation.getIntExtra("text", 0));
        logIn(email, "pw5");
        assertTrue(((TextView) view().findViewById(R.id.logged_in_text)).getText().toString().contains(email));
    }

    @Test
    public void recoveredPasswordLogsInAndForcesAPasswordChange() throws Exception {
        String email = register("pw6");
        openMenu();
        click("Account");
        click("Forgot password");
        type(R.id.login_email, email);
        submit(R.id.login_submit_button);
        assertEquals(R.string.menu_login_recover_password_confirmation, started().getIntExtra("text", 0));
        // The temporary password is the first run of non-space characters after the logged mail
        // text for this exact e-mail. Pattern.quote keeps the dots in the address literal.
        Matcher m = Pattern.compile("E-MAIL to " + Pattern.quote(email) + ": your temporary password is (\\S+)")
                .matcher(new String(Files.readAllBytes(Paths.get("stubs/run/gateway.log"))));
        assertTrue(m.find());
        logIn(email, m.group(1));
        assertTrue(current() instanceof ChangePasswordFragment);
        // After logging in with a temporary password the old-password field is absent, because the
        // password the user must enter is not known to them.
        assertNull(view().findViewById(R.id.login_old_password));
        menu.onBackPressed();
        Ui.idle(100);
        // Back does not leave the forced change: the activity keeps running and
        // ChangePasswordFragment stays current.
        assertFalse(menu.isFinishing());
        assertTrue(current() instanceof ChangePasswordFragment);
        type(R.id.login_new_password, "pw7");
        type(R.id.login_new_password_2, "pw7");
        submit(R.id.login_change_password_button);
        // Pops the confirmation intent and fails if none was started.
        started();
        assertNull(serverLogin(email, "pw7"));
    }

    @Test
    public void supportFormRefusesAnEmptyFieldAndSendsAComplete() throws Exception {
        openMenu();
        click("Support");
        String subject = "Help " + System.nanoTime();
        type(R.id.contact_name, "Ann");
        type(R.id.contact_phone, "123");
        type(R.id.contact_email, "ann@test.example");
        type(R.id.contact_subject, subject);
        type(R.id.contact_text, "Where do I dive?");
        // Every field except city is filled, so this first submit must be refused with the
        // fill-in-all-fields message.
        submit(R.id.contact_submit);
        assertEquals(menu.getString(R.string.dialog_fillInAllFields), message());
        type(R.id.contact_city, "Genova");
        submit(R.id.contact_submit);
        assertEquals(ConfirmationActivity.class.getName(), started().getComponent().getClassName());
        String stored = null;
        // Keeps the last log line for a stored contact request with this run's unique subject.
        for (String line : Files.readAllLines(Paths.get("stubs/run/gateway.log")))
            if (line.contains("STORED contact_request") && line.contains(subject)) stored = line;
        assertNotNull(stored);
        // No one is logged in during this test, so the stored request carries a null user_id.
        assertTrue(stored.contains("\"user_id\":null"));
    }

    /**
     * Pops the next started activity and fails the test at once if nothing was started.
     */
    private Intent started() {
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }
}
