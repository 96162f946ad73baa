/*
 * Starts Terms and Credits from the menu and builds each started activity from its intent with
 * Robolectric. It checks the terms viewer's copied assets, the URL it loads and its reloads under
 * memory pressure, then the credits link confirmation and the credits contact form's checks and
 * submission, read back from the gateway log. Helpers at the end skip permission-request intents
 * when reading started activities, fill and send the form, and read the latest dialog's message.
 */
package net.melronex.youdive.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.webkit.WebView;

import net.melronex.appcore.ui.activity.CreditsContactConfirmationActivity;
import net.melronex.youdive.R;
import net.melronex.youdive.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs M13 (terms viewer) and M14 (credits, contact form), started from the menu. */
@RunWith(RobolectricTestRunner.class)
public class TermsCreditsTest {
    @Before
    public void freshInstall() {
        Ui.freshInstall();
    }


    @Test
    public void termsCopiesViewerAndLoadsItWithTheTermsPdf() throws Exception {
        MenuActivity menu = Ui.openMenu();
        Ui.button(menu.getWindow().getDecorView(), "Terms").performClick();
        TermsActivity terms = Robolectric.buildActivity(TermsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();

        for (String name : new String[] {"index.html", "compatibility.js", "pdf.js", "pdf.worker.js"}) {
            try (InputStream asset = terms.getAssets().open("pdfviewer/" + name)) {
                // Each viewer file must be copied byte for byte from the assets into the app's
                // files directory. The file name is passed as the assertion message, so a failure
                // names the file that differs.
                assertArrayEquals(name, asset.readAllBytes(), Files.readAllBytes(terms.getFileStreamPath(name).toPath()));
            }
        }
        Uri url = Uri.parse(shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("file", url.getScheme());
        // The viewer is loaded from the copied index.html, not from the assets, via a file: URL
        // whose path is that copy.
        assertEquals(terms.getFileStreamPath("index.html").getAbsolutePath(), url.getPath());
        assertTrue(Integer.parseInt(url.getQueryParameter("size")) > 0);
        assertTrue(Integer.parseInt(url.getQueryParameter("margin")) > 0);
        // The viewer's file parameter is the terms PDF (cmd terms).
        String file = url.getQueryParameter("file");
        assertTrue(file, file.contains("gateway.php?cmd=terms"));

        // Left for the background again and again, the viewer stays as it is; short of memory, it
        // reloads smaller, but never at size 0.
        WebView webView = terms.findViewById(R.id.webview);
        // Thirty calls give any shrinking without a lower bound room to reach 0, and the reload
        // check after RUNNING_LOW depends on that.
        for (int i = 0; i < 30; i++) terms.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(url, Uri.parse(shadowOf(webView).getLastLoadedUrl()));
        for (int i = 0; i < 30; i++) terms.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(Integer.parseInt(Uri.parse(shadowOf(webView).getLastLoadedUrl()).getQueryParameter("size")) > 0);
    }

    @Test
    public void creditsLinkAsksAndContactFormChecksSendsAndConfirms() throws Exception {
        MenuActivity menu = Ui.openMenu();
        Ui.button(menu.getWindow().getDecorView(), "Credits").performClick();
        CreditsActivity credits = Robolectric.buildActivity(CreditsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        ImageView background = credits.findViewById(R.id.background);
        // The background is polled for up to 20000 by Ui.waitUntil, because its drawable may be
        // set only after setup returns.
        Ui.waitUntil(() -> background.getDrawable() != null
                && shadowOf(background.getDrawable()).getCreatedFromResId() == R.drawable.credits_background, 20000);

        Ui.button(credits.getWindow().getDecorView(), "www.studio.example").performClick();
        assertEquals("Open www.studio.example in the browser?", message());
        // Nothing is started until the dialog is confirmed.
        assertEquals(null, started(credits));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's work run before the browser intent is read.
        Ui.idle(50);
        Intent web = started(credits);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.studio.example", web.getDataString());

        Ui.button(credits.getWindow().getDecorView(), "Contact us").performClick();
        CreditsContactActivity form = Robolectric.buildActivity(CreditsContactActivity.class, started(credits)).setup().get();
        // The back button's top margin must equal the platform's status_bar_height dimension,
        // which is looked up by name in the "android" package.
        int statusBar = form.getResources().getDimensionPixelSize(form.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        assertEquals(statusBar, ((FrameLayout.LayoutParams) form.findViewById(R.id.credits_form_back).getLayoutParams()).topMargin);

        String subject = "Credits " + System.nanoTime();
        // The email is empty here as well, yet the subject message is expected, so the subject is
        // checked before the e-mail.
        submit(form, "", "Hello", "");
        assertEquals(form.getString(R.string.credits_form_enterSubject), message());
        submit(form, subject, "Hello", "not-an-email");
        assertEquals(form.getString(R.string.credits_form_enterValidEmail), message());
        submit(form, subject, "Hello", "diver@example.org");
        // The form finishes on its own once the send succeeds, so the confirmation intent is read
        // only after it is finishing.
        Ui.waitUntil(() -> form.isFinishing(), 20000);
        Intent confirmation = started(form);
        assertEquals(CreditsContactConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
        // Building the confirmation activity checks that it can be set up from the intent the form
        // sent.
        Robolectric.buildActivity(CreditsContactConfirmationActivity.class, confirmation).setup();

        // Falls back to "" when no line matches, so the assertion fails with an empty message
        // instead of a null pointer.
        String stored = Files.readAllLines(Paths.get("stubs/run/gateway.log")).stream()
                .filter(l -> l.contains("STORED credits_request") && l.contains(subject)).findFirst().orElse("");
        assertTrue(stored, stored.contains("\"app\":\"YouDive\"") && stored.contains("\"device\":")
                && stored.contains("\"email\":\"diver@example.org\""));
    }

    /** The next activity the app started, past Home's location permission request that may come meanwhile. */
    private static Intent started(Activity activity) {
        Intent intent;
        // Repeats while the popped intent is a permission request. It returns null once the queue
        // is empty.
        do intent = shadowOf(activity).getNextStartedActivity();
        while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    /**
     * Sets all three fields on every call, so values from an earlier submit never carry over.
     */
    private static void submit(CreditsContactActivity form, String subject, String message, String email) {
        ((EditText) form.findViewById(R.id.credits_form_subject)).setText(subject);
        ((EditText) form.findViewById(R.id.credits_form_message)).setText(message);
        ((EditText) form.findViewById(R.id.credits_form_email)).setText(email);
        Ui.button(form.getWindow().getDecorView(), "Send").performClick();
    }

    private static String message() {
        // Reads the message of the most recently shown alert dialog, whichever activity opened it.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
