package com.welmeren.security.utils;

/**
 * Cause of an access attempt. Its name() is stored in AccessControl.cause.
 */
public enum AccessCauseEnum {
	SUCCESS,
	INVALID_PASSWORD,
	BLOCKED_SECTION
}
