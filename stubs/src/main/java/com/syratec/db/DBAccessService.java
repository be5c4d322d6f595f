// Stand-in for the platform DB library's IDBAccessService implementation, which can't be had here.
package com.syratec.db;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.interfaces.IDBAccessService;
import com.syratec.db.util.DBConnType;

import org.springframework.stereotype.Service;

/**
 * Opens the main or the customer database from the system properties "db.<main|customer>.url",
 * ".user" and ".password"; by default the local MariaDB database test as root.
 */
@Service
public class DBAccessService implements IDBAccessService {

  @Override
  public F9JdbcDao getSccMainDao(Long tenantId, DBConnType connType) {
    return open("main");
  }

  @Override
  public F9JdbcDao getSccCustomerDao(Long tenantId, DBConnType connType) {
    return open("customer");
  }

  private F9JdbcDao open(String database) {
    return new F9JdbcDao(System.getProperty("db." + database + ".url", "jdbc:mariadb://localhost:3306/test"),
        System.getProperty("db." + database + ".user", "root"), System.getProperty("db." + database + ".password", ""));
  }
}
