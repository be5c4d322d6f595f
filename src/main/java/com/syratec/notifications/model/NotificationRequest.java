/*
 * Plain data holder for the request: one recipient string, a subject, a body and an account type.
 * It is filled through the full constructor or the setters and read back through the getters.
 */
package com.syratec.notifications.model;

/**
 * JSON body posted to the outbound-email service.
 */
public class NotificationRequest {

	private String toAddresses;
	private String subject;
	private String body;
	private MailAccountType mailAccountType;

	/**
	 * Lets Gson, which the test uses on posted bodies, create an empty instance and then fill its
	 * fields.
	 */
	public NotificationRequest() {
	}

	public NotificationRequest(String toAddresses, String subject, String body, MailAccountType mailAccountType) {
		this.toAddresses = toAddresses;
		this.subject = subject;
		this.body = body;
		this.mailAccountType = mailAccountType;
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

	public MailAccountType getMailAccountType() {
		return mailAccountType;
	}

	public void setMailAccountType(MailAccountType mailAccountType) {
		this.mailAccountType = mailAccountType;
	}
}
