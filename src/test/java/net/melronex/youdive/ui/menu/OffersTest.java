/*
 * Drives the offers screen under Robolectric: open it from the menu, wait for the offers to load,
 * then check the rows listed for each type, the summary and the payment form. Each test starts
 * from Ui.freshInstall, reaches the list through openOffers and moves forward with offer_submit,
 * so each step depends on the screen the previous step left current. The helpers read sections by
 * position: row skips the first child of each section, and rows turns every row into "title
 * price".
 */
package net.melronex.youdive.ui.menu;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.melronex.youdive.R;
import net.melronex.youdive.Ui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static net.melronex.youdive.Ui.click;
import static net.melronex.youdive.Ui.current;
import static net.melronex.youdive.Ui.menu;
import static net.melronex.youdive.Ui.message;
import static net.melronex.youdive.Ui.text;
import static net.melronex.youdive.Ui.type;
import static net.melronex.youdive.Ui.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job M11: offers by type from the server, selection, summary and the payment form. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {
    @Before
    public void freshInstall() {
        Ui.freshInstall();
    }

    @Test
    public void offersByTypeThenTwoSelectedGiveTheTotalOnSummaryAndPaymentForm() {
        openOffers();
        // Counted before the events preview opens, so the later assertion can show that going back
        // restored the same count.
        int listeners = layoutListeners();
        view().findViewById(R.id.offer_events_preview).performClick();
        Ui.idle(100);
        assertTrue(current() instanceof CreatePageEventsExampleFragment);
        menu.onBackPressed();
        Ui.idle(100);
        // After returning, this waits again for offers_loading to be GONE before the rows are
        // read.
        Ui.waitUntil(() -> view().findViewById(R.id.offers_loading).getVisibility() == View.GONE, 20000);
        assertEquals(listeners, layoutListeners());  // the example took its layout listener away with its view
        assertEquals(Arrays.asList("Photo gallery € 9.99/3 months", "Photo gallery € 29.99/year"), rows(R.id.offer_photos));
        assertEquals(Arrays.asList("Video € 7.99/month", "Video € 59.99/year"), rows(R.id.offer_videos));
        assertEquals(Arrays.asList("Event € 4.99/month", "Event € 12.99/3 months"), rows(R.id.offer_events));
        assertEquals(Arrays.asList("Extra address € 2.99/month", "Extra address € 24.99/year"), rows(R.id.offer_addresses));
        // Photo rows are present, so the section's no-offers text stays hidden.
        assertEquals(View.GONE, view().findViewById(R.id.offer_no_photos).getVisibility());

        // With nothing selected, submitting shows the selectOffer message and keeps OffersFragment
        // current.
        view().findViewById(R.id.offer_submit).performClick();
        assertEquals(menu.getString(R.string.menu_offer_selectOffer), message());
        assertTrue(current() instanceof OffersFragment);

        // Clicking either button of a row selects that offer: the title of the second photo row
        // (29.99/year) and the price of the second event row (12.99/3 months); 29.99 + 12.99 =
        // 42.98.
        row(R.id.offer_photos, 1).getChildAt(0).performClick();
        row(R.id.offer_events, 1).getChildAt(1).performClick();
        view().findViewById(R.id.offer_submit).performClick();
        Ui.idle(100);
        assertTrue(current() instanceof OffersSummaryFragment);
        ViewGroup holder = view().findViewById(R.id.offers_holder);
        assertEquals(3, holder.getChildCount());
        assertEquals("Event", ((TextView) holder.getChildAt(1).findViewById(R.id.offer_title)).getText().toString());
        assertEquals("(valid for 3 months)", ((TextView) holder.getChildAt(1).findViewById(R.id.offer_validity)).getText().toString());
        // The euros and cents views are joined before comparing, so only their combined text is
        // checked.
        assertEquals("42.98", text(R.id.offers_totals_euros) + text(R.id.offers_totals_cents));

        view().findViewById(R.id.offer_submit).performClick();
        Ui.idle(100);
        assertTrue(current() instanceof OffersPaymentFragment);
        assertEquals("€ 42.98", text(R.id.payment_totals));
    }

    @Test
    public void paymentFormFormatsTheNumberAndDetectsItsBrand() {
        openOffers();
        // Selects the yearly video offer, then submits twice: once to reach the summary and once
        // to reach the payment form.
        row(R.id.offer_videos, 1).getChildAt(0).performClick();
        view().findViewById(R.id.offer_submit).performClick();
        Ui.idle(100);
        view().findViewById(R.id.offer_submit).performClick();
        Ui.idle(100);
        EditText card = view().findViewById(R.id.payment_cardNo);
        EditText month = view().findViewById(R.id.payment_expiryMonth);
        EditText year = view().findViewById(R.id.payment_expiryYear);

        // A 15-digit number is grouped 4-6-5 as it is typed, and focus then moves on to the expiry
        // month.
        type(R.id.payment_cardNo, "378282246310005");
        assertEquals("3782 822463 10005", card.getText().toString());
        assertEquals(Color.WHITE, card.getCurrentTextColor());
        assertTrue(month.isFocused());

        type(R.id.payment_expiryMonth, "01");
        type(R.id.payment_expiryYear, "35");
        assertEquals(Color.WHITE, month.getCurrentTextColor());
        assertEquals(Color.WHITE, year.getCurrentTextColor());

        // With only the number and expiry typed, submitting still shows payment_fillForm and stays
        // on the payment form.
        view().findViewById(R.id.payment_submit).performClick();
        assertEquals(menu.getString(R.string.payment_fillForm), message());
        assertTrue(current() instanceof OffersPaymentFragment);
    }

    private void openOffers() {
        Ui.openMenu();
        click("Offers");
        // Sections are read only after offers_loading is GONE; 20000 is the limit handed to
        // Ui.waitUntil.
        Ui.waitUntil(() -> view().findViewById(R.id.offers_loading).getVisibility() == View.GONE, 20000);
    }

    /** The layout listeners on the menu window's observer. */
    private static int layoutListeners() {
        // Reads the observer's private mOnGlobalLayoutListeners field through reflection and calls
        // size on it, so this depends on that framework field name.
        Object listeners = ReflectionHelpers.getField(menu.getWindow().getDecorView().getViewTreeObserver(), "mOnGlobalLayoutListeners");
        return ReflectionHelpers.callInstanceMethod(listeners, "size");
    }

    /** The offer row at index in a section (the section's first child is its "no offers" text). */
    private ViewGroup row(int section, int index) {
        // Offer index 0 is child 1 of the section.
        return (ViewGroup) ((ViewGroup) view().findViewById(section)).getChildAt(index + 1);
    }

    /** Each offer row of a section as "title price". */
    private List<String> rows(int section) {
        List<String> rows = new ArrayList<>();
        // i + 1 < childCount visits each row after the no-offers text, so a section holding only
        // that text gives an empty list; for example, "Video" and "€ 7.99/month" become "Video €
        // 7.99/month".
        for (int i = 0; i + 1 < ((ViewGroup) view().findViewById(section)).getChildCount(); i++)
            rows.add(((Button) row(section, i).getChildAt(0)).getText() + " " + ((Button) row(section, i).getChildAt(1)).getText());
        return rows;
    }
}
