-- Settings of process types and their tasks (workflow.process.ProcessData).
CREATE SEQUENCE IF NOT EXISTS pm_process_data_id_seq;
CREATE TABLE IF NOT EXISTS pm_process_data (
    id BIGINT PRIMARY KEY DEFAULT nextval('pm_process_data_id_seq'),
    processtypename VARCHAR(100) NOT NULL,
    tasktypename VARCHAR(100),
    processfieldname VARCHAR(100) NOT NULL,
    processfieldvalue VARCHAR(4000)
);
CREATE INDEX IF NOT EXISTS pm_process_data_type ON pm_process_data (processtypename, processfieldname);
