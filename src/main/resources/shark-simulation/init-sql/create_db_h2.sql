-- Database of one process simulation (SharkInitializer runs it on the simulation's in-memory H2
-- database): the tables of the workflow engine stand-in, as upgrade/postgres/0000_engine_tables.sql
-- creates them for the system's database, in H2's SQL.
CREATE TABLE IF NOT EXISTS objectid (
    next DECIMAL(19,0) NOT NULL
);

CREATE TABLE IF NOT EXISTS counters (
    objectid DECIMAL(19,0) PRIMARY KEY,
    objectversion INTEGER NOT NULL DEFAULT 0,
    name VARCHAR(100) NOT NULL UNIQUE,
    the_number DECIMAL(19,0) NOT NULL
);

CREATE TABLE IF NOT EXISTS processstates (
    objectid DECIMAL(19,0) PRIMARY KEY,
    objectversion INTEGER NOT NULL DEFAULT 0,
    keyvalue VARCHAR(30) NOT NULL UNIQUE,
    name VARCHAR(50) NOT NULL
);
INSERT INTO processstates (objectid, objectversion, keyvalue, name) VALUES
    (1000000, 0, 'open.running', 'open.running'),
    (1000002, 0, 'open.not_running.not_started', 'open.not_running.not_started'),
    (1000004, 0, 'open.not_running.suspended', 'open.not_running.suspended'),
    (1000006, 0, 'closed.completed', 'closed.completed'),
    (1000008, 0, 'closed.terminated', 'closed.terminated'),
    (1000010, 0, 'closed.aborted', 'closed.aborted');

CREATE TABLE IF NOT EXISTS activitystates (
    objectid DECIMAL(19,0) PRIMARY KEY,
    objectversion INTEGER NOT NULL DEFAULT 0,
    keyvalue VARCHAR(30) NOT NULL UNIQUE,
    name VARCHAR(50) NOT NULL
);
INSERT INTO activitystates (objectid, objectversion, keyvalue, name) VALUES
    (1000001, 0, 'open.running', 'open.running'),
    (1000003, 0, 'open.not_running.not_started', 'open.not_running.not_started'),
    (1000005, 0, 'open.not_running.suspended', 'open.not_running.suspended'),
    (1000007, 0, 'closed.completed', 'closed.completed'),
    (1000009, 0, 'closed.terminated', 'closed.terminated'),
    (1000011, 0, 'closed.aborted', 'closed.aborted');

CREATE TABLE IF NOT EXISTS processdefinitions (
    objectid DECIMAL(19,0) PRIMARY KEY,
    objectversion INTEGER NOT NULL DEFAULT 0,
    name VARCHAR(200) NOT NULL UNIQUE,
    packageid VARCHAR(90) NOT NULL,
    processdefinitionid VARCHAR(90) NOT NULL,
    processdefinitioncreated BIGINT NOT NULL,
    processdefinitionversion VARCHAR(20) NOT NULL,
    state INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS resourcestable (
    objectid DECIMAL(19,0) PRIMARY KEY,
    objectversion INTEGER NOT NULL DEFAULT 0,
    username VARCHAR(100) NOT NULL UNIQUE,
    name VARCHAR(100)
);

CREATE TABLE IF NOT EXISTS processes (
    objectid DECIMAL(19,0) PRIMARY KEY,
    objectversion INTEGER NOT NULL DEFAULT 0,
    id VARCHAR(100) NOT NULL UNIQUE,
    processdefinition DECIMAL(19,0) NOT NULL REFERENCES processdefinitions (objectid),
    pdefname VARCHAR(200) NOT NULL,
    activityrequesterid VARCHAR(100),
    activityrequesterprocessid VARCHAR(100),
    resourcerequesterid VARCHAR(100),
    externalrequesterclassname VARCHAR(254),
    state DECIMAL(19,0) NOT NULL REFERENCES processstates (objectid),
    priority INTEGER,
    name VARCHAR(254),
    created BIGINT NOT NULL,
    started BIGINT,
    laststatetime BIGINT NOT NULL,
    limittime BIGINT,
    description VARCHAR(4000)
);
CREATE INDEX IF NOT EXISTS processes_state ON processes (state);

CREATE TABLE IF NOT EXISTS activities (
    objectid DECIMAL(19,0) PRIMARY KEY,
    objectversion INTEGER NOT NULL DEFAULT 0,
    id VARCHAR(100) NOT NULL,
    activitysetdefinitionid VARCHAR(90),
    activitydefinitionid VARCHAR(90) NOT NULL,
    process DECIMAL(19,0) NOT NULL REFERENCES processes (objectid),
    theresource DECIMAL(19,0) REFERENCES resourcestable (objectid),
    pdefname VARCHAR(200) NOT NULL,
    processid VARCHAR(100) NOT NULL,
    resourceid VARCHAR(100),
    state DECIMAL(19,0) NOT NULL REFERENCES activitystates (objectid),
    blockactivityid VARCHAR(100),
    performer VARCHAR(100),
    isperformerasynchronous BOOLEAN,
    priority INTEGER,
    name VARCHAR(254),
    activated BIGINT NOT NULL,
    accepted BIGINT,
    laststatetime BIGINT NOT NULL,
    limittime BIGINT,
    description VARCHAR(4000),
    UNIQUE (id, processid)
);
CREATE INDEX IF NOT EXISTS activities_process ON activities (process);
CREATE INDEX IF NOT EXISTS activities_processid ON activities (processid);

CREATE TABLE IF NOT EXISTS assignmentstable (
    objectid DECIMAL(19,0) PRIMARY KEY,
    objectversion INTEGER NOT NULL DEFAULT 0,
    activity DECIMAL(19,0) NOT NULL REFERENCES activities (objectid),
    theresource DECIMAL(19,0) NOT NULL REFERENCES resourcestable (objectid),
    activityid VARCHAR(100) NOT NULL,
    activityprocessid VARCHAR(100) NOT NULL,
    activityprocessdefname VARCHAR(200) NOT NULL,
    resourceid VARCHAR(100) NOT NULL,
    isaccepted BOOLEAN NOT NULL,
    isvalid BOOLEAN NOT NULL,
    cnt DECIMAL(19,0) NOT NULL,
    UNIQUE (activity, theresource)
);
CREATE INDEX IF NOT EXISTS assignmentstable_resourceid ON assignmentstable (resourceid);

CREATE TABLE IF NOT EXISTS processdata (
    objectid DECIMAL(19,0) PRIMARY KEY,
    objectversion INTEGER NOT NULL DEFAULT 0,
    process DECIMAL(19,0) NOT NULL REFERENCES processes (objectid),
    variabledefinitionid VARCHAR(100) NOT NULL,
    variabletype INTEGER NOT NULL,
    variablevalue BYTEA,
    variablevaluexml TEXT,
    variablevaluevchar VARCHAR(4000),
    variablevaluedbl DOUBLE PRECISION,
    variablevaluelong BIGINT,
    variablevaluedate TIMESTAMP,
    variablevaluebool BOOLEAN,
    ordno INTEGER NOT NULL DEFAULT 0,
    cnt DECIMAL(19,0) NOT NULL,
    UNIQUE (process, variabledefinitionid, ordno)
);

CREATE TABLE IF NOT EXISTS activitydata (
    objectid DECIMAL(19,0) PRIMARY KEY,
    objectversion INTEGER NOT NULL DEFAULT 0,
    activity DECIMAL(19,0) NOT NULL REFERENCES activities (objectid),
    variabledefinitionid VARCHAR(100) NOT NULL,
    variabletype INTEGER NOT NULL,
    variablevalue BYTEA,
    variablevaluexml TEXT,
    variablevaluevchar VARCHAR(4000),
    variablevaluedbl DOUBLE PRECISION,
    variablevaluelong BIGINT,
    variablevaluedate TIMESTAMP,
    variablevaluebool BOOLEAN,
    isresult BOOLEAN NOT NULL DEFAULT FALSE,
    ordno INTEGER NOT NULL DEFAULT 0,
    cnt DECIMAL(19,0) NOT NULL,
    UNIQUE (activity, variabledefinitionid, ordno)
);

CREATE TABLE IF NOT EXISTS deadlines (
    objectid DECIMAL(19,0) PRIMARY KEY,
    objectversion INTEGER NOT NULL DEFAULT 0,
    process DECIMAL(19,0) NOT NULL REFERENCES processes (objectid),
    activity DECIMAL(19,0) REFERENCES activities (objectid),
    cnt DECIMAL(19,0) NOT NULL,
    timelimit BIGINT NOT NULL,
    exceptionname VARCHAR(100),
    issynchronous BOOLEAN NOT NULL,
    isexecuted BOOLEAN NOT NULL
);

CREATE TABLE IF NOT EXISTS xpdls (
    objectid DECIMAL(19,0) PRIMARY KEY,
    objectversion INTEGER NOT NULL DEFAULT 0,
    xpdlid VARCHAR(90) NOT NULL,
    xpdlversion VARCHAR(20) NOT NULL,
    xpdlclassversion BIGINT NOT NULL,
    xpdluploadtime TIMESTAMP NOT NULL,
    UNIQUE (xpdlid, xpdlversion)
);

CREATE TABLE IF NOT EXISTS xpdldata (
    objectid DECIMAL(19,0) PRIMARY KEY,
    objectversion INTEGER NOT NULL DEFAULT 0,
    xpdlcontent BYTEA,
    xpdlclasscontent BYTEA,
    xpdl DECIMAL(19,0) NOT NULL REFERENCES xpdls (objectid),
    cnt DECIMAL(19,0) NOT NULL
);

CREATE TABLE IF NOT EXISTS usertable (
    objectid DECIMAL(19,0) PRIMARY KEY,
    objectversion INTEGER NOT NULL DEFAULT 0,
    userid VARCHAR(100) NOT NULL UNIQUE,
    firstname VARCHAR(50),
    lastname VARCHAR(50),
    passwd VARCHAR(255),
    email VARCHAR(254),
    active BOOLEAN DEFAULT TRUE,
    usernumber VARCHAR(100),
    waitingforpasswordassign BOOLEAN NOT NULL DEFAULT FALSE,
    onlyssologin BOOLEAN NOT NULL DEFAULT FALSE,
    anonymous BOOLEAN NOT NULL DEFAULT FALSE,
    usemfa BOOLEAN NOT NULL DEFAULT FALSE,
    mfasecret VARCHAR(255),
    mfamethod VARCHAR(50)
);

CREATE TABLE IF NOT EXISTS grouptable (
    objectid DECIMAL(19,0) PRIMARY KEY,
    objectversion INTEGER NOT NULL DEFAULT 0,
    groupid VARCHAR(100) NOT NULL UNIQUE,
    description VARCHAR(254)
);

-- Also written as a plain join table (User.groups), so its own object id may stay empty.
CREATE TABLE IF NOT EXISTS usergrouptable (
    objectid DECIMAL(19,0),
    objectversion INTEGER NOT NULL DEFAULT 0,
    userid DECIMAL(19,0) NOT NULL REFERENCES usertable (objectid),
    groupid DECIMAL(19,0) NOT NULL REFERENCES grouptable (objectid),
    PRIMARY KEY (userid, groupid)
);

CREATE TABLE IF NOT EXISTS participantmappings (
    objectid DECIMAL(19,0) PRIMARY KEY,
    objectversion INTEGER NOT NULL DEFAULT 0,
    packageid VARCHAR(90) NOT NULL,
    processdefinitionid VARCHAR(90),
    participantid VARCHAR(90) NOT NULL,
    username VARCHAR(100) NOT NULL,
    isgroupuser BOOLEAN NOT NULL
);

CREATE TABLE IF NOT EXISTS processlocks (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    nodeid VARCHAR(100),
    transactionid VARCHAR(100),
    processid VARCHAR(100) UNIQUE,
    deadline TIMESTAMP
);

CREATE TABLE IF NOT EXISTS processlockawaits (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    nodeid VARCHAR(100),
    transactionid VARCHAR(100),
    processid VARCHAR(100),
    deadline TIMESTAMP
);

-- Translated names of the activity definitions, written when a package is loaded (ActivityLocale), as
-- upgrade/postgres/0007_translations.sql creates the table.
create table if not exists pm_activity_translation (
    packageid varchar(100) not null,
    processdefid varchar(100) not null,
    activitydefid varchar(100) not null,
    language varchar(10) not null,
    name varchar(254),
    description text,
    primary key (packageid, processdefid, activitydefid, language)
);
