// Stand-in for the platform DB library's F9JdbcDao, which can't be had here.
package com.syratec.db.dao;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * A JdbcTemplate over one connection, opened on first use and closed by close().
 */
public class F9JdbcDao extends JdbcTemplate implements AutoCloseable {
  public static final Long UNKNOWN_TENANT = -1L;

  public F9JdbcDao(String url, String user, String password) {
    super(new SingleConnectionDataSource(url, user, password, true));
  }

  @Override
  public void close() {
    ((SingleConnectionDataSource) getDataSource()).destroy();
  }
}
