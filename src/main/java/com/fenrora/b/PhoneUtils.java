/*
 * Rejects null or empty input first, then requires the whole string to match. Spaces, a leading
 * plus sign or a country code all make the check fail.
 */
package com.fenrora.b;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Checks a mainland China mobile number: 11 digits starting with 1 and a second digit 3 to 9.
 */
public class PhoneUtils {
    private static final Pattern MOBILE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }
        return MOBILE_PATTERN.matcher(phone).matches();
    }
}
