package com.briratec.app.util;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Checks email addresses.
 */
public class EmailValidator {

    /**
     * The domain must end in a dot and two or more letters; the local part takes letters, digits
     * and ._%+-.
     */
    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * Sandbox (test) accounts are the company's own addresses.
     */
    private static final String SANDBOX_DOMAIN = "@briratec.com";

    /**
     * @return whether the address is well formed and belongs to a sandbox account, which turns on
     * the debug screens; false for null
     */
    public static boolean isValidSandboxEmail(String email) {
        // The domain is compared in lower case, so mixed-case spellings of it count too.
        return email != null && EMAIL.matcher(email).matches()
                && email.toLowerCase(Locale.US).endsWith(SANDBOX_DOMAIN);
    }
}
