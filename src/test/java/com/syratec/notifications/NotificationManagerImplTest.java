/*
 * Integration tests that drive NotificationManagerImpl and SCCDataService through the real Spring
 * context. start() opens an HTTP receiver on a free port, points discovery at it, builds the
 * context and loads schema.sql. Each test then seeds rows with account() and sent(), calls the
 * code under test, and checks either the captured posts in received or the rows left in the
 * database. All tests share one context, one write connection and one receiver.
 */
package com.syratec.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.notifications.model.EmailErrorType;
import com.syratec.notifications.model.MailAccountType;
import com.syratec.notifications.model.Notification;
import com.syratec.notifications.model.NotificationRequest;
import com.syratec.notifications.model.NotificationTemplateType;
import com.syratec.notifications.model.NotificationType;
import com.syratec.notifications.services.SCCDataService;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Runs the module's Spring context against the local MariaDB, with a receiver on this machine in
 * place of the outbound-email service. Each test uses its own tenant and profile ids.
 */
public class NotificationManagerImplTest {
	/**
	 * The path the manager posts to, filled with the domain id and then the profile id; the tests
	 * pass the same id for both.
	 */
	private static final String PATH = "/outbound-email/v1/email/notifications/domains/%d/profiles/%d";
	private static final long DAY = 86_400_000L;
	/**
	 * The receiver's handler runs on the server's thread, so a concurrent list keeps its adds
	 * visible to the test thread.
	 */
	private static final List<String> received = new CopyOnWriteArrayList<>();
	private static HttpServer receiver;
	private static AnnotationConfigApplicationContext context;
	private static NotificationManagerImpl manager;
	private static F9JdbcDao db;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port, which the next lines read back.
		receiver = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		receiver.createContext("/", exchange -> {
			received.add(exchange.getRequestURI().getPath() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends the 200 status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		receiver.start();
		// Set before the manager is used, so its posts land on this receiver and the expected URL
		// starts with this base.
		System.setProperty("discovery.SES.url", "http://localhost:" + receiver.getAddress().getPort());
		context = new AnnotationConfigApplicationContext(NotificationsConfigurations.class);
		manager = context.getBean(NotificationManagerImpl.class);
		// One write connection, kept open until stop(), seeds and reads rows for every test.
		db = context.getBean(IDBAccessService.class).getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.WRITE_CONN);
		new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(db.getDataSource());
	}

	@AfterClass
	public static void stop() {
		db.close();
		context.close();
		receiver.stop(0);
	}

	@Before
	public void clearReceived() {
		// Keeps received.size() counting only the current test's posts.
		received.clear();
	}

	/** Replaces the rows of tenant and profile id with a tenant named T<id>, a profile P<id> and its account. */
	private static void account(long id, int notificationEnabled, int accountType, int smtpOutbound) {
		// Deleting first lets a test run again on the same id. Domains are cleared too, so a
		// locale row left by an earlier run can't block a later insert.
		for (String table : new String[] {"mailaccounts", "tenant_notifications", "notifications_status"}) {
			db.update("DELETE FROM " + table + " WHERE tenantid = ?", id);
		}
		db.update("DELETE FROM tenants WHERE id = ?", id);
		db.update("DELETE FROM profiles WHERE id = ?", id);
		db.update("DELETE FROM domains WHERE id = ?", id);
		db.update("INSERT INTO tenants VALUES (?, ?, ?)", id, "T" + id, notificationEnabled);
		db.update("INSERT INTO profiles VALUES (?, ?)", id, "P" + id);
		// The change time is 30 days ago in epoch seconds. Notices from sent() up to 10 days old
		// therefore fall after it, while a 40-day-old one falls before it.
		db.update("INSERT INTO mailaccounts VALUES (?, ?, ?, ?, ?, 1)", id, id, (System.currentTimeMillis() - 30 * DAY) / 1000,
				accountType, smtpOutbound);
		db.update("INSERT INTO tenant_notifications VALUES (?, 'a@x.example'), (?, 'b@y.example')", id, id);
	}

	private static void sent(long id, String status, String direction, int daysAgo) {
		db.update("INSERT INTO notifications_status (tenantid, profileid, status, direction, sentTime) VALUES (?, ?, ?, ?, ?)",
				id, id, status, direction, daysAgo(daysAgo));
	}

	/** A minute more than the days, so that whole days count exactly. */
	private static Timestamp daysAgo(int days) {
		// Dividing and then multiplying by 1000 drops the milliseconds. For example, now =
		// 1,000,000,999 ms and days = 0 give 999,940,000, which matches the whole-second
		// comparisons.
		return new Timestamp((System.currentTimeMillis() - days * DAY - 60_000) / 1000 * 1000);
	}

	private static Notification notification(long id, MailAccountType mailAccountType, EmailErrorType emailErrorType) {
		Notification notification = new Notification(id, id);
		notification.setDomainId(id);
		notification.setMailAccountType(mailAccountType);
		notification.setEmailErrorType(emailErrorType);
		notification.setMailAccountUserName("jo@example.com");
		return notification;
	}

	private static int enableEmail(long id) {
		return db.queryForObject("SELECT enableEmail FROM mailaccounts WHERE tenantid = ?", Integer.class, id);
	}

	@Test
	public void handleNotificationSendsTheDueNoticeToTheTenantList() {
		// Notifications are enabled and no notice has been sent yet, so exactly one post is
		// expected.
		account(9101, 1, 1, 0);
		manager.handleNotification(notification(9101, MailAccountType.INBOUND, EmailErrorType.GENERAL));
		assertEquals(1, received.size());
		// The limit of 2 keeps the JSON body whole even though it contains spaces.
		String[] post = received.get(0).split(" ", 2);
		assertEquals(String.format(PATH, 9101, 9101), post[0]);
		NotificationRequest request = new Gson().fromJson(post[1], NotificationRequest.class);
		assertEquals("a@x.example;b@y.example", request.getToAddresses());
		assertEquals("T9101: email configuration error on profile P9101", request.getSubject());
		assertEquals("Inbound email for jo@example.com on profile P9101 keeps failing because of a configuration error."
				+ " Please check the account settings.", request.getBody());
		assertEquals(MailAccountType.INBOUND, request.getMailAccountType());

		// Tenant 9102 has notifications disabled, so the count stays at the single post from 9101.
		account(9102, 0, 1, 0);
		manager.handleNotification(notification(9102, MailAccountType.INBOUND, EmailErrorType.GENERAL));
		assertEquals(1, received.size());
	}

	@Test
	public void getNotificationTypeFollowsTheDaysSinceTheFirstNotice() {
		// The account changed 30 days ago. With 10 days to disable, the expected types are INITIAL
		// with no notice yet, SECOND at 6 or 7 days after the first notice with one sent, THIRD at
		// 8 days with two, FINAL at 10 or 11 days with three, and NONE at 9 days with three.
		long modifiedBefore = daysAgo(30).getTime() / 1000;
		assertEquals(NotificationType.INITIAL, manager.getNotificationType(null, modifiedBefore, 0, 10));
		// With the account changed one day ago, after a first notice six days ago, the expected
		// type is INITIAL with one sent and NONE with four.
		assertEquals(NotificationType.INITIAL, manager.getNotificationType(daysAgo(6), daysAgo(1).getTime() / 1000, 1, 10));
		assertEquals(NotificationType.SECOND, manager.getNotificationType(daysAgo(6), modifiedBefore, 1, 10));
		assertEquals(NotificationType.THIRD, manager.getNotificationType(daysAgo(8), modifiedBefore, 2, 10));
		assertEquals(NotificationType.FINAL, manager.getNotificationType(daysAgo(10), modifiedBefore, 3, 10));
		assertEquals(NotificationType.NONE, manager.getNotificationType(daysAgo(10), daysAgo(1).getTime() / 1000, 4, 10));
		assertEquals(NotificationType.SECOND, manager.getNotificationType(daysAgo(7), modifiedBefore, 1, 10));
		assertEquals(NotificationType.FINAL, manager.getNotificationType(daysAgo(11), modifiedBefore, 3, 10));
		assertEquals(NotificationType.NONE, manager.getNotificationType(daysAgo(9), modifiedBefore, 3, 10));
	}

	@Test
	public void templatesFillSubjectAndBodyFromTheEnglishFallback() {
		account(9103, 1, 8, 0);
		// The domain has a French default locale, while the texts expected below are English.
		db.update("INSERT INTO domains VALUES (?, 'fr-FR')", 9103);
		Notification notification = notification(9103, MailAccountType.BOTH, EmailErrorType.AUTHENTICATION);
		// The template is expected to use these names, not the T9103 and P9103 rows.
		notification.setTenantName("Acme");
		notification.setProfileName("Support");
		NotificationRequest request = manager.getNotificationsTemplate(NotificationTemplateType.AUTHENTICATION_BOTH,
				NotificationType.SECOND, notification);
		assertEquals("Acme: email authentication error on profile Support", request.getSubject());
		assertEquals("Email for jo@example.com on profile Support keeps failing to sign in. Please check the user name"
				+ " and password, or the account will be disabled in 8 days.", request.getBody());

		request = manager.getNotificationsTemplate(NotificationTemplateType.TOKEN_REVOKED_BOTH, NotificationType.INITIAL,
				notification);
		assertEquals("Acme: email access revoked on profile Support", request.getSubject());
		// The revoked-token initial template is expected to fill in the subject but leave the body
		// empty.
		assertEquals("", request.getBody());
	}

	@Test
	public void outboundEmailServiceUrlNeedsAnHttpAddress() {
		assertEquals("http://localhost:" + receiver.getAddress().getPort() + String.format(PATH, 7, 8),
				NotificationManagerImpl.getOutboundEmailServiceUrl(7L, 8L));
		String discovered = System.setProperty("discovery.SES.url", "localhost:8089");
		try {
			assertThrows(IllegalArgumentException.class, () -> NotificationManagerImpl.getOutboundEmailServiceUrl(7L, 8L));
		} finally {
			System.setProperty("discovery.SES.url", discovered);
		}
	}

	@Test
	public void finalNoticeDisablesOnlyASharedAccount() {
		account(9105, 1, 8, 0);
		account(9106, 1, 1, 0);
		// Three successful notices sent 10, 4 and 2 days ago put both accounts at the final step.
		for (int daysAgo : new int[] {10, 4, 2}) {
			sent(9105, "SUCCESS", "BOTH", daysAgo);
			sent(9106, "SUCCESS", "INBOUND", daysAgo);
		}
		manager.handleNotification(notification(9105, MailAccountType.INBOUND, EmailErrorType.AUTHENTICATION));
		manager.handleNotification(notification(9106, MailAccountType.INBOUND, EmailErrorType.AUTHENTICATION));
		// Each account gets one post, but only 9105, seeded with account type 8, has enableEmail
		// set to 0.
		assertEquals(2, received.size());
		assertTrue(received.get(0).contains("kept failing to sign in, so the account has been disabled"));
		assertEquals(0, enableEmail(9105));
		assertEquals(1, enableEmail(9106));
	}

	@Test
	public void dataServiceCountsOnlySuccessfulNoticesAfterTheLastChange() {
		SCCDataService data = context.getBean(SCCDataService.class);
		account(9107, 1, 8, 0);
		sent(9107, "SUCCESS", "BOTH", 40);
		sent(9107, "SUCCESS", "BOTH", 5);
		sent(9107, "FAILED", "BOTH", 6);
		sent(9107, "SUCCESS", "INBOUND", 7);
		sent(9107, "SUCCESS", "BOTH", 3);
		Long modified = data.getLastMailaccountsModificationTime(9107L, 9107L);
		// Of the five rows, only the successful BOTH notices from 5 and 3 days ago count, so the
		// count is 2 and the first time is 5 days ago. The failed row, the INBOUND row and the
		// 40-day-old row are left out.
		assertEquals(2, data.getNotificationsSentCount(9107L, 9107L, MailAccountType.BOTH, modified));
		assertEquals(daysAgo(5).getTime() / 1000, data.getFirstNotificationsSentTime(9107L, 9107L, MailAccountType.BOTH, modified).getTime() / 1000);
		assertEquals("a@x.example;b@y.example", data.getNotificationsList(9107L));

		// Only account type 8 with smtpOutbound 0 is expected to report the same settings; type 8
		// with 1 and type 1 with 0 are not.
		assertTrue(data.isInboundAndOutboundSettingsAreSame(9107L, 9107L));
		account(9108, 1, 8, 1);
		assertFalse(data.isInboundAndOutboundSettingsAreSame(9108L, 9108L));
		account(9109, 1, 1, 0);
		assertFalse(data.isInboundAndOutboundSettingsAreSame(9109L, 9109L));
	}
}
