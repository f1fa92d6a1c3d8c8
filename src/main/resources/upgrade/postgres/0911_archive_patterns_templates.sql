-- Value patterns of document class indexes (IndexPattern) and file name templates of document
-- classes (FileNameTemplate).
CREATE SEQUENCE IF NOT EXISTS pm_docclass_index_patterns_id_seq;
CREATE TABLE IF NOT EXISTS pm_docclass_index_patterns (
    id BIGINT PRIMARY KEY,
    indexid BIGINT,
    pattern VARCHAR(4000),
    replacement VARCHAR(4000),
    is_regex BOOLEAN
);
CREATE SEQUENCE IF NOT EXISTS pm_file_name_templates_id_seq;
CREATE TABLE IF NOT EXISTS pm_file_name_templates (
    id BIGINT PRIMARY KEY,
    docclassid BIGINT,
    template VARCHAR(4000)
);
