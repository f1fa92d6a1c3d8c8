-- Acceptance statuses of activities (ActivityStatusManagerExtended; read by the activity lists,
-- e.g. ActivityMisc: status_author, status_is_newest, status_type).
CREATE TABLE IF NOT EXISTS pm_activity_status (
    status_id BIGSERIAL PRIMARY KEY,
    process_id VARCHAR(100) NOT NULL,
    activity_id VARCHAR(100) NOT NULL,
    status_author VARCHAR(100),
    status_date TIMESTAMP NOT NULL,
    status_type INTEGER NOT NULL,
    status_is_newest BOOLEAN NOT NULL,
    status_message TEXT,
    acceptance_time BIGINT,
    check_form_accept BOOLEAN
);
CREATE INDEX IF NOT EXISTS pm_activity_status_activity ON pm_activity_status (process_id, activity_id);
