package com.syratec.notifications;

import com.syratec.foundation.SccAppContextUtil;
import com.syratec.foundation.discovery.SccServiceDiscoveryManager;
import com.syratec.foundation.httpclient.HttpConfig;
import com.syratec.foundation.httpclient.HttpService;
import com.syratec.notifications.model.MailAccountType;
import com.syratec.notifications.model.Notification;
import com.syratec.notifications.model.NotificationRequest;
import com.syratec.notifications.model.NotificationTemplateType;
import com.syratec.notifications.model.NotificationType;
import com.syratec.notifications.services.SCCDataService;
import com.syratec.notifications.services.TemplateManager;

import java.sql.Timestamp;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

@Service("sccNotificationManager")
public class NotificationManagerImpl implements NotificationManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(NotificationManagerImpl.class);

	/**
	 * Builds the outbound-email endpoint for a domain from the cluster address registered under
	 * "SES". fromHttpUrl accepts only an http or https base, so a discovered address without a
	 * scheme throws IllegalArgumentException.
	 */
	public static String getOutboundEmailServiceUrl(Long domainId, Long profileId) {
	    SccServiceDiscoveryManager sccSvcDiscoveryMgr = SccAppContextUtil.getService(SccServiceDiscoveryManager.class);
	    String  clusterLB = sccSvcDiscoveryMgr.getClusterEndpointUrlByDomainId(domainId,
	                    "SES") +
	                    "/outbound-email/v1/email/notifications/domains/{domainId}/profiles/{profileId}";
			
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("domainId", domainId);
		params.put("profileId", profileId);
		// The {domainId} and {profileId} placeholders are filled by name from the map, and then
		// the whole URI is encoded.
		return UriComponentsBuilder.fromHttpUrl(clusterLB).buildAndExpand(params).encode().toUriString();
	}
	
	/**
	 * Call outbound-email-service
	 */
	public boolean sendNotifications(Notification notification) {
		// Posts the subject and body as JSON. A null or non-2xx response is logged and returns
		// false; nothing is retried or thrown.
		String serviceUrl = getOutboundEmailServiceUrl(notification.getDomainId(),notification.getProfileId());
		HttpService httpSvc = SccAppContextUtil.getHttpService();
		NotificationRequest notificationRequest = new NotificationRequest(notification.getToAddresses(), notification.getSubject(),
			notification.getBody(), notification.getMailAccountType());
		
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<NotificationRequest> requestEntity = new HttpEntity<NotificationRequest>(notificationRequest, headers);
        LOGGER.debug("Invoking outboundemail-service notifications POST REST for url[{}]", serviceUrl);
        ResponseEntity<String> respEntity = httpSvc.invokePost(new HttpConfig(serviceUrl,null,null), String.class, 
                        requestEntity, (Object[]) null);
        if (respEntity != null && respEntity.getStatusCode().is2xxSuccessful()) {
			LOGGER.debug("Success outboundemail-service notifications response result status [{}] body [{}]",
					respEntity.getStatusCode(), respEntity.getBody());
			return true;
        } else {
            LOGGER.error("Failure outboundemail-service notifications response result status [{}]", respEntity);
            return false;
        }
	}

	/**
	 * Get the type of notification should need to send : initial, second, third,
	 * or final return NotificationType
	 */
	public NotificationType getNotificationType(Timestamp firstNotificationSentTime,
			Long lastmailaccountsModificationTime, int numberOfNotificationsSent,
			int numberOfDaysToDisableEmailAccount) {

		// If all notification sent, do not send anymore
		if (numberOfNotificationsSent == 4) {
			LOGGER.debug("All the notifications has been sent count={}", numberOfNotificationsSent);
			return NotificationType.NONE;
		}

		// A value of 0 marks that no notice has been sent yet. firstNotificationTime is in epoch
		// seconds, so lastmailaccountsModificationTime is compared as epoch seconds too.
		long firstNotificationTime = 0;
		long differenceBetweenFirstEmailSentToCurrentDate = 0;
		
		if (firstNotificationSentTime != null) {
			firstNotificationTime = firstNotificationSentTime.getTime() / 1000;
			// Counts whole days since the first notice in the server's default zone. toDays
			// truncates, so 47 hours counts as 1 day.
			differenceBetweenFirstEmailSentToCurrentDate = Duration.between(
					Instant.ofEpochMilli(firstNotificationSentTime.getTime()).atZone(ZoneId.systemDefault())
							.toLocalDateTime(),
					LocalDateTime.now()).toDays();
		}
		/**
		 * If last modification is greater than first notification sent, means email
		 * account settings are modified, so set the type to initial
		 */
		
		if (firstNotificationTime == 0 || lastmailaccountsModificationTime > firstNotificationTime) {
			// This branch is checked before the count branches, so a settings change after the
			// first notice restarts the sequence. The exception is a count of four, which has
			// already returned NONE above.
			LOGGER.debug("Initial notice : Either notification not sent or email account settings updated");
			return NotificationType.INITIAL;

		} else if (numberOfNotificationsSent == 3
				&& differenceBetweenFirstEmailSentToCurrentDate >= numberOfDaysToDisableEmailAccount) {
			// Each later notice is due once the day count reaches its target. With
			// numberOfDaysToDisableEmailAccount = 10, the second is due from day 6, the third from
			// day 8 and the final from day 10; earlier days yield NONE.
			LOGGER.debug(
					"Final notice : numberOfDaysToDisableEmailAccount {} differenceBetweenFirstEmailSentToCurrentDate {}",
					numberOfDaysToDisableEmailAccount, differenceBetweenFirstEmailSentToCurrentDate);

			return NotificationType.FINAL;

		} else if (numberOfNotificationsSent == 2
				&& differenceBetweenFirstEmailSentToCurrentDate >= (numberOfDaysToDisableEmailAccount - 2)) {
			LOGGER.debug("Third notice : differenceBetweenFirstEmailSentToCurrentDate {}",
					differenceBetweenFirstEmailSentToCurrentDate);
			return NotificationType.THIRD;

		} else if (numberOfNotificationsSent == 1
				&& differenceBetweenFirstEmailSentToCurrentDate >= (numberOfDaysToDisableEmailAccount - 4)) {
			LOGGER.debug("Second notice : differenceBetweenFirstEmailSentToCurrentDate {}",
					differenceBetweenFirstEmailSentToCurrentDate);
			return NotificationType.SECOND;
		}

		return NotificationType.NONE;
	}
	
	/**
	 * Disables the account settings only when one configuration serves both directions. An INBOUND
	 * or OUTBOUND account is left enabled.
	 */
	public void updateMailAccountsSettings(Long tenantId, Long profileId, MailAccountType mailAccountType) {
		if (MailAccountType.BOTH == mailAccountType) {
			LOGGER.debug("Disabling the email account after final notice sent...");
			SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);
			sccDataService.disableMailAccountSettingsForProfile(tenantId, profileId);
		} else {
			LOGGER.debug("Can not disable the email account either inboud or outbond is in use");
		}
	}
	
	public boolean isSameEmailConfigurationForInboundAndOutbound(Long tenantId, Long profileId) {
		SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);
		return sccDataService.isInboundAndOutboundSettingsAreSame(tenantId, profileId);
	}

	public NotificationRequest getNotificationsTemplate(NotificationTemplateType templateType,
			NotificationType notificationType,Notification notification) {

		// Never returns null. When no translations exist for the domain and tenant, the subject
		// and body stay unset and the email goes out without them.
		NotificationRequest notificationRequest = new NotificationRequest();
		Map<String, String> templateResource = TemplateManager.getTemplateTranslationsFromLocalResources(notification.getDomainId(),notification.getTenantId());
		if(templateResource!=null){
			notificationRequest.setSubject(TemplateManager.getEmailSubject(templateResource,templateType,notification.getTenantName(),
				notification.getProfileName()));
			notificationRequest.setBody(TemplateManager.getEmailBody(templateResource,templateType,notification.getProfileName(),
				notification.getMailAccountUserName(), notificationType));
		}
		return notificationRequest;
	}

	public String getNotificationsEmails(Long tenantId) {
		SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);
		return sccDataService.getNotificationsList(tenantId);
	}
	
	public boolean isNotificationsEnabled(Long tenantId) {
		SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);
		return sccDataService.isNotificationsEnabled(tenantId);
	}

	@Override
	public void handleNotification(Notification notification) {
		/**
		 * 1. Check notification is enabled 
		 * 2. Check DB for profile last notification sent for same profile and account type ,
		 * Once we get the last notification sent information we need to check any change in profile/email
		 * We need to know which notification need to sent : initial, second, third or final
		 */

		boolean isNotificationEnabled = isNotificationsEnabled(notification.getTenantId());
		// A shared configuration overrides the caller's account type with BOTH. This must happen
		// before the lookups below, because the first-sent time and the count are queried per
		// account type.
		boolean isSameConfiguration = isSameEmailConfigurationForInboundAndOutbound(notification.getTenantId(),notification.getProfileId());
		
		/**
		 * Same configurations for inbound and outbounds are saved
		 */
		if(isSameConfiguration) {
			LOGGER.debug("Email configuration for inbound and outbound are same");
			notification.setMailAccountType(MailAccountType.BOTH);
		}
		
		SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);

		/**
		 * Last mail account settings update time for given profile
		 */
		Long mailAccountModificationTime = sccDataService.getLastMailaccountsModificationTime(notification.getTenantId(),
				notification.getProfileId());

		/**
		 * First notification sent time for given profile
		 */
		Timestamp firstNotificationSentTime = sccDataService.getFirstNotificationsSentTime(notification.getTenantId(),
				notification.getProfileId(), notification.getMailAccountType(), mailAccountModificationTime);						

		/**
		 * Number of notifications sent for given profile
		 */
		int total = sccDataService.getNotificationsSentCount(notification.getTenantId(), notification.getProfileId(),
				notification.getMailAccountType(), mailAccountModificationTime);
		LOGGER.debug("Total email sent count : {}", total);

		/**
		 * Get number of days after which disable the email account
		 */
		NotificationsConfigurations notificationsConfiguration = SccAppContextUtil.getService(NotificationsConfigurations.class);
		// The type is worked out even when notifications are disabled; the flag below only decides
		// whether anything is sent.
		NotificationType notificationType = getNotificationType(firstNotificationSentTime, mailAccountModificationTime, total, notificationsConfiguration.getNumberOfDaysToDisableEmailAccount());

		if(isNotificationEnabled) {
			switch (notificationType) {
			case INITIAL:
			case SECOND:
			case THIRD:
				LOGGER.debug("Sending notifications...");
				sendNotification(notification, notificationType);
				break;
				
			case FINAL:
				LOGGER.debug("Final notification...");
				// The final notice is sent before the account is disabled, so the notice still
				// goes out through the account; the account is disabled only once it was delivered.
				if (sendNotification(notification, notificationType)) {
					updateMailAccountsSettings(notification.getTenantId(), notification.getProfileId(),notification.getMailAccountType());
				}
				break;
				
			case NONE:
				LOGGER.debug("Do nothing");
				break;
				
			default:
				LOGGER.debug("Default");
				break;
			}
			
		} else {
            LOGGER.debug("Notifications not enabled...");
		}
	}
	
	/**
	 * Send email notification via outbound-email-service
	 * @param notification
	 * @param notificationType
	 */
	public boolean sendNotification(Notification notification, NotificationType notificationType) {
		// Recipients are always replaced by the tenant's notification list, whatever the caller
		// set.
		notification.setToAddresses(getNotificationsEmails(notification.getTenantId()));
		
		// Template name: <error type>_<mail account type>
		String notificationTemplateType =  notification.getEmailErrorType().toString() +"_"+notification.getMailAccountType();
		
		//If Final notice only for both inbound and outbound emails
		if(notificationType==NotificationType.FINAL && notification.getMailAccountType()==MailAccountType.BOTH ) {
			// For example, a FINAL notice on a BOTH account uses the name "<error
			// type>_BOTH_FINAL". FINAL on INBOUND or OUTBOUND keeps the plain name.
			notificationTemplateType = notificationTemplateType+"_FINAL";
		}
		
		// The names must be loaded first, because the subject and body templates are filled with
		// the tenant and profile names.
		setTenantAndProfileName(notification);
		
		// valueOf throws IllegalArgumentException when no constant matches the built name. Every
		// error type and account type pair, plus its _FINAL form for BOTH, therefore needs a
		// constant.
		NotificationRequest notificationRequest = getNotificationsTemplate(NotificationTemplateType.valueOf(notificationTemplateType),notificationType,notification);
		
		if (notificationRequest != null) {
        	notification.setSubject(notificationRequest.getSubject());
        	notification.setBody (notificationRequest.getBody());						
        }
        
		return sendNotifications(notification);
	}
	
	/**
	 * Sets the profile and tenant names on the given notification in place.
	 */
	private void setTenantAndProfileName(Notification notification) {
		SCCDataService sccDataService = SccAppContextUtil.getService(SCCDataService.class);
		notification.setProfileName(sccDataService.getProfileName(notification.getProfileId(), notification.getTenantId()));
		notification.setTenantName(sccDataService.getTenantName(notification.getTenantId()));
		
	}
}
