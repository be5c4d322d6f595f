/*
 * Mutable carrier that handleNotification reads and fills in as one notice is prepared and posted.
 * The ids pick the outbound-email endpoint, the data lookups and the templates, and
 * sendNotification then overwrites recipients, tenant and profile names, subject and body before
 * posting them as JSON. The mail account type may be switched to BOTH during handling, and
 * together with the error type it names the template, so both must be set before a send.
 */
package com.syratec.notifications.model;

public class Notification {

	private Long domainId;
	private Long tenantId;
	private Long profileId;
	private String tenantName;
	private String profileName;
	/**
	 * Recipient list as one string; each send replaces it with the tenant's notification
	 * addresses.
	 */
	private String toAddresses;
	/**
	 * Subject and body are replaced by template text on every send.
	 */
	private String subject;
	private String body;
	
	//Indicates value INBOUND, OUTBOUND or BOTH
	private MailAccountType mailAccountType;
	
	//which particular error to point to
	private EmailErrorType emailErrorType;
	
	/**
	 * Account user name, written into the email body by the template.
	 */
	private String mailAccountUserName;
	
	/**
	 * Default constructor
	 */
	public Notification() {
	}

	/**
	 * Leaves domainId unset, and the endpoint lookup and templates need it.
	 */
	public Notification(Long tenantId, Long profileId) {
		this.tenantId = tenantId;
		this.profileId = profileId;
	}
	
	/**
	 * Leaves tenantId unset; handleNotification uses tenantId for every data lookup.
	 */
	public Notification(Long domainId, Long profileId, String toAddresses, String subject, String body) {
		this.domainId = domainId;
		this.profileId = profileId;
		this.toAddresses = toAddresses;
		this.subject = subject;
		this.body = body;
	}

	public Long getDomainId() {
		return domainId;
	}

	public void setDomainId(Long domainId) {
		this.domainId = domainId;
	}
	
	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public Long getProfileId() {
		return profileId;
	}

	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}

	public String getToAddresses() {
		return toAddresses;
	}

	public void setToAddresses(String toAddresses) {
		this.toAddresses = toAddresses;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}

	public String getTenantName() {
		return tenantName;
	}

	public void setTenantName(String tenantName) {
		this.tenantName = tenantName;
	}

	public MailAccountType getMailAccountType() {
		return mailAccountType;
	}

	public void setMailAccountType(MailAccountType mailAccountType) {
		this.mailAccountType = mailAccountType;
	}

	public EmailErrorType getEmailErrorType() {
		return emailErrorType;
	}

	public void setEmailErrorType(EmailErrorType emailErrorType) {
		this.emailErrorType = emailErrorType;
	}

	public String getMailAccountUserName() {
		return mailAccountUserName;
	}

	public void setMailAccountUserName(String mailAccountUserName) {
		this.mailAccountUserName = mailAccountUserName;
	}

	/**
	 * Includes the body and recipient addresses in full.
	 */
	@Override
	public String toString() {
		return "Notification [domainId=" + domainId + ", tenantId=" + tenantId + ", profileId=" + profileId
				+ ", tenantName=" + tenantName + ", profileName=" + profileName + ", toAddresses=" + toAddresses
				+ ", subject=" + subject + ", body=" + body + ", mailAccountType=" + mailAccountType
				+ ", emailErrorType=" + emailErrorType + ", mailAccountUserName=" + mailAccountUserName + "]";
	}
	
}
