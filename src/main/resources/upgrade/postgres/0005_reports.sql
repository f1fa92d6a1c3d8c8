-- Reports of the users (talrarex.database.ReportsTable) and their shares (ReportsProtectionTable).
CREATE SEQUENCE IF NOT EXISTS pm_reports_id_seq;
CREATE TABLE IF NOT EXISTS pm_reports (
    id BIGINT PRIMARY KEY DEFAULT nextval('pm_reports_id_seq'),
    reportname VARCHAR(255) NOT NULL,
    reportdescr VARCHAR(4000),
    username VARCHAR(100) NOT NULL,
    reporttype VARCHAR(30),
    reportdefinitionpath VARCHAR(4000),
    viewid BIGINT
);
CREATE SEQUENCE IF NOT EXISTS pm_reports_protection_id_seq;
CREATE TABLE IF NOT EXISTS pm_reports_protection (
    id BIGINT PRIMARY KEY DEFAULT nextval('pm_reports_protection_id_seq'),
    reportid BIGINT NOT NULL,
    shareuserid VARCHAR(100) NOT NULL
);
CREATE INDEX IF NOT EXISTS pm_reports_protection_user ON pm_reports_protection (shareuserid);
