/*
 * Checks PasswordUtils: the password rule wants at least eight characters mixing letters and
 * digits, and the change check compares the days since the last change with the maximum period
 * read from a system property. The property is cleared after each test so the default applies
 * again.
 */
package com.welmeren.security.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.welmeren.security.utils.exception.PasswordUtilsException;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;

public class PasswordUtilsTest {

	private static final String MAXIMUM_PERIOD = "com.welmeren.security.password.maximumPeriod";

	@After
	public void clearProperty() {
		System.clearProperty(MAXIMUM_PERIOD);
	}

	@Test
	public void passwordNeedsEightCharactersMixingLettersAndDigits() {
		assertTrue(PasswordUtils.validatePassword("abcd1234"));
		// Nine characters long but padded with spaces, and it still fails.
		assertFalse(PasswordUtils.validatePassword("  abc12  "));
		assertFalse(PasswordUtils.validatePassword("abcdefgh"));
		assertFalse(PasswordUtils.validatePassword("12345678"));
	}

	@Test
	public void passwordChangeIsDueFromTheMaximumPeriod() throws Exception {
		Calendar changed = Calendar.getInstance();
		changed.add(Calendar.DAY_OF_MONTH, -30);
		System.setProperty(MAXIMUM_PERIOD, "30");
		// Changed exactly 30 days ago with a period of 30, so a change is due.
		assertTrue(PasswordUtils.validatePeriodChangePassword(changed.getTime()));
		changed.add(Calendar.DAY_OF_MONTH, 1);
		// One day later it is 29 days ago, which is not yet due.
		assertFalse(PasswordUtils.validatePeriodChangePassword(changed.getTime()));

		// The lambda reads the same Calendar, now 29 days back; the non-numeric period must raise
		// PasswordUtilsException.
		System.setProperty(MAXIMUM_PERIOD, "trinta");
		assertThrows(PasswordUtilsException.class, () -> PasswordUtils.validatePeriodChangePassword(changed.getTime()));
	}
}
