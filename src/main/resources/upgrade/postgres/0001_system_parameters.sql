-- System parameters (com.valdador.pwfl.administration.configuration: Category, SystemParameter,
-- ComboValue). A parameter without a row is read with its default from DefinedSystemParameter.
CREATE SEQUENCE IF NOT EXISTS pm_systemparametercategories_id_seq;
CREATE TABLE IF NOT EXISTS pm_systemparametercategories (
    id BIGINT PRIMARY KEY,
    categorykey VARCHAR(255) NOT NULL UNIQUE
);

CREATE SEQUENCE IF NOT EXISTS pm_systemparameters_id_seq;
CREATE TABLE IF NOT EXISTS pm_systemparameters (
    id BIGINT PRIMARY KEY,
    parameterkey VARCHAR(255) NOT NULL UNIQUE,
    parametervalue TEXT,
    parametertype VARCHAR(32),
    categoryid BIGINT REFERENCES pm_systemparametercategories (id),
    hidden BOOLEAN NOT NULL DEFAULT FALSE,
    removable BOOLEAN NOT NULL DEFAULT TRUE,
    waitingforrestart BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE SEQUENCE IF NOT EXISTS pm_systemparametercombovalues_id_seq;
CREATE TABLE IF NOT EXISTS pm_systemparametercombovalues (
    id BIGINT PRIMARY KEY,
    combovalue VARCHAR(255),
    parameterid BIGINT REFERENCES pm_systemparameters (id)
);
