/*
 * Static checks for payment card form fields: the Luhn checksum, expiry month and year, detected
 * card type, card number length and acceptance, and CVV length. The EditText checks read the field
 * text, and several failures also set that field's text color to red as a side effect. Card number
 * and CVV checks depend on CardNumber.CardType for length limits, the Luhn requirement and the CVV
 * length.
 */
package net.melronex.appcore.validation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.EditText;

import net.melronex.appcore.ui.form.validation.CardNumber;

import java.util.Calendar;
import java.util.Collection;

@SuppressLint("ResourceAsColor")
public class CardValidator {

    /**
     * Worked example with 79927398713. From the right, every second digit is doubled: 1→2, 8→16→7,
     * 3→6, 2→4, 9→18→9. Adding the undoubled 3, 7, 9, 7, 7 gives a sum of 70, which is divisible
     * by 10, so the number is valid.
     */
    public static boolean isValidLuhn(long cardNumber) {
        // Luhn checksum: every second digit from the right is doubled
        String dString = String.valueOf(cardNumber);
            int number = 0;
            boolean alt = false;
            for (int i = dString.length() - 1; i >= 0; i--) {
                int nextDigit = Integer.parseInt(dString.substring(i, i + 1));
                if (alt) {
                    nextDigit *= 2;
                    if (nextDigit > 9) {
                        // Subtracting 9 equals adding the two digits of the doubled value, e.g. 16
                        // becomes 1+6=7.
                        nextDigit = nextDigit - 9;
                    }
                }
                number = number + nextDigit;
                alt = !alt;
            }
                if ((number % 10) == 0)
                    return true;
                else
                    return false;
    }

    /**
     * Null or empty text is false. Text that is not a plain integer within long range throws
     * NumberFormatException and gives false, and that includes spaces and more than 19 digits. A
     * minus sign parses here, but then "-" fails inside the long overload and the same catch
     * returns false.
     */
    public static boolean isValidLuhn(String cardNumber) {
        try {
            return !TextUtils.isEmpty(cardNumber) &&
                isValidLuhn(Long.parseLong(cardNumber));
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    private static boolean isBlank(String expiryMonth) {
        return TextUtils.isEmpty(expiryMonth);
    }

    /**
     * The year field comes first in the signature. Blank fields return false without coloring
     * anything.
     */
    public static boolean isValidExpiry(Context context, EditText expiryYearTextView,
                                        EditText expiryMonthEditText) {
        if (isBlank(expiryYearTextView.getText().toString()) ||
                isBlank(expiryMonthEditText.getText().toString())) {
            return false;
        }
        // A one-digit month gets its leading zero, so "3" and "27" give "03/27".
        String newText = (expiryMonthEditText.length() == 1 ? "0" : "") + expiryMonthEditText.getText().toString()
                + "/" + expiryYearTextView.getText().toString();
        boolean isValid = true;
        // Only text of five or more characters is checked. Month "3" with year "7" gives "03/7",
        // which skips every check and returns true.
        if (newText.length() > 4) {
            String month = newText.substring(0, 2);
            // The year is taken from characters 3–4, so only two-digit years are read.
            String year = newText.substring(3, 5);
            Calendar now = Calendar.getInstance();
            Calendar expCross = Calendar.getInstance();
            // The first of the month, so that setting a shorter month does not roll over into the next.
            expCross.set(Calendar.DAY_OF_MONTH, 1);
            boolean invalidMonthOrYear = false;
            try {
                // Calendar months are zero-based, so "03" is stored as 2 (March). A month outside 1-12
                // counts as unparsable.
                int monthNumber = Integer.parseInt(month);
                if (monthNumber < 1 || monthNumber > 12) throw new NumberFormatException(month);
                expCross.set(Calendar.MONTH, monthNumber - 1);
            } catch (NumberFormatException e) {
                invalidMonthOrYear = true;
                expiryMonthEditText.setTextColor(Color.RED);
            }
            try {
                // Two-digit years are taken as 2000s, e.g. "27" → 2027. Non-numeric text turns the
                // year field red.
                expCross.set(Calendar.YEAR, Integer.parseInt(year) + 2000);
            } catch (NumberFormatException e) {
                invalidMonthOrYear = true;
                expiryYearTextView.setTextColor(Color.RED);
            }
            // Both parses run before this return, so a bad month and a bad year are both marked
            // red together.
            if (invalidMonthOrYear) {
                return false;
            }
            // The card counts as valid through 23:59 on the last day of its expiry month. For
            // "02/28" that is 29 February 2028, since getActualMaximum accounts for leap years.
            expCross.set(Calendar.DAY_OF_MONTH, expCross.getActualMaximum(Calendar.DAY_OF_MONTH));
            expCross.set(Calendar.HOUR_OF_DAY, 23);
            expCross.set(Calendar.MINUTE, 59);
            if (expCross.before(now)) {
                expiryMonthEditText.setTextColor(Color.RED);
                expiryYearTextView.setTextColor(Color.RED);
                isValid = false;
            }
        }
        return isValid;
    }


    public static boolean isCardTypeKnown (Context context, EditText cardNumberEditText, CardNumber.CardType detected) {
        // Only the Invalid type counts as unknown; any other detected type passes.
        if (detected == CardNumber.CardType.Invalid) {
            cardNumberEditText.setTextColor(Color.RED);
            return false;
        }
        return true;
    }

    public static boolean isValidCardNumber(Context context, EditText cardNumberEditText,
                                            CardNumber.CardType detected,
                                            Collection<CardNumber.CardType> acceptedPaymentMethods) {
        // Clears any earlier error message first. A blank field then returns false without turning
        // red.
        cardNumberEditText.setError(null);
        if (isBlank(cardNumberEditText.getText().toString())) {
            return false;
        }

        // All whitespace is removed before counting, so "4111 1111" counts as 8 digits.
        String cardNumString = cardNumberEditText.getText().toString().replaceAll("\\s", "");
        // Types whose minimum and maximum length are equal need exactly that many digits; the next
        // check applies the range to all types.
        if (detected.getMinLength() == detected.getMaxLength() &&
                detected.getMaxLength() != cardNumString.length()) {
            cardNumberEditText.setTextColor(Color.RED);
            return false;
        }
        if (cardNumString.length() < detected.getMinLength() ||
                cardNumString.length() > detected.getMaxLength()) {
            cardNumberEditText.setTextColor(Color.RED);
            return false;
        }
        // A correctly formed number still fails if its detected type is not in the accepted
        // collection.
        if (!acceptedPaymentMethods.contains(detected)) {
            cardNumberEditText.setTextColor(Color.RED);
            return false;
        }

        // The checksum runs only for types that require it, and only after the length and
        // acceptance checks pass.
        if (detected.requiresLuhn() && !isValidLuhn(cardNumString)) {
            cardNumberEditText.setTextColor(Color.RED);
            return false;
        }
        return true;
    }


    public static boolean isCvvValid(Context context, EditText cvvEditText, CardNumber.CardType detected) {
        if (isBlank(cvvEditText.getText().toString())) {
            return false;
        }
        // Non-AmEx types need exactly 3 characters. AmEx accepts its CardType CVV length or one
        // less. Characters are counted, not checked for digits, and no failure here colors the
        // field.
        if (detected != CardNumber.CardType.AmericanExpress) {
            if (cvvEditText.getText().length() != 3) {
                return false;
            }
        } else  {
            if (cvvEditText.length() != CardNumber.CardType.AmericanExpress.getCvvLength() &&
                cvvEditText.length() != CardNumber.CardType.AmericanExpress.getCvvLength() - 1) {
                return false;
            }
        }
        return true;
    }
}
