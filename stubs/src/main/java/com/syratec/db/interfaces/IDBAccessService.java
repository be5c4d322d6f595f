// Stand-in for the platform DB library's IDBAccessService, which can't be had here.
package com.syratec.db.interfaces;

import com.syratec.db.dao.F9JdbcDao;
import com.syratec.db.util.DBConnType;

public interface IDBAccessService {
  F9JdbcDao getSccMainDao(Long tenantId, DBConnType connType);

  F9JdbcDao getSccCustomerDao(Long tenantId, DBConnType connType);
}
