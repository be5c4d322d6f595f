/*
 * Reads domain data from the tenant's main database. The one method here loads the default locale
 * over a read connection, times the query with ProfileTimer and logs the elapsed milliseconds.
 */
package com.syratec.notifications.services;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;
import com.syratec.notifications.ProfileTimer;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;

@Service
public class VCCDataService {
  private static final Logger LOGGER = LoggerFactory.getLogger(VCCDataService.class);

  @Autowired
  IDBAccessService dbAccessSvc;

  /**
   * Returns the domain's default locale, for example "en-US". Any exception, including no row,
   * gives null.
   */
  public String getDomainDefaultLocale(Long domainId, Long tenantId) {
    ProfileTimer profileTimer = new ProfileTimer();
    // The try-with-resources closes the connection whether the query returns or throws.
    try (F9JdbcDao dao = dbAccessSvc.getSccMainDao(tenantId, DBConnType.READ_CONN)) {
      // JdbcTemplate's queryForObject throws unless exactly one row matches, so a missing domain
      // or a duplicate id goes to the catch below.
      String data = dao.queryForObject("SELECT defaultLocale FROM domains WHERE id = ?", new Object[]{domainId},
               new RowMapper<String>() {
                 @Override
                 public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                   return rs.getString("defaultLocale");
                 }
               });
      // Logged only on success; a failed query logs the error instead.
      LOGGER.debug("ET:{}  Load domain default locale", profileTimer.getElapsedTime());
      return data;
    } catch (Exception ex) {
      LOGGER.error(ex.getMessage(), ex);
    }
    return null;
  }
}
