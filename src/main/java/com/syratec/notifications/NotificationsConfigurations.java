/*
 * Spring configuration that scans every component under com.syratec and loads
 * notifications.properties from the classpath. It also exposes the number of days after which an
 * email account is disabled.
 */
package com.syratec.notifications;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@ComponentScan("com.syratec")
@PropertySource("classpath:notifications.properties")
public class NotificationsConfigurations {

	/**
	 * A missing key or a non-integer value makes context startup fail.
	 */
	@Value("${notifications.numberOfDaysToDisableEmailAccount}")
	private int numberOfDaysToDisableEmailAccount;

	public int getNumberOfDaysToDisableEmailAccount() {
		return numberOfDaysToDisableEmailAccount;
	}
}
