-- Archive: files and their versions (WfFile, WfFileVersion; read by DocumentSearch, Authorization,
-- FileFinderImpl), documents attached to processes/activities (ActivityDocument, ActivityDocumentDo),
-- indexes of document classes (DocumentClassIndex) and the columns DocumentClassAction adds to
-- pm_docclass_actions (created in 0899).
CREATE SEQUENCE IF NOT EXISTS pm_files_id_seq;
CREATE TABLE IF NOT EXISTS pm_files (
    id BIGINT PRIMARY KEY,
    file_date TIMESTAMP,
    uploader VARCHAR(255),
    description VARCHAR(4000),
    file_size BIGINT NOT NULL DEFAULT 0,
    org_name VARCHAR(255),
    system_file_name VARCHAR(255),
    path VARCHAR(4000),
    guid VARCHAR(36),
    compressed BOOLEAN NOT NULL DEFAULT FALSE,
    encrypted BOOLEAN NOT NULL DEFAULT FALSE,
    cipher_key VARCHAR(4000),
    cipher_iv VARCHAR(4000),
    cipher_algorithm VARCHAR(255),
    google_drive_file_id VARCHAR(255),
    one_drive_item_id VARCHAR(255),
    docclassid BIGINT
);

CREATE SEQUENCE IF NOT EXISTS pm_file_versions_id_seq;
CREATE TABLE IF NOT EXISTS pm_file_versions (
    id BIGINT PRIMARY KEY,
    fileid BIGINT,
    parent_fileid BIGINT,
    newest_fileid BIGINT,
    version BIGINT,
    checkout_date TIMESTAMP,
    checkin_date TIMESTAMP,
    checkout_user VARCHAR(255),
    state VARCHAR(255),
    replace_date TIMESTAMP,
    file_comment VARCHAR(4000)
);

CREATE SEQUENCE IF NOT EXISTS pm_activity_document_id_seq;
CREATE TABLE IF NOT EXISTS pm_activity_document (
    id BIGINT PRIMARY KEY,
    fileid BIGINT,
    version BIGINT,
    process BIGINT,
    activity BIGINT,
    userid BIGINT,
    addedhere BOOLEAN NOT NULL DEFAULT FALSE,
    date TIMESTAMP
);

CREATE SEQUENCE IF NOT EXISTS pm_docclass_indexes_id_seq;
CREATE TABLE IF NOT EXISTS pm_docclass_indexes (
    id BIGINT PRIMARY KEY,
    docclassid BIGINT,
    indexname VARCHAR(255),
    indexdescription VARCHAR(255),
    indextype VARCHAR(255),
    indexvalues VARCHAR(4000),
    indexorderid BIGINT
);

ALTER TABLE pm_docclass_actions ADD COLUMN IF NOT EXISTS invoke_for_new_version BOOLEAN;
ALTER TABLE pm_docclass_actions ADD COLUMN IF NOT EXISTS include_closed BOOLEAN;

-- Translations of document class and index names/descriptions (DocumentClassTranslation,
-- DocumentClassIndexTranslation), same form as the other *_tr tables.
CREATE SEQUENCE IF NOT EXISTS pm_docclasses_tr_id_seq INCREMENT 50;
CREATE TABLE IF NOT EXISTS pm_docclasses_tr (
    id BIGINT PRIMARY KEY,
    locale VARCHAR(255),
    value VARCHAR(1024),
    translated_entity_id BIGINT,
    translated_field_type VARCHAR(255) NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_docclass_indexes_tr_id_seq INCREMENT 50;
CREATE TABLE IF NOT EXISTS pm_docclass_indexes_tr (
    id BIGINT PRIMARY KEY,
    locale VARCHAR(255),
    value VARCHAR(1024),
    translated_entity_id BIGINT,
    translated_field_type VARCHAR(255) NOT NULL
);
