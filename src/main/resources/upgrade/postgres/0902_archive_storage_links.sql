-- Archive: storage (Device, Directory), the columns DocumentClass adds to pm_docclasses (created in
-- 0899) and its id sequence, read conditions of document classes (DocumentProtection,
-- DocumentClassProtection), links (document sets: Link, LinkIndex, LinkConnection) and their
-- translations (LinkTranslation, LinkIndexTranslation).
CREATE SEQUENCE IF NOT EXISTS pm_devices_id_seq;
CREATE TABLE IF NOT EXISTS pm_devices (
    id BIGINT PRIMARY KEY,
    devicename VARCHAR(255),
    devicepath VARCHAR(4000),
    devicesize BIGINT,
    devicefreespace BIGINT
);

CREATE SEQUENCE IF NOT EXISTS pm_directories_id_seq;
CREATE TABLE IF NOT EXISTS pm_directories (
    id BIGINT PRIMARY KEY,
    directoryname VARCHAR(255),
    directorysize BIGINT,
    directoryfreespace BIGINT,
    directorythreshold BIGINT,
    deviceid BIGINT,
    rootdirid BIGINT
);

CREATE SEQUENCE IF NOT EXISTS pm_docclasses_id_seq;
ALTER TABLE pm_docclasses ADD COLUMN IF NOT EXISTS dirid BIGINT;
ALTER TABLE pm_docclasses ADD COLUMN IF NOT EXISTS expiration BIGINT;
ALTER TABLE pm_docclasses ADD COLUMN IF NOT EXISTS expiration_type VARCHAR(255);
ALTER TABLE pm_docclasses ADD COLUMN IF NOT EXISTS indexing BOOLEAN NOT NULL DEFAULT FALSE;
ALTER TABLE pm_docclasses ADD COLUMN IF NOT EXISTS compressing BOOLEAN NOT NULL DEFAULT FALSE;
ALTER TABLE pm_docclasses ADD COLUMN IF NOT EXISTS encoding BOOLEAN NOT NULL DEFAULT FALSE;
ALTER TABLE pm_docclasses ADD COLUMN IF NOT EXISTS cipher_algorithm VARCHAR(255);
ALTER TABLE pm_docclasses ADD COLUMN IF NOT EXISTS cipher_mode VARCHAR(255);
ALTER TABLE pm_docclasses ADD COLUMN IF NOT EXISTS key_length INTEGER;
ALTER TABLE pm_docclasses ADD COLUMN IF NOT EXISTS max_file_size BIGINT;
ALTER TABLE pm_docclasses ADD COLUMN IF NOT EXISTS allowed_extensions VARCHAR(4000);
ALTER TABLE pm_docclasses ADD COLUMN IF NOT EXISTS blocked_extensions VARCHAR(4000);
ALTER TABLE pm_docclasses ADD COLUMN IF NOT EXISTS show_by_link BOOLEAN NOT NULL DEFAULT FALSE;
ALTER TABLE pm_docclasses ADD COLUMN IF NOT EXISTS logical_connection VARCHAR(255);
ALTER TABLE pm_docclasses ADD COLUMN IF NOT EXISTS fts_server_id VARCHAR(255);
ALTER TABLE pm_docclasses ADD COLUMN IF NOT EXISTS icon_name VARCHAR(255);
ALTER TABLE pm_docclasses ADD COLUMN IF NOT EXISTS icon_color VARCHAR(255);

CREATE SEQUENCE IF NOT EXISTS pm_doc_protections_id_seq;
CREATE TABLE IF NOT EXISTS pm_doc_protections (
    id BIGINT PRIMARY KEY,
    docclassid BIGINT,
    userid VARCHAR(255),
    isgroup BOOLEAN,
    condition_type VARCHAR(255),
    condition VARCHAR(4000),
    protector VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS pm_docclass_protections (
    docclassid BIGINT NOT NULL,
    isgroup BOOLEAN NOT NULL,
    resourceid VARCHAR(255) NOT NULL,
    logical_connection VARCHAR(255),
    PRIMARY KEY (docclassid, isgroup, resourceid)
);

CREATE SEQUENCE IF NOT EXISTS pm_links_id_seq;
CREATE TABLE IF NOT EXISTS pm_links (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    description VARCHAR(4000),
    icon_name VARCHAR(255),
    icon_color VARCHAR(255)
);

CREATE SEQUENCE IF NOT EXISTS pm_link_indexes_id_seq;
CREATE TABLE IF NOT EXISTS pm_link_indexes (
    id BIGINT PRIMARY KEY,
    linkid BIGINT,
    name VARCHAR(255),
    description VARCHAR(4000),
    type VARCHAR(255),
    index_values VARCHAR(4000),
    index_order BIGINT
);

CREATE SEQUENCE IF NOT EXISTS pm_link_connections_id_seq;
CREATE TABLE IF NOT EXISTS pm_link_connections (
    id BIGINT PRIMARY KEY,
    linkid BIGINT,
    linkindexid BIGINT,
    docclassid BIGINT,
    docclassindexid BIGINT
);

CREATE SEQUENCE IF NOT EXISTS pm_links_tr_id_seq INCREMENT 50;
CREATE TABLE IF NOT EXISTS pm_links_tr (
    id BIGINT PRIMARY KEY,
    locale VARCHAR(255),
    value VARCHAR(1024),
    translated_entity_id BIGINT,
    translated_field_type VARCHAR(255) NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_link_indexes_tr_id_seq INCREMENT 50;
CREATE TABLE IF NOT EXISTS pm_link_indexes_tr (
    id BIGINT PRIMARY KEY,
    locale VARCHAR(255),
    value VARCHAR(1024),
    translated_entity_id BIGINT,
    translated_field_type VARCHAR(255) NOT NULL
);

-- Favourites: sets of the users (FavouritesSet) and their elements (FavouriteElement).
CREATE SEQUENCE IF NOT EXISTS pm_favourites_set_id_seq INCREMENT 50;
CREATE TABLE IF NOT EXISTS pm_favourites_set (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    description VARCHAR(4000),
    user_id BIGINT NOT NULL
);
CREATE SEQUENCE IF NOT EXISTS pm_favourites_id_seq INCREMENT 50;
CREATE TABLE IF NOT EXISTS pm_favourites (
    id BIGINT PRIMARY KEY,
    set_id BIGINT NOT NULL,
    name VARCHAR(255) NOT NULL,
    type VARCHAR(255) NOT NULL,
    parameter VARCHAR(255),
    counted BOOLEAN NOT NULL DEFAULT FALSE,
    display_name_mode VARCHAR(255),
    position INTEGER NOT NULL,
    newwindow BOOLEAN NOT NULL DEFAULT FALSE,
    has_input_variables BOOLEAN NOT NULL DEFAULT FALSE,
    input_variables VARCHAR(4000)
);
