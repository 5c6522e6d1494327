/*
 * Checks EmailValidator's sandbox rule. An address passes only when it is well formed and its
 * domain is exactly the company domain, compared without regard to case. A look-alike domain, a
 * doubled at sign, a space or null all fail.
 */
package com.briratec.app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EmailValidatorTest {

    @Test
    public void onlyWellFormedCompanyAddressesAreSandbox() {
        assertTrue(EmailValidator.isValidSandboxEmail("qa.tester+1@briratec.com"));
        assertTrue(EmailValidator.isValidSandboxEmail("QA@Briratec.COM"));
        assertFalse(EmailValidator.isValidSandboxEmail("someone@example.com"));
        assertFalse(EmailValidator.isValidSandboxEmail("someone@notbriratec.com"));
        assertFalse(EmailValidator.isValidSandboxEmail("two@@briratec.com"));
        assertFalse(EmailValidator.isValidSandboxEmail("no spaces@briratec.com"));
        assertFalse(EmailValidator.isValidSandboxEmail(null));
    }
}
