-- Translated names of processes and activity definitions, one row per language
-- (ProcessTranslationTable, ActivityTranslationTable, ProcessLocale, ActivityLocale, ActivityMisc)
create table if not exists pm_process_translation (
    processid varchar(100) not null,
    language varchar(10) not null,
    name varchar(254),
    description text,
    primary key (processid, language)
);

create table if not exists pm_activity_translation (
    packageid varchar(100) not null,
    processdefid varchar(100) not null,
    activitydefid varchar(100) not null,
    language varchar(10) not null,
    name varchar(254),
    description text,
    primary key (packageid, processdefid, activitydefid, language)
);
