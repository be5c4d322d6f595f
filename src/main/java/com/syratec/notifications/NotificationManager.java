/*
 * Declares the single call through which one notification is handed on for handling.
 */
package com.syratec.notifications;

import com.syratec.notifications.model.Notification;

public interface NotificationManager {
	void handleNotification(Notification notification);
}
