// Stand-in for the platform DB library's DBConnType, which can't be had here.
package com.syratec.db.util;

public enum DBConnType {
  READ_CONN, WRITE_CONN
}
