-- Translated activity names of the loaded packages, one row per activity and language (ActivityLocale).
CREATE TABLE IF NOT EXISTS pm_activity_locale (
    package_id VARCHAR(100) NOT NULL,
    process_def_id VARCHAR(100) NOT NULL,
    activity_def_id VARCHAR(100) NOT NULL,
    locale VARCHAR(20) NOT NULL,
    name VARCHAR(1024)
);
CREATE INDEX IF NOT EXISTS pm_activity_locale_package ON pm_activity_locale (package_id);
