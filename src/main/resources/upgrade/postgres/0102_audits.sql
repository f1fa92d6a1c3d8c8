-- Audit entries (com.valdador.pwfl.audit: AuditWrapper writes them, AuditCoreService reads them); the
-- columns are those of the audit appender (database.logging.AuditDBAppender).
CREATE SEQUENCE IF NOT EXISTS pm_audits_id_seq;
CREATE TABLE IF NOT EXISTS pm_audits (
    id BIGINT PRIMARY KEY DEFAULT nextval('pm_audits_id_seq'),
    userid VARCHAR(255),
    ipaddress VARCHAR(64),
    threadid VARCHAR(255),
    audittype VARCHAR(128),
    auditstarted BIGINT,
    auditstopped BIGINT,
    auditduration BIGINT,
    auditsuccess BOOLEAN,
    auditparams TEXT
);
CREATE INDEX IF NOT EXISTS pm_audits_started ON pm_audits (auditstarted);
