/*
 * Tests the access-control bean end to end: one embedded EJB container and JNDI context start
 * before all tests and close after them, so every test shares the same bean and database. Attempts
 * are written through registerAccess, and the helpers update and age rewrite the stored rows with
 * plain SQL to set flags or backdate attempts. Settings come from system properties that a test
 * sets and the @After method clears, so each test starts from the bean's defaults. Lists returned
 * by findLoginAttemptsByUserAndDate are read newest first.
 */
package com.welmeren.security.business.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.welmeren.security.business.entity.AccessControl;
import com.welmeren.security.utils.AccessCauseEnum;
import com.welmeren.security.utils.DateUtils;
import com.welmeren.security.utils.exception.PasswordUtilsException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.ejb.EJBException;
import javax.ejb.embeddable.EJBContainer;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The bean in the embedded EJB container, found by its lookup name; each test has a login of its own.
 */
public class AccessControlBeanTest {

	/**
	 * System property names the tests set to change the bean's retry count, lock minutes and
	 * password period.
	 */
	private static final String RETRIES = "com.welmeren.security.access.maximumNumberOfRetries";
	private static final String TIME_LOCK = "com.welmeren.security.access.timeLock";
	private static final String MAXIMUM_PERIOD = "com.welmeren.security.password.maximumPeriod";

	/**
	 * Static, because the container is started once for the whole class, not per test.
	 */
	private static EJBContainer container;
	private static InitialContext context;
	private static AccessControlLocal bean;

	@BeforeClass
	public static void start() throws Exception {
		container = EJBContainer.createEJBContainer();
		Properties jndi = new Properties();
		// OpenEJB's local factory makes the lookup reach the beans of the embedded container.
		jndi.put(Context.INITIAL_CONTEXT_FACTORY, "org.apache.openejb.core.LocalInitialContextFactory");
		context = new InitialContext(jndi);
		bean = (AccessControlLocal) context.lookup(AccessControlLocal.JNDI_NAME);
	}

	@AfterClass
	public static void stop() {
		container.close();
	}

	/**
	 * JUnit 4 does not fix the order of test methods, so clearing here keeps one test's setting
	 * from leaking into the next.
	 */
	@After
	public void clearProperties() {
		System.clearProperty(RETRIES);
		System.clearProperty(TIME_LOCK);
		System.clearProperty(MAXIMUM_PERIOD);
	}

	/**
	 * Registers the causes in the order given, all with user id 7, so the last cause becomes the
	 * newest row.
	 */
	private static void register(String login, AccessCauseEnum... causes) {
		for (AccessCauseEnum cause : causes) {
			bean.registerAccess(login, cause, 7);
		}
	}

	/** Sets a column of all the login's rows, through the container's datasource. */
	private static void update(String column, Object value, String login) throws Exception {
		// The container's default datasource, which holds the accesscontrol table the bean writes
		// to.
		DataSource dataSource = (DataSource) context.lookup("openejb:Resource/Default JDBC Database");
		try (Connection connection = dataSource.getConnection();
				PreparedStatement update = connection.prepareStatement("UPDATE accesscontrol SET " + column + " = ? WHERE login = ?")) {
			update.setObject(1, value);
			update.setString(2, login);
			update.executeUpdate();
		}
	}

	private static void age(String login, int minutes) throws Exception {
		// Backdates every row of the login; the long factor keeps the product from overflowing
		// int, e.g. 5 minutes gives 300000 ms.
		update("accessDate", new Timestamp(System.currentTimeMillis() - minutes * 60000L), login);
	}

	@Test
	public void registerAccessWritesARowFlaggedSuccessOnlyForSuccess() throws Exception {
		register("record", AccessCauseEnum.INVALID_PASSWORD, AccessCauseEnum.SUCCESS);

		// A null date returns all rows of the login; SUCCESS was registered last, so it sits at
		// index 0.
		List<AccessControl> rows = bean.findLoginAttemptsByUserAndDate("record", null);
		assertEquals(2, rows.size());
		assertEquals(AccessCauseEnum.SUCCESS.name(), rows.get(0).getCause());
		assertTrue(rows.get(0).isSuccess());
		assertEquals(Integer.valueOf(7), rows.get(0).getUserId());
		assertTrue(DateUtils.getMinutesInterval(rows.get(0).getAccessDate()) < 1);
		assertEquals(AccessCauseEnum.INVALID_PASSWORD.name(), rows.get(1).getCause());
		assertFalse(rows.get(1).isSuccess());
	}

	@Test
	public void retriesAreUsedUpByTheConfiguredNumberOfFailuresBeforeTheNewest() throws Exception {
		// With 3 retries, three failures alone leave the login open, while a fourth failure
		// followed by a blocked-section attempt closes it; the same five rows read as open again
		// once the setting is 4.
		System.setProperty(RETRIES, "3");
		register("retries", AccessCauseEnum.INVALID_PASSWORD, AccessCauseEnum.INVALID_PASSWORD, AccessCauseEnum.INVALID_PASSWORD);
		assertFalse(bean.validateAttemptsLogins("retries"));
		register("retries", AccessCauseEnum.INVALID_PASSWORD, AccessCauseEnum.BLOCKED_SECTION);
		assertTrue(bean.validateAttemptsLogins("retries"));

		System.setProperty(RETRIES, "4");
		assertFalse(bean.validateAttemptsLogins("retries"));

		// A setting that is not a number makes the check throw rather than fall back to a default.
		System.setProperty(RETRIES, "cinco");
		assertThrows(PasswordUtilsException.class, () -> bean.validateAttemptsLogins("retries"));
	}

	@Test
	public void aSuccessAmongTheRetriesKeepsTheLoginOpen() throws Exception {
		System.setProperty(RETRIES, "3");
		// Newest first the rows are failure, failure, success, failure, so a success lies among
		// the attempts checked.
		register("successful", AccessCauseEnum.INVALID_PASSWORD, AccessCauseEnum.SUCCESS,
				AccessCauseEnum.INVALID_PASSWORD, AccessCauseEnum.INVALID_PASSWORD);
		assertFalse(bean.validateAttemptsLogins("successful"));
	}

	@Test
	public void retriesCheckTheCauseWhileTimeToUnlockChecksTheSuccessFlag() throws Exception {
		System.setProperty(RETRIES, "1");
		register("flag", AccessCauseEnum.INVALID_PASSWORD, AccessCauseEnum.INVALID_PASSWORD);
		// Flags both failed rows as successful while their cause stays INVALID_PASSWORD.
		update("success", true, "flag");

		assertTrue(bean.validateAttemptsLogins("flag"));
		// The same two failures give 10 minutes in the countdown test, so here only the success
		// flag brings the result to 0.
		assertEquals(Integer.valueOf(0), bean.getTimeToUnlock("flag"));
	}

	@Test
	public void timeLockHoldsWhileThePreviousAttemptIsAtMostTimeLockMinutesOld() throws Exception {
		// A login with no rows is never locked.
		assertFalse(bean.validateTimeLock("timeLock"));
		register("timeLock", AccessCauseEnum.INVALID_PASSWORD, AccessCauseEnum.INVALID_PASSWORD);
		assertTrue(bean.validateTimeLock("timeLock"));

		age("timeLock", 5);
		// The attempt is now 5 minutes old: a lock of 5 still holds, a lock of 4 has run out.
		System.setProperty(TIME_LOCK, "5");
		assertTrue(bean.validateTimeLock("timeLock"));
		System.setProperty(TIME_LOCK, "4");
		assertFalse(bean.validateTimeLock("timeLock"));
	}

	@Test
	public void timeToUnlockCountsDownFromThePreviousAttemptAndStopsAtZero() throws Exception {
		System.setProperty(RETRIES, "1");
		assertEquals(Integer.valueOf(0), bean.getTimeToUnlock("unlock"));
		register("unlock", AccessCauseEnum.INVALID_PASSWORD, AccessCauseEnum.INVALID_PASSWORD);
		// With no time-lock property set, two fresh failures are expected to leave 10 minutes.
		assertEquals(Integer.valueOf(10), bean.getTimeToUnlock("unlock"));

		age("unlock", 5);
		System.setProperty(TIME_LOCK, "8");
		// Traced: 8 minutes of lock minus 5 already passed leaves 3; 4 minus 5 would be negative
		// and is returned as 0.
		assertEquals(Integer.valueOf(3), bean.getTimeToUnlock("unlock"));
		System.setProperty(TIME_LOCK, "4");
		assertEquals(Integer.valueOf(0), bean.getTimeToUnlock("unlock"));
	}

	@Test
	public void blockedSessionMarksTheNewestRowOrAddsOneWhenAlreadyBlocked() throws Exception {
		register("blocked", AccessCauseEnum.INVALID_PASSWORD, AccessCauseEnum.SUCCESS);
		// The newest row (SUCCESS) is relabelled BLOCKED_SECTION in place and keeps its success
		// flag, so the count stays at 2.
		bean.updateRegisterAccessWhenSectionBlocked("blocked");
		List<AccessControl> rows = bean.findLoginAttemptsByUserAndDate("blocked", null);
		assertEquals(2, rows.size());
		assertEquals(AccessCauseEnum.BLOCKED_SECTION.name(), rows.get(0).getCause());
		assertTrue(rows.get(0).isSuccess());

		// The newest row is already BLOCKED_SECTION, so a second call adds a new row instead of
		// relabelling.
		bean.updateRegisterAccessWhenSectionBlocked("blocked");
		rows = bean.findLoginAttemptsByUserAndDate("blocked", null);
		assertEquals(3, rows.size());
		assertEquals(AccessCauseEnum.BLOCKED_SECTION.name(), rows.get(0).getCause());
		assertEquals(AccessCauseEnum.BLOCKED_SECTION.name(), rows.get(1).getCause());
		assertEquals(AccessCauseEnum.INVALID_PASSWORD.name(), rows.get(2).getCause());

		// A login without any row fails inside the bean, and the container reports it as
		// EJBException.
		assertThrows(EJBException.class, () -> bean.updateRegisterAccessWhenSectionBlocked("nobody"));
	}

	@Test
	public void historyFiltersByLoginAndDay() throws Exception {
		register("history", AccessCauseEnum.INVALID_PASSWORD, AccessCauseEnum.SUCCESS);
		register("history2", AccessCauseEnum.SUCCESS);
		// formatDate truncates to midnight, so today and yesterday are whole-day bounds.
		Date today = DateUtils.formatDate(new Date());
		Calendar yesterday = Calendar.getInstance();
		yesterday.setTime(today);
		yesterday.add(Calendar.DAY_OF_MONTH, -1);

		List<AccessControl> rows = bean.findLoginAttemptsByUserAndDate("history", today);
		assertEquals(2, rows.size());
		assertEquals(AccessCauseEnum.SUCCESS.name(), rows.get(0).getCause());
		assertEquals(0, bean.findLoginAttemptsByUserAndDate("history", yesterday.getTime()).size());
		assertEquals(2, bean.findLoginAttemptsByUserAndDate("history", null).size());

		// An empty login drops the login filter; other tests' rows from today are older, so the
		// newest login, history2, comes first, followed by both history rows.
		List<AccessControl> day = bean.findLoginAttemptsByUserAndDate("", today);
		assertEquals("history2", day.get(0).getLogin());
		assertEquals("history", day.get(2).getLogin());
		assertEquals(day.size(), bean.findLoginAttemptsByUserAndDate(null, today).size());
		// Empty login and null date together drop both filters, so the count covers at least
		// today's rows.
		assertTrue(bean.findLoginAttemptsByUserAndDate("", null).size() >= day.size());
	}

	@Test
	public void lockedScreenIsDueFromTheMaximumPeriodAndFalseOnABadSetting() {
		Calendar changed = Calendar.getInstance();
		changed.add(Calendar.DAY_OF_MONTH, -365);
		// A change 365 days ago is already due under the default maximum period.
		assertTrue(bean.validateLockedScreen(changed.getTime()));
		System.setProperty(MAXIMUM_PERIOD, "um ano");
		// Unlike the retry check, a non-numeric period makes this method return false rather than
		// throw.
		assertFalse(bean.validateLockedScreen(changed.getTime()));
	}
}
