/*
 * Local business contract for recording login attempts, checking the retry and time locks, and
 * listing attempt history, implemented by AccessControlBean. validateAttemptsLogins and
 * validateTimeLock return true when the login is blocked by that rule.
 */
package com.welmeren.security.business.ejb;

import com.welmeren.security.business.entity.AccessControl;
import com.welmeren.security.utils.AccessCauseEnum;

import java.util.ArrayList;
import java.util.Date;

import javax.ejb.Local;

@Local
public interface AccessControlLocal {
	
	public static final String JNDI_NAME = "ejb/AccessControlLocalEJB"; 
	
	public void registerAccess(String login, AccessCauseEnum cause, Integer userId);
	
	public boolean validateAttemptsLogins(String login) throws Exception;

	public boolean validateTimeLock(String login) throws Exception;

	public boolean validateLockedScreen(Date lastModified);
	
	/**
	 * Minutes left in the time lock, never negative.
	 */
	public Integer getTimeToUnlock(String login) throws Exception;
	
	public void updateRegisterAccessWhenSectionBlocked(String login);
	
	public ArrayList<AccessControl> findLoginAttemptsByUserAndDate(String login, Date data) throws Exception;
}
