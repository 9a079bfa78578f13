-- Server schema of the SQL replication (demo/ShadowDatabase): one database for all devices.
-- sysname is C.sys_hash() of the system, posid the device, datum yyMMdd as in the app's ledger.
CREATE DATABASE IF NOT EXISTS renlebex;

CREATE TABLE IF NOT EXISTS renlebex.soll (
    id      INT AUTO_INCREMENT PRIMARY KEY,
    hash    VARCHAR(128) NOT NULL,
    sysname VARCHAR(64)  NOT NULL,
    betrag  INT          NOT NULL,
    datum   VARCHAR(6)   NOT NULL
);

CREATE TABLE IF NOT EXISTS renlebex.saldo (
    sysname VARCHAR(64) NOT NULL,
    posid   VARCHAR(32) NOT NULL,
    datum   VARCHAR(6)  NOT NULL,
    soll    INT DEFAULT 0,
    haben   INT DEFAULT 0,
    UNIQUE KEY (sysname, posid, datum)
);
