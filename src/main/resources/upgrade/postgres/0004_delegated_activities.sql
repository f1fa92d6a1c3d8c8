-- Activities passed from one user to another (workflow.activity.DelegatedActivity); the activity
-- lists join it on activityid and delegateduser.
CREATE SEQUENCE IF NOT EXISTS pm_delegatedactivities_id_seq;
CREATE TABLE IF NOT EXISTS pm_delegatedactivities (
    id BIGINT PRIMARY KEY DEFAULT nextval('pm_delegatedactivities_id_seq'),
    activityid VARCHAR(100) NOT NULL,
    userid VARCHAR(100),
    delegateduser VARCHAR(100),
    transfertype VARCHAR(30)
);
CREATE INDEX IF NOT EXISTS pm_delegatedactivities_activity ON pm_delegatedactivities (activityid, delegateduser);
