/*
 * Account kinds; only BOTH lets a final notice disable the account.
 */
package com.syratec.notifications.model;

public enum MailAccountType {
	INBOUND, OUTBOUND, BOTH
}
