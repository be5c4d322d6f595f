/*
 * Reads and updates per-tenant notification and mail-account data through DAOs obtained from the
 * injected IDBAccessService, opening one DAO per call and closing it with try-with-resources.
 * Queries on the tenants table go through the main DAO. Notification status, mail account, tenant
 * notification and profile lookups go through the customer DAO chosen by tenant id. Every data
 * method catches any exception, logs it and returns a fallback value (0, null, -1, false or an
 * empty string) instead of throwing, so callers must test for those values. Each method times
 * itself with a ProfileTimer and logs the elapsed time at debug level.
 */
package com.syratec.notifications.services;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.notifications.ProfileTimer;
import com.syratec.notifications.model.MailAccountType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service("notificationDataService")
public class SCCDataService {
  private static final Logger LOGGER = LoggerFactory.getLogger(SCCDataService.class);

  @Autowired
  IDBAccessService dbAccessSvc;

  @PostConstruct
  public void init() {
    LOGGER.debug("Initializing SCCDataService...");
    // Opens and at once closes a read connection on the main database under UNKNOWN_TENANT, so a
    // bad database setup shows up in the log at startup; the empty block does nothing but open and
    // close it, and a failure is logged rather than rethrown, so the bean still starts.
    try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(F9JdbcDao.UNKNOWN_TENANT, DBConnType.READ_CONN)) {}
    catch (Exception ex) {
      LOGGER.error("Error initializing SCCDataService", ex);
    }
  }

  /**
   * Returns a count: the SUCCESS rows for the tenant, profile and direction
   * sent after the given time. That time goes to FROM_UNIXTIME, so it is in epoch seconds. Any
   * exception, including a null mailAccountType, yields 0.
   */
  public int getNotificationsSentCount(Long tenantId, Long profileId, MailAccountType mailAccountType, Long emailAccountUpdateTime) {
    ProfileTimer profileTimer = new ProfileTimer();
    try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
      // The direction column is matched against the toString() form of mailAccountType, so stored
      // values must match that form; the mapper reads the single aggregated row, e.g. three
      // matching rows give 3.
      int data = dao.queryForObject("SELECT count(id) as total FROM notifications_status where tenantid = ? and profileid = ? and status = ? and direction = ? and sentTime > FROM_UNIXTIME(?)", new Object[]{tenantId, profileId, "SUCCESS", mailAccountType.toString(), emailAccountUpdateTime}, new RowMapper<Integer>() {
        @Override
        public Integer mapRow(ResultSet rs, int rowNum) throws SQLException {
          return rs.getInt("total");
        }
      });
      LOGGER.debug("ET:{}  Load last notification time ", profileTimer.getElapsedTime());
      return data;
    } catch (Exception ex) {
      LOGGER.error(ex.getMessage(), tenantId, profileId, ex);
    }
    // Reached only after an exception, so a result of 0 cannot tell a failure apart from no
    // matching rows.
    return 0;
  }

  /**
   * Finds the earliest SUCCESS sentTime for the tenant, profile and direction after the
   * epoch-seconds time by sorting ascending and keeping one row; returns null after any exception,
   * including a null mailAccountType.
   */
  public Timestamp getFirstNotificationsSentTime(Long tenantId, Long profileId, MailAccountType mailAccountType, Long emailAccountUpdateTime) {
    ProfileTimer profileTimer = new ProfileTimer();
    try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
      Timestamp data = dao.queryForObject("SELECT sentTime FROM notifications_status where tenantid = ? and profileid = ? and status = ? and direction = ? and sentTime > FROM_UNIXTIME(?) ORDER BY sentTime ASC LIMIT 1", new Object[]{tenantId, profileId, "SUCCESS", mailAccountType.toString(), emailAccountUpdateTime},
              new RowMapper<Timestamp>() {
        @Override
        public Timestamp mapRow(ResultSet rs, int rowNum) throws SQLException {
          return rs.getTimestamp("sentTime");
        }
      });
      LOGGER.debug("ET:{}  Load first notification time ", profileTimer.getElapsedTime());
      return data;
    } catch (Exception ex) {
      LOGGER.error(ex.getMessage(), tenantId, profileId, ex);
    }
    return null;
  }

  /**
   * Reads modificationTime from one mailaccounts row of the profile, and LIMIT 1 without ORDER BY
   * leaves it to the database which row that is when several match. Returns -1 when the DAO gives
   * null or any exception occurs; a SQL NULL column comes back from getLong as 0, not -1.
   */
  public Long getLastMailaccountsModificationTime(Long tenantId, Long profileId) {
    ProfileTimer profileTimer = new ProfileTimer();
    try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
      Long data = dao.queryForObject("SELECT modificationTime FROM mailaccounts where tenantid = ? and profileid = ? LIMIT 1", new Object[]{tenantId, profileId},
              new RowMapper<Long>() {
        @Override
        public Long mapRow(ResultSet rs, int rowNum) throws SQLException {
          return rs.getLong("modificationTime");
        }
      });
      LOGGER.debug("ET:{}  Load last modificationTime time ", profileTimer.getElapsedTime());
      return data != null ? data : -1;

    } catch (Exception ex) {
      LOGGER.error(ex.getMessage(), tenantId, profileId, ex);
    }
    return (long) -1;
  }

  /**
   * Clears enableEmail for every mailaccounts row of the tenant and profile over a write
   * connection. Returns true once the update runs without an exception, even if no row matched,
   * since the update count is not read, and false after any exception.
   */
  public boolean disableMailAccountSettingsForProfile(Long tenantId, Long profileId) {
    ProfileTimer profileTimer = new ProfileTimer();
    try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.WRITE_CONN)) {
      dao.update("UPDATE mailaccounts SET enableEmail=0 WHERE tenantid = ? and profileid = ?", new Object[]{tenantId, profileId});
      LOGGER.debug("ET:{}  Updated mailaccounts", profileTimer.getElapsedTime());
      return true;
    } catch (Exception ex) {
      LOGGER.error("Failed to update the mailaccountsettings for tenantId {} prfileId {}", tenantId, profileId, ex);
    }
    return false;
  }

  /**
   * True only when the returned mailaccounts row has accountType 8 and smtpOutbound 0; getInt
   * reads a SQL NULL as 0. If the DAO hands back null, unboxing into the primitive boolean throws
   * NullPointerException, and the catch turns that into false as it does any other failure.
   */
  public boolean isInboundAndOutboundSettingsAreSame(Long tenantId, Long profileId) {
    ProfileTimer profileTimer = new ProfileTimer();
    try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
      boolean data = dao.queryForObject("SELECT accountType, smtpOutbound FROM mailaccounts where tenantid = ? and profileid = ? LIMIT 1", new Object[]{tenantId, profileId},
              new RowMapper<Boolean>() {
                @Override
                public Boolean mapRow(ResultSet rs, int rowNum) throws SQLException {
                  int accountType = rs.getInt("accountType");
                  int smtpOutbound = rs.getInt("smtpOutbound");
                  return accountType == 8 && smtpOutbound == 0;
                }
              });
      LOGGER.debug("ET:{}  Load mailaccount details", profileTimer.getElapsedTime());
      return data;
    } catch (Exception ex) {
      LOGGER.error(ex.getMessage(), tenantId, profileId, ex);
    }
    return false;
  }

  public String getNotificationsList(Long tenantId) {
    ProfileTimer profileTimer = new ProfileTimer();
    try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
      List<String> data = dao.query("SELECT email FROM tenant_notifications where tenantid = ? ", new Object[]{tenantId},
              new RowMapper<String>() {
                @Override
                public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                  return rs.getString("email");
                }
              });

      LOGGER.debug("ET:{}  Load tenant notifications emails", profileTimer.getElapsedTime());
      // Joins all email values with semicolons, so two rows give "first;second" and no rows give
      // an empty string; null comes back only when the DAO returns null or after an exception.
      return data != null ? String.join(";", data) : null;
    } catch (Exception ex) {
      LOGGER.error(ex.getMessage(), ex);
    }
    return null;
  }

  /**
   * Queries the main database's tenants table. Only a notificationEnabled value of exactly 1
   * counts as enabled, so 0, 2 or a NULL (read as 0) give false, as does any exception.
   */
  public boolean isNotificationsEnabled(Long tenantId) {
    ProfileTimer profileTimer = new ProfileTimer();
    try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(tenantId, DBConnType.READ_CONN)) {
      boolean data = dao.queryForObject("SELECT notificationEnabled FROM tenants where id = ? ", new Object[]{tenantId},
              new RowMapper<Boolean>() {
                @Override
                public Boolean mapRow(ResultSet rs, int rowNum) throws SQLException {
                  return rs.getInt("notificationEnabled") == 1;
                }
              });
      LOGGER.debug("ET:{}  Load tenant details", profileTimer.getElapsedTime());
      return data;
    } catch (Exception ex) {
      LOGGER.error(ex.getMessage(), tenantId, ex);
    }
    return false;
  }

  /**
   * Returns the tenant's name from the main database, or an empty string after any exception,
   * where getNotificationsList returns null instead.
   */
  public String getTenantName(Long tenantId) {
    ProfileTimer profileTimer = new ProfileTimer();
    try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(tenantId, DBConnType.READ_CONN)) {
      String data = dao.queryForObject("SELECT name FROM tenants where id = ?", new Object[]{tenantId},
               new RowMapper<String>() {
                 @Override
                 public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                   return rs.getString("name");
                 }
               });
      LOGGER.debug("ET:{}  Load tenant name", profileTimer.getElapsedTime());
      return data;
    } catch (Exception ex) {
      LOGGER.error(ex.getMessage(), ex);
    }
    return "";
  }

  /**
   * The parameter order puts profileId first. The tenant only selects the customer DAO, and the
   * query itself filters profiles by id alone; an empty string is returned after any exception.
   */
  public String getProfileName(Long profileId, Long tenantId) {
    ProfileTimer profileTimer = new ProfileTimer();
    try (F9JdbcDao dao = dbAccessSvc.getSccCustomerDao(tenantId, DBConnType.READ_CONN)) {
      String data = dao.queryForObject("SELECT name FROM profiles where id = ?", new Object[]{profileId},
               new RowMapper<String>() {
                 @Override
                 public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                   return rs.getString("name");
                   }
               });
      LOGGER.debug("ET:{}  Load profile name", profileTimer.getElapsedTime());
      return data;
    } catch (Exception ex) {
      LOGGER.error(ex.getMessage(), ex);
    }
    return "";
  }
}
