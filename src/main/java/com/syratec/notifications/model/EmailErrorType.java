/*
 * The kinds of email error that a notification can report.
 */
package com.syratec.notifications.model;

public enum EmailErrorType {
	GENERAL, AUTHENTICATION, TOKEN_REVOKED
}
