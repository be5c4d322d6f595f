/*
 * Notice stages in send order; NONE means nothing is due now.
 */
package com.syratec.notifications.model;

public enum NotificationType {
	INITIAL, SECOND, THIRD, FINAL, NONE
}
