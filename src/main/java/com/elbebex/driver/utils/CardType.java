package com.elbebex.driver.utils;

import androidx.annotation.DrawableRes;

import com.elbebex.driver.R;

import java.util.regex.Pattern;

/**
 * Card brand detected from the leading digits of a card number, with its logo and length.
 * A Java enum so that Kotlin callers can use both {@code cardType.frontResource} and
 * {@code cardType.getFrontResource()}.
 */
public enum CardType {

    VISA("^4", R.drawable.card_visa, 13, 16),
    MASTERCARD("^(5[1-5]|222[1-9]|22[3-9]\\d|2[3-6]\\d{2}|27[01]\\d|2720)", R.drawable.card_mastercard, 16, 16),
    AMEX("^3[47]", R.drawable.card_amex, 15, 15),
    /**
     * Any other number, and an empty or null one. Checked by length and Luhn only, so cards of
     * brands not listed here (e.g. local debit cards) can still be added.
     */
    UNKNOWN("^\\d", R.drawable.card_unknown, 12, 16);

    private final Pattern pattern;
    @DrawableRes
    private final int frontResource;
    private final int minCardLength;
    private final int maxCardLength;

    CardType(String regex, @DrawableRes int frontResource, int minCardLength, int maxCardLength) {
        this.pattern = Pattern.compile(regex);
        this.frontResource = frontResource;
        this.minCardLength = minCardLength;
        this.maxCardLength = maxCardLength;
    }

    /**
     * The type whose prefix matches the number; {@link #UNKNOWN} when none does. Never null.
     */
    public static CardType forCardNumber(String cardNumber) {
        String digits = digitsOf(cardNumber);
        for (CardType type : values()) {
            if (type != UNKNOWN && type.pattern.matcher(digits).find()) {
                return type;
            }
        }
        return UNKNOWN;
    }

    @DrawableRes
    public int getFrontResource() {
        return frontResource;
    }

    public int getMinCardLength() {
        return minCardLength;
    }

    public int getMaxCardLength() {
        return maxCardLength;
    }

    /**
     * True when the number has this type's prefix, a length this type allows and a valid Luhn
     * check digit. Spaces are ignored.
     */
    public boolean validate(String cardNumber) {
        if (cardNumber == null) {
            return false;
        }
        String digits = cardNumber.replace(" ", "");
        if (!digits.matches("\\d+")) {
            return false;
        }
        if (!pattern.matcher(digits).find()) {
            return false;
        }
        if (digits.length() < minCardLength || digits.length() > maxCardLength) {
            return false;
        }
        return isLuhnValid(digits);
    }

    private static String digitsOf(String cardNumber) {
        return cardNumber == null ? "" : cardNumber.replace(" ", "");
    }

    private static boolean isLuhnValid(String digits) {
        int sum = 0;
        boolean doubleIt = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int digit = digits.charAt(i) - '0';
            if (doubleIt) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubleIt = !doubleIt;
        }
        return sum % 10 == 0;
    }
}
