package net.melronex.appcore.ui.form.validation;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Card number rules of the payment form: the brand read from the leading digits (IIN), and per brand
 * the number length, the CVV length, whether the Luhn check applies and how the digits are grouped.
 */
public class CardNumber {

    public enum CardType {
        // YetUnknown: the digits so far still fit more than one accepted brand. Invalid: they fit none.
        YetUnknown(12, 4, true, new int[]{4, 4, 4, 4, 3}),
        Invalid(12, 3, true, new int[]{4, 4, 4, 4, 3}),
        Visa(13, 3, true, new int[]{4, 4, 4, 4}, "4"),
        Maestro(12, 3, true, new int[]{4, 4, 4, 4, 3}, "50", "56-58", "63", "67"),
        MasterCard(16, 3, true, new int[]{4, 4, 4, 4}, "51-55", "2221-2720"),
        AmericanExpress(15, 4, true, new int[]{4, 6, 5}, "34", "37"),
        DinersClub(14, 3, true, new int[]{4, 6, 4}, "300-305", "3095", "36", "38-39"),
        Discover(16, 3, true, new int[]{4, 4, 4, 4}, "6011", "644-649", "65"),
        UnionPay(16, 3, false, new int[]{4, 4, 4, 4, 3}, "62"),
        JCB(16, 3, true, new int[]{4, 4, 4, 4}, "3528-3589");

        private final int minLength;
        private final int maxLength;
        private final int cvvLength;
        private final boolean luhn;
        private final String[] prefixes;
        // digit counts after which a space follows, and the indices of those spaces in the formatted text
        private final ArrayList<Integer> spaceAfter = new ArrayList<Integer>();
        private final ArrayList<Integer> cursorGaps = new ArrayList<Integer>();

        CardType(int minLength, int cvvLength, boolean luhn, int[] groups, String... prefixes) {
            this.minLength = minLength;
            this.cvvLength = cvvLength;
            this.luhn = luhn;
            this.prefixes = prefixes;
            int digits = 0;
            for (int i = 0; i < groups.length; i++) {
                digits += groups[i];
                if (i < groups.length - 1) {
                    spaceAfter.add(digits);
                    cursorGaps.add(digits + i);
                }
            }
            maxLength = digits;
        }

        /**
         * The accepted brand whose IIN prefix (a single prefix or a "low-high" range) the digits start
         * with; YetUnknown while the digits are empty or still the start of more than one prefix;
         * Invalid when they can start no accepted brand's number.
         */
        public static CardType detect(String digits, HashSet<CardType> accepted) {
            if (digits.isEmpty())
                return YetUnknown;
            boolean possible = false;
            for (CardType type : accepted) {
                for (String prefix : type.prefixes) {
                    String low = prefix.split("-")[0];
                    String high = prefix.substring(prefix.indexOf('-') + 1);
                    int n = Math.min(digits.length(), low.length());
                    String head = digits.substring(0, n);
                    if (head.compareTo(low.substring(0, n)) >= 0 && head.compareTo(high.substring(0, n)) <= 0) {
                        if (n == low.length())
                            return type;
                        possible = true;
                    }
                }
            }
            return possible ? YetUnknown : Invalid;
        }

        /** Longest number in digits. */
        public int baseLength() { return maxLength; }

        /** Number of spaces the formatted number holds at full length. */
        public int extraLength() { return spaceAfter.size(); }

        public int cvvLength() { return cvvLength; }

        public ArrayList<Integer> cursorGapPositions() { return cursorGaps; }

        public ArrayList<Integer> spaceAfterPositions() { return spaceAfter; }

        public int getCvvLength() { return cvvLength; }

        public int getMinLength() { return minLength; }

        public int getMaxLength() { return maxLength; }

        public boolean requiresLuhn() { return luhn; }
    }
}
