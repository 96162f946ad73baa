package net.melronex.youdive.ui.menu;

import android.app.AlertDialog;
import android.app.Fragment;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.melronex.youdive.R;
import net.melronex.youdive.Ui;
import net.melronex.youdive.ui.activity.MenuActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job M11: offers by type from the server, selection, summary and the payment form. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {
    @Before
    public void freshInstall() {
        Ui.freshInstall();
    }

    private MenuActivity menu;

    @Test
    public void offersByTypeThenTwoSelectedGiveTheTotalOnSummaryAndPaymentForm() {
        openOffers();
        assertEquals(Arrays.asList("Photo gallery € 9.99/3 months", "Photo gallery € 29.99/year"), rows(R.id.offer_photos));
        assertEquals(Arrays.asList("Video € 7.99/month", "Video € 59.99/year"), rows(R.id.offer_videos));
        assertEquals(Arrays.asList("Event € 4.99/month", "Event € 12.99/3 months"), rows(R.id.offer_events));
        assertEquals(Arrays.asList("Extra address € 2.99/month", "Extra address € 24.99/year"), rows(R.id.offer_addresses));
        assertEquals(View.GONE, view().findViewById(R.id.offer_no_photos).getVisibility());

        view().findViewById(R.id.offer_submit).performClick();
        assertEquals(menu.getString(R.string.menu_offer_selectOffer), message());
        assertTrue(current() instanceof OffersFragment);

        row(R.id.offer_photos, 1).getChildAt(0).performClick();
        row(R.id.offer_events, 1).getChildAt(1).performClick();
        view().findViewById(R.id.offer_submit).performClick();
        Ui.idle(100);
        assertTrue(current() instanceof OffersSummaryFragment);
        ViewGroup holder = view().findViewById(R.id.offers_holder);
        assertEquals(3, holder.getChildCount());
        assertEquals("Event", ((TextView) holder.getChildAt(1).findViewById(R.id.offer_title)).getText().toString());
        assertEquals("(valid for 3 months)", ((TextView) holder.getChildAt(1).findViewById(R.id.offer_validity)).getText().toString());
        assertEquals("42.98", text(R.id.offers_totals_euros) + text(R.id.offers_totals_cents));

        view().findViewById(R.id.offer_submit).performClick();
        Ui.idle(100);
        assertTrue(current() instanceof OffersPaymentFragment);
        assertEquals("€ 42.98", text(R.id.payment_totals));
    }

    @Test
    public void paymentFormFormatsDetectsBrandAndMarksBadNumbersAndDates() {
        openOffers();
        row(R.id.offer_videos, 1).getChildAt(0).performClick();
        view().findViewById(R.id.offer_submit).performClick();
        Ui.idle(100);
        view().findViewById(R.id.offer_submit).performClick();
        Ui.idle(100);
        EditText card = view().findViewById(R.id.payment_cardNo);
        EditText month = view().findViewById(R.id.payment_expiryMonth);
        EditText year = view().findViewById(R.id.payment_expiryYear);

        type(card, "378282246310005");
        assertEquals("3782 822463 10005", card.getText().toString());
        assertEquals(Color.WHITE, card.getCurrentTextColor());
        assertTrue(month.isFocused());

        card.setText("");
        type(card, "4111111111111112");
        assertEquals("4111 1111 1111 1112", card.getText().toString());
        assertEquals(Color.RED, card.getCurrentTextColor());
        card.setText("");
        type(card, "4111111111111111");
        assertEquals("4111 1111 1111 1111", card.getText().toString());
        assertEquals(Color.WHITE, card.getCurrentTextColor());

        type(month, "01");
        type(year, "20");
        assertEquals(Color.RED, month.getCurrentTextColor());
        assertEquals(Color.RED, year.getCurrentTextColor());
        year.setText("");
        type(year, "35");
        assertEquals(Color.WHITE, month.getCurrentTextColor());
        assertEquals(Color.WHITE, year.getCurrentTextColor());

        view().findViewById(R.id.payment_submit).performClick();
        assertEquals(menu.getString(R.string.payment_fillForm), message());
        assertTrue(current() instanceof OffersPaymentFragment);
    }

    private void openOffers() {
        menu = Ui.openMenu();
        Ui.button(view(), "Offers").performClick();
        Ui.idle(100);
        Ui.waitUntil(() -> view().findViewById(R.id.offers_loading).getVisibility() == View.GONE, 20000);
    }

    private Fragment current() {
        return menu.getFragmentManager().findFragmentById(R.id.menu_fragment);
    }

    private View view() {
        return current().getView();
    }

    private String text(int id) {
        return ((TextView) view().findViewById(id)).getText().toString();
    }

    /** The offer row at index in a section (the section's first child is its "no offers" text). */
    private ViewGroup row(int section, int index) {
        return (ViewGroup) ((ViewGroup) view().findViewById(section)).getChildAt(index + 1);
    }

    /** Each offer row of a section as "title price". */
    private List<String> rows(int section) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i + 1 < ((ViewGroup) view().findViewById(section)).getChildCount(); i++)
            rows.add(((Button) row(section, i).getChildAt(0)).getText() + " " + ((Button) row(section, i).getChildAt(1)).getText());
        return rows;
    }

    /** Types the text a key at a time, as the keyboard does. */
    private static void type(EditText field, String text) {
        field.requestFocus();
        for (char c : text.toCharArray())
            field.getText().append(c);
        Ui.idle(50);
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String text = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return text;
    }
}
