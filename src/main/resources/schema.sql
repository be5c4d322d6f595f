-- Tables read and written by SCCDataService and VCCDataService (MariaDB).
CREATE TABLE IF NOT EXISTS tenants (
  id BIGINT PRIMARY KEY,
  name VARCHAR(255),
  notificationEnabled INT NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS domains (
  id BIGINT PRIMARY KEY,
  defaultLocale VARCHAR(16)
);
CREATE TABLE IF NOT EXISTS profiles (
  id BIGINT PRIMARY KEY,
  name VARCHAR(255)
);
-- modificationTime is in epoch seconds.
CREATE TABLE IF NOT EXISTS mailaccounts (
  tenantid BIGINT NOT NULL,
  profileid BIGINT NOT NULL,
  modificationTime BIGINT,
  accountType INT,
  smtpOutbound INT,
  enableEmail INT NOT NULL DEFAULT 1
);
CREATE TABLE IF NOT EXISTS tenant_notifications (
  tenantid BIGINT NOT NULL,
  email VARCHAR(255) NOT NULL
);
-- direction is INBOUND, OUTBOUND or BOTH; status is SUCCESS for a notice that was sent.
CREATE TABLE IF NOT EXISTS notifications_status (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  tenantid BIGINT NOT NULL,
  profileid BIGINT NOT NULL,
  status VARCHAR(32),
  direction VARCHAR(16),
  sentTime DATETIME
);
