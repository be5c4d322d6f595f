/*
 * Builds one notification from six command-line values, starts the Spring context from
 * NotificationsConfigurations and passes the notification to the bean named
 * "sccNotificationManager". The context exists only for that one call.
 */
package com.syratec.notifications;

import com.syratec.notifications.model.EmailErrorType;
import com.syratec.notifications.model.MailAccountType;
import com.syratec.notifications.model.Notification;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Starts the module and handles one notification given on the command line.
 */
public class NotificationsApplication {

	public static void main(String[] args) {
		// Any other count prints the usage line and returns before any context is built.
		if (args.length != 6) {
			System.out.println("usage: domainId tenantId profileId mailAccountType emailErrorType mailAccountUserName");
			return;
		}
		// Arguments 1 and 2 are tenantId and profileId in the usage order; a non-numeric value
		// throws NumberFormatException here, before startup.
		Notification notification = new Notification(Long.valueOf(args[1]), Long.valueOf(args[2]));
		notification.setDomainId(Long.valueOf(args[0]));
		// valueOf throws IllegalArgumentException unless the text matches a constant name exactly,
		// such as GENERAL.
		notification.setMailAccountType(MailAccountType.valueOf(args[3]));
		notification.setEmailErrorType(EmailErrorType.valueOf(args[4]));
		notification.setMailAccountUserName(args[5]);
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(NotificationsConfigurations.class)) {
			// The try-with-resources closes the context once this call returns.
			context.getBean("sccNotificationManager", NotificationManager.class).handleNotification(notification);
		}
	}
}
