/*
 * Builds localized notification email subjects and bodies from JSON translation maps on the
 * classpath. A caller first loads the map with getTemplateTranslationsFromLocalResources, which
 * resolves the domain's default locale through VCCDataService and falls back to en-US when that
 * locale's file is absent, then passes the map to getEmailSubject and getEmailBody. Subjects are
 * picked by the template type's name prefix, bodies through a type-to-key table built once in a
 * static block, and each translation string is filled in with String.format. All state is private
 * and static, and nothing writes it after class initialization.
 */
package com.syratec.notifications.services;

import com.syratec.foundation.SccAppContextUtil;
import com.syratec.notifications.NotificationsConfigurations;
import com.syratec.notifications.model.NotificationTemplateType;
import com.syratec.notifications.model.NotificationType;
import com.syratec.notifications.template.TemplateKey;
import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateManager {

  private static String TEMPLATE_STORAGE_LOC = "i18n/messages/";
  private static final Logger LOGGER = LoggerFactory.getLogger(TemplateManager.class);

  /**
   * Maps each template type that has a body to its translation key; a type missing from it makes
   * getEmailBody log an error and return an empty string.
   */
  private static EnumMap<NotificationTemplateType, TemplateKey> notificationTypeTemplateKeyMap;

  static {
    notificationTypeTemplateKeyMap = new EnumMap<>(NotificationTemplateType.class);
    notificationTypeTemplateKeyMap.put(NotificationTemplateType.GENERAL_INBOUND, TemplateKey.EMAIL_CONFIGURATION_ERROR_INBOUND_BODY);
    notificationTypeTemplateKeyMap.put(NotificationTemplateType.GENERAL_OUTBOUND, TemplateKey.EMAIL_CONFIGURATION_ERROR_OUTBOUND_BODY);
    notificationTypeTemplateKeyMap.put(NotificationTemplateType.GENERAL_BOTH, TemplateKey.EMAIL_CONFIGURATION_ERROR_BOTH_BODY);
    notificationTypeTemplateKeyMap.put(NotificationTemplateType.GENERAL_BOTH_FINAL, TemplateKey.EMAIL_CONFIGURATION_ERROR_BOTH_FINAL_BODY);
    notificationTypeTemplateKeyMap.put(NotificationTemplateType.AUTHENTICATION_INBOUND, TemplateKey.EMAIL_AUTHENTICATION_ERROR_INBOUND_BODY);
    notificationTypeTemplateKeyMap.put(NotificationTemplateType.AUTHENTICATION_OUTBOUND, TemplateKey.EMAIL_AUTHENTICATION_ERROR_OUTBOUND_BODY);
    notificationTypeTemplateKeyMap.put(NotificationTemplateType.AUTHENTICATION_BOTH, TemplateKey.EMAIL_AUTHENTICATION_ERROR_BOTH_BODY);
    notificationTypeTemplateKeyMap.put(NotificationTemplateType.AUTHENTICATION_BOTH_FINAL, TemplateKey.EMAIL_AUTHENTICATION_ERROR_BOTH_FINAL_BODY);
    notificationTypeTemplateKeyMap.put(NotificationTemplateType.TOKEN_REVOKED_INBOUND, TemplateKey.EMAIL_TOKEN_REVOKED_INBOUND);
    notificationTypeTemplateKeyMap.put(NotificationTemplateType.TOKEN_REVOKED_INBOUND_FINAL, TemplateKey.EMAIL_TOKEN_REVOKED_INBOUND_FINAL);
    notificationTypeTemplateKeyMap.put(NotificationTemplateType.TOKEN_REVOKED_OUTBOUND, TemplateKey.EMAIL_TOKEN_REVOKED_OUTBOUND);
    notificationTypeTemplateKeyMap.put(NotificationTemplateType.TOKEN_REVOKED_OUTBOUND_FINAL, TemplateKey.EMAIL_TOKEN_REVOKED_OUTBOUND_FINAL);
  }

  public static String getDomainDefaultLocale(Long domainId, Long tenantId) {
    // Looks up the VCCDataService bean through SccAppContextUtil on every call, because the
    // methods here are static and have no injected fields.
    return SccAppContextUtil.getService(VCCDataService.class).getDomainDefaultLocale(domainId, tenantId);
  }

  /**
   * For example, "en-US" gives "i18n/messages/messages_en-US.json", a class loader resource name.
   */
  public static String getTemplateResourcepath(String locale) {
    StringBuilder builder = new StringBuilder();
    builder.append(TEMPLATE_STORAGE_LOC).append("messages_").append(locale).append(".json");
    return builder.toString();
  }

  public static Map<String, String> getTemplateTranslationsFromLocalResources(Long domainId, Long tenantId) {
    String resourcePath = getTemplateResourcepath(getDomainDefaultLocale(domainId, tenantId));
    LOGGER.debug("resourcePath {}", resourcePath);
    // The context class loader returns null rather than throwing when the resource is missing, and
    // that null is what triggers the en-US fallback below.
    try (InputStream resourceStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath)) {
      if (resourceStream == null) {
        LOGGER.warn("Failed to get translations: resource not found try sending notification using en-US locale");
        resourcePath = getTemplateResourcepath("en-US");
        try (InputStream resourceStreamEN = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath)) {
          // The JSON is decoded as UTF-8, so non-ASCII translations read the same whatever the
          // platform's default charset is.
          BufferedReader br = new BufferedReader(new InputStreamReader(resourceStreamEN, "UTF-8"));
          Type mapType = new TypeToken<Map<String, String>>() {
          }.getType();
          // Gson parses the whole file into a flat string-to-string map, so a nested object or
          // array value fails with JsonSyntaxException, which is caught below.
          return new Gson().fromJson(br, mapType);
        }
      } else {
        BufferedReader br = new BufferedReader(new InputStreamReader(resourceStream, "UTF-8"));
        Type mapType = new TypeToken<Map<String, String>>() {
        }.getType();
        return new Gson().fromJson(br, mapType);
      }
    } catch (JsonSyntaxException | JsonIOException | IOException ex) {
      LOGGER.error("Failed to get translations from local resource", ex);
    }
    // Reached only after a read or parse failure, so callers get null rather than an empty map.
    return null;
  }

  /**
   * Chooses the subject key from the template type's name prefix, checked in the order GENERAL,
   * AUTHENTICATION, TOKEN; e.g. TOKEN_REVOKED_OUTBOUND_FINAL matches TOKEN. The translation is a
   * format string whose first and second arguments are the tenant name and the profile name. A
   * type with any other prefix logs an error and returns an empty string.
   */
  public static String getEmailSubject(Map<String, String> template, NotificationTemplateType templateType, String tenantName, String profileName) {
    String subject = "";
    if (templateType.toString().startsWith("GENERAL")) {
      LOGGER.debug("General error subject");
      subject = template.get(TemplateKey.EMAIL_CONFIGURATION_ERROR_SUBJECT.toString());
    } else if (templateType.toString().startsWith("AUTHENTICATION")) {
      LOGGER.debug("General authentication subject");
      subject = template.get(TemplateKey.EMAIL_AUTHENTICATION_ERROR_SUBJECT.toString());
    } else if (templateType.toString().startsWith("TOKEN")) {
      LOGGER.debug("Token revoked subject");
      subject = template.get(TemplateKey.EMAIL_TOKEN_REVOKED_SUBJECT.toString());
    } else {
      LOGGER.error("Unknown template type: {}", templateType);
      return "";
    }
    return String.format(subject, tenantName, profileName);
  }

  /**
   * Formats the body for the template type with the mail account user name, then the profile name.
   * For GENERAL_BOTH and AUTHENTICATION_BOTH, unless the notification is FINAL, a third argument
   * gives the days left. For example, GENERAL_BOTH with SECOND passes the user name, the profile
   * name and the configured days minus 2.
   */
  public static String getEmailBody(Map<String, String> template, NotificationTemplateType templateType, String profileName, String mailAccountUserName, NotificationType notificationType) {
    String body = "";
    TemplateKey templateKey = notificationTypeTemplateKeyMap.get(templateType);
    if (templateKey != null) {
      LOGGER.debug(templateKey.toString());
      body = template.get(templateKey.toString());
      if (isBothFromNotificationtype(templateType) && notificationType != NotificationType.FINAL) {
        return String.format(body, mailAccountUserName, profileName, getNumberOfDaysToDisableEmail(notificationType));
      }
      return String.format(body, mailAccountUserName, profileName);
    } else {
      LOGGER.error("Unknown template key: {}", templateType);
      return "";
    }
  }

  /**
   * Only the two non-final BOTH types take the days-left argument; the _FINAL variants and the
   * TOKEN types get two arguments.
   */
  private static boolean isBothFromNotificationtype(NotificationTemplateType templateType) {
    return templateType == NotificationTemplateType.GENERAL_BOTH || templateType == NotificationTemplateType.AUTHENTICATION_BOTH;
  }

  /**
   * Counts down from the configured number of days: INITIAL returns it unchanged, SECOND subtracts
   * 2 and THIRD subtracts 4, so a setting of 7 yields 7, 5 and 3. Any other notification type
   * keeps the default of 1.
   */
  private static int getNumberOfDaysToDisableEmail(NotificationType notificationType) {
    NotificationsConfigurations notificationsConfiguration = SccAppContextUtil.getService(NotificationsConfigurations.class);
    int numberOfDaysToDisableEmailAccount = notificationsConfiguration.getNumberOfDaysToDisableEmailAccount();
    int numberOfDaysLeft = 1;
    switch (notificationType) {
      case INITIAL:
        numberOfDaysLeft = numberOfDaysToDisableEmailAccount;
        break;
      case SECOND:
        numberOfDaysLeft = numberOfDaysToDisableEmailAccount - 2;
        break;
      case THIRD:
        numberOfDaysLeft = numberOfDaysToDisableEmailAccount - 4;
        break;
      default:
        LOGGER.debug("Default");
    }
    return numberOfDaysLeft;
  }

}
