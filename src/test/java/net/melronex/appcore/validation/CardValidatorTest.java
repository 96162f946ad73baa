/*
 * Tests CardValidator and CardType.detect against payment-form fields, built here as plain
 * EditTexts holding typed text. Brand detection reads the digits with spaces removed. It answers
 * YetUnknown for an empty or still undecided prefix and Invalid when the prefix matches no
 * accepted brand. Each validator takes the field itself, and several checks expect a failing
 * field's text colour to turn Color.RED. isValidLuhn alone works on a bare string.
 */
package net.melronex.appcore.validation;

import android.content.Context;
import android.graphics.Color;
import android.widget.EditText;

import net.melronex.appcore.ui.form.validation.CardNumber.CardType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The payment form's card rules (OffersPaymentFragment): brand from the leading digits, number length and Luhn,
 * expiry, CVC length per brand.
 */
@RunWith(RobolectricTestRunner.class)
public class CardValidatorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    // the brands the payment form accepts
    private final HashSet<CardType> accepted = new HashSet<>(EnumSet.of(CardType.Visa, CardType.Maestro,
            CardType.MasterCard, CardType.AmericanExpress, CardType.DinersClub, CardType.Discover, CardType.UnionPay,
            CardType.JCB));

    private EditText field(String text) {
        EditText field = new EditText(context);
        field.setText(text);
        return field;
    }

    /**
     * The brand is detected from the digits with whitespace stripped, but the field keeps the
     * spaced text, so the validator must cope with spaces itself.
     */
    private boolean number(String text) {
        String digits = text.replaceAll("\\s", "");
        return CardValidator.isValidCardNumber(context, field(text), CardType.detect(digits, accepted), accepted);
    }

    @Test
    public void brandFromLeadingDigits() {
        assertEquals(CardType.YetUnknown, CardType.detect("", accepted));
        assertEquals(CardType.Visa, CardType.detect("4", accepted));
        // A lone 5 does not yet settle the brand, unlike a lone 4.
        assertEquals(CardType.YetUnknown, CardType.detect("5", accepted));
        assertEquals(CardType.Invalid, CardType.detect("1", accepted));
        // a brand the form doesn't take is no brand
        assertEquals(CardType.Invalid, CardType.detect("37", new HashSet<>(EnumSet.of(CardType.Visa))));

        EditText invalid = field("1");
        // Invalid is refused and the field turns red; a detected brand passes.
        assertFalse(CardValidator.isCardTypeKnown(context, invalid, CardType.Invalid));
        assertEquals(Color.RED, invalid.getCurrentTextColor());
        assertTrue(CardValidator.isCardTypeKnown(context, field("4"), CardType.Visa));
    }

    @Test
    public void numberLengthAndLuhn() {
        // For 79927398713, doubling every second digit from the right (digits over 9 minus 9)
        // gives 3+2+7+7+9+6+7+4+9+9+7 = 70, a multiple of 10. A check digit of 0 gives 67 instead.
        assertTrue(CardValidator.isValidLuhn("79927398713"));
        assertFalse(CardValidator.isValidLuhn("79927398710"));
        // Spaced text and the empty string both fail here; only bare digits pass.
        assertFalse(CardValidator.isValidLuhn("4111 1111"));
        assertFalse(CardValidator.isValidLuhn(""));

        assertTrue(number("4111 1111 1111 1111"));
        assertFalse("Luhn", number("4111 1111 1111 1112"));
        assertTrue(number("3782 822463 10005"));
        assertFalse("Amex has exactly 15 digits", number("3782 822463 1000"));
        assertFalse("Visa has at least 13 digits", number("4111 1111 1111"));
        assertFalse("blank", number(""));
        // UnionPay numbers are not Luhn-checked
        assertTrue(number("6200 0000 0000 0001"));

        // A Luhn-valid MasterCard number is still refused when the accepted set holds only Visa,
        // and the field goes red.
        EditText master = field("5555555555554444");
        assertFalse("brand not accepted", CardValidator.isValidCardNumber(context, master, CardType.MasterCard,
                EnumSet.of(CardType.Visa)));
        assertEquals(Color.RED, master.getCurrentTextColor());
    }

    @Test
    public void expiry() {
        Calendar now = Calendar.getInstance();
        // Two-digit month and year come from the host clock, so this check moves with the date it
        // runs on.
        String thisMonth = String.format("%02d", now.get(Calendar.MONTH) + 1);
        String thisYear = String.format("%02d", now.get(Calendar.YEAR) % 100);

        // Argument order is the year field first, then the month; the current month itself still
        // counts as valid.
        assertTrue("valid through its month", CardValidator.isValidExpiry(context, field(thisYear), field(thisMonth)));
        // An empty year fails even with a valid month.
        assertFalse(CardValidator.isValidExpiry(context, field(""), field("12")));

        EditText month = field("12");
        EditText year = field("20");
        // A rejected expiry reddens both fields here, while a bad month below reddens only the
        // month.
        assertFalse(CardValidator.isValidExpiry(context, year, month));
        assertEquals(Color.RED, month.getCurrentTextColor());
        assertEquals(Color.RED, year.getCurrentTextColor());

        EditText letters = field("ab");
        EditText goodYear = field("99");
        assertFalse(CardValidator.isValidExpiry(context, goodYear, letters));
        assertEquals(Color.RED, letters.getCurrentTextColor());
        assertNotEquals(Color.RED, goodYear.getCurrentTextColor());

        assertFalse("a one-digit month of a past year", CardValidator.isValidExpiry(context, field("20"), field("3")));
        EditText thirteen = field("13");
        // The month must lie in 01 to 12: 13 is refused and reddened, and 00 is refused too.
        assertFalse("no month 13", CardValidator.isValidExpiry(context, field("99"), thirteen));
        assertEquals(Color.RED, thirteen.getCurrentTextColor());
        assertFalse("no month 00", CardValidator.isValidExpiry(context, field("99"), field("00")));
    }

    @Test
    public void cvcLengthPerBrand() {
        // Visa takes exactly 3 digits and American Express takes 3 or 4; 2 digits or an empty
        // field fail.
        assertTrue(CardValidator.isCvvValid(context, field("123"), CardType.Visa));
        assertFalse(CardValidator.isCvvValid(context, field("1234"), CardType.Visa));
        assertTrue(CardValidator.isCvvValid(context, field("1234"), CardType.AmericanExpress));
        assertTrue(CardValidator.isCvvValid(context, field("123"), CardType.AmericanExpress));
        assertFalse(CardValidator.isCvvValid(context, field("12"), CardType.AmericanExpress));
        assertFalse(CardValidator.isCvvValid(context, field(""), CardType.Visa));
    }
}
