-- Applications, their objects, fields and instances (com.valdador.pwfl.applications.*).
-- Sequences step by 50, the allocation size of the entities' generators.
CREATE SEQUENCE IF NOT EXISTS pm_application_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_application (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    description TEXT,
    order_no INTEGER,
    icon_name VARCHAR(64) NOT NULL,
    icon_color VARCHAR(64) NOT NULL
);

CREATE SEQUENCE IF NOT EXISTS pm_application_object_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_application_object (
    id BIGINT PRIMARY KEY,
    owning_application_id BIGINT REFERENCES pm_application (id),
    name VARCHAR(255),
    description TEXT,
    icon_name VARCHAR(64) NOT NULL,
    icon_color VARCHAR(64) NOT NULL,
    form_creator_grid_rows INTEGER,
    label_layout VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS pm_application_object_assign (
    application_id BIGINT NOT NULL REFERENCES pm_application (id),
    application_object_id BIGINT NOT NULL REFERENCES pm_application_object (id),
    order_no INTEGER NOT NULL,
    show_on_object_list BOOLEAN NOT NULL DEFAULT TRUE,
    PRIMARY KEY (application_id, application_object_id)
);

CREATE SEQUENCE IF NOT EXISTS pm_application_field_definition_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_application_field_definition (
    id BIGINT PRIMARY KEY,
    app_object_id BIGINT NOT NULL REFERENCES pm_application_object (id),
    name VARCHAR(255) NOT NULL,
    label VARCHAR(255) NOT NULL,
    field_type VARCHAR(32) NOT NULL,
    required BOOLEAN NOT NULL DEFAULT FALSE,
    config JSONB,
    UNIQUE (app_object_id, name)
);

CREATE SEQUENCE IF NOT EXISTS pm_application_field_select_option_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_application_field_select_option (
    id BIGINT PRIMARY KEY,
    field_definition_id BIGINT NOT NULL REFERENCES pm_application_field_definition (id),
    value VARCHAR(255) NOT NULL,
    label VARCHAR(255) NOT NULL,
    order_no INTEGER
);

CREATE SEQUENCE IF NOT EXISTS pm_application_field_table_column_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_application_field_table_column (
    id BIGINT PRIMARY KEY,
    field_definition_id BIGINT NOT NULL REFERENCES pm_application_field_definition (id),
    name VARCHAR(255) NOT NULL,
    label VARCHAR(255) NOT NULL,
    column_type VARCHAR(32) NOT NULL,
    order_no INTEGER,
    config JSONB
);

CREATE SEQUENCE IF NOT EXISTS pm_application_field_override_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_application_field_override (
    id BIGINT PRIMARY KEY,
    application_id BIGINT NOT NULL REFERENCES pm_application (id),
    field_definition_id BIGINT NOT NULL REFERENCES pm_application_field_definition (id),
    config JSONB,
    UNIQUE (application_id, field_definition_id)
);

CREATE SEQUENCE IF NOT EXISTS pm_application_object_instances_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_application_object_instances (
    id BIGINT PRIMARY KEY,
    app_object_id BIGINT NOT NULL REFERENCES pm_application_object (id),
    application_id BIGINT REFERENCES pm_application (id),
    instance_name VARCHAR(1024)
);

CREATE SEQUENCE IF NOT EXISTS pm_application_field_values_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_application_field_values (
    id BIGINT PRIMARY KEY,
    instance_id BIGINT NOT NULL REFERENCES pm_application_object_instances (id),
    field_definition_id BIGINT NOT NULL REFERENCES pm_application_field_definition (id),
    value_text TEXT,
    value_number NUMERIC,
    value_boolean BOOLEAN,
    value_date DATE,
    value_datetime TIMESTAMP,
    value_json JSONB,
    UNIQUE (instance_id, field_definition_id)
);

CREATE SEQUENCE IF NOT EXISTS pm_application_object_links_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_application_object_links (
    id BIGINT PRIMARY KEY,
    parent_instance_id BIGINT NOT NULL REFERENCES pm_application_object_instances (id),
    field_definition_id BIGINT NOT NULL REFERENCES pm_application_field_definition (id),
    linked_instance_id BIGINT NOT NULL REFERENCES pm_application_object_instances (id),
    UNIQUE (parent_instance_id, field_definition_id, linked_instance_id)
);
