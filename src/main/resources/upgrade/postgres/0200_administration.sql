-- Tables of the administration (com.valdador.pwfl.administration: users' data and avatars, domains,
-- structure, substitutions, system messages, process fields, e-mail OAuth2 clients, application and
-- authentication settings, password policies, scheduled task notices and files, logs). Users and groups
-- are the engine's usertable/grouptable (0000). Sequences step by 1 (the session factory fixes the
-- generators' allocation size to it).

CREATE TABLE IF NOT EXISTS pm_google_drive_app (
    id VARCHAR(255) PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    is_default BOOLEAN NOT NULL,
    display_without_grants BOOLEAN
);

CREATE TABLE IF NOT EXISTS pm_one_drive_app (
    id VARCHAR(255) PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    is_default BOOLEAN NOT NULL,
    directory_name VARCHAR(1024)
);

CREATE TABLE IF NOT EXISTS pm_plus_proxy_app (
    id VARCHAR(255) PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    is_default BOOLEAN NOT NULL,
    url VARCHAR(1024),
    api_key VARCHAR(2048) NOT NULL
);

CREATE SEQUENCE IF NOT EXISTS pm_docclass_assoc_indexes_id_seq;
CREATE TABLE IF NOT EXISTS pm_docclass_assoc_indexes (
    id BIGINT PRIMARY KEY,
    associationid BIGINT NOT NULL,
    parentindexid BIGINT NOT NULL,
    childindexid BIGINT NOT NULL
);

CREATE SEQUENCE IF NOT EXISTS pm_docclass_assoc_displayed_id_seq;
CREATE TABLE IF NOT EXISTS pm_docclass_assoc_displayed (
    id BIGINT PRIMARY KEY,
    associationid BIGINT NOT NULL,
    indexid BIGINT NOT NULL,
    ordinalnumber INTEGER
);

CREATE SEQUENCE IF NOT EXISTS pm_docclass_associations_id_seq;
CREATE TABLE IF NOT EXISTS pm_docclass_associations (
    id BIGINT PRIMARY KEY,
    parentclassid BIGINT NOT NULL,
    childclassid BIGINT NOT NULL,
    separator VARCHAR(255),
    associateonemptyvalues BOOLEAN
);

CREATE TABLE IF NOT EXISTS pm_basic_auth_config (
    id VARCHAR(255) PRIMARY KEY,
    username VARCHAR(255),
    password VARCHAR(2048)
);

CREATE TABLE IF NOT EXISTS pm_google_api_auth (
    id VARCHAR(255) PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    authentication_method VARCHAR(255) NOT NULL,
    is_default BOOLEAN,
    active BOOLEAN,
    type VARCHAR(255),
    project_id VARCHAR(255),
    private_key_id VARCHAR(255),
    private_key VARCHAR(8192),
    client_email VARCHAR(255),
    client_id VARCHAR(255),
    auth_uri VARCHAR(1024),
    token_uri VARCHAR(1024),
    auth_provider_x509_cert_url VARCHAR(1024),
    client_x509_cert_url VARCHAR(1024),
    universe_domain VARCHAR(255),
    drive_id VARCHAR(255),
    client_secret VARCHAR(2048)
);

CREATE TABLE IF NOT EXISTS pm_ms_graph_api_auth (
    id VARCHAR(255) PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    authentication_method VARCHAR(255) NOT NULL,
    user_id VARCHAR(255),
    client_id VARCHAR(255),
    tenant_id VARCHAR(255),
    client_secret VARCHAR(2048),
    is_default BOOLEAN,
    active BOOLEAN,
    scope VARCHAR(1024)
);

CREATE SEQUENCE IF NOT EXISTS pm_oauth2_client_id_seq;
CREATE TABLE IF NOT EXISTS pm_oauth2_client (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    authenticationmethod VARCHAR(255) NOT NULL,
    clientid VARCHAR(255),
    clientsecret VARCHAR(2048),
    scope VARCHAR(1024),
    authorizationurl VARCHAR(1024),
    tokenurl VARCHAR(1024),
    redirecturl VARCHAR(1024),
    pkce BOOLEAN,
    allowedgroups VARCHAR(4000)
);

CREATE SEQUENCE IF NOT EXISTS pm_oauth2_connection_id_seq;
CREATE TABLE IF NOT EXISTS pm_oauth2_connection (
    id BIGINT PRIMARY KEY,
    clientid BIGINT NOT NULL,
    email VARCHAR(255) NOT NULL
);

CREATE SEQUENCE IF NOT EXISTS pm_logger_id_seq;
CREATE TABLE IF NOT EXISTS pm_logger_config (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    loggerlevel VARCHAR(255)
);

CREATE SEQUENCE IF NOT EXISTS pm_processfields_id_seq;
CREATE TABLE IF NOT EXISTS pm_processfields (
    id BIGINT PRIMARY KEY,
    processdefid VARCHAR(255) NOT NULL,
    activitydefid VARCHAR(255),
    variableid VARCHAR(255) NOT NULL,
    position INTEGER
);

CREATE SEQUENCE IF NOT EXISTS pm_processheaderfields_id_seq;
CREATE TABLE IF NOT EXISTS pm_processheaderfields (
    id BIGINT PRIMARY KEY,
    processdefid VARCHAR(255) NOT NULL,
    type VARCHAR(255) NOT NULL,
    position INTEGER
);

CREATE SEQUENCE IF NOT EXISTS pm_scheduledtaskscomp_seq;
CREATE TABLE IF NOT EXISTS pm_scheduled_tasks_component (
    id BIGINT PRIMARY KEY,
    scheduledtaskid BIGINT,
    pluginid VARCHAR(255)
);

CREATE SEQUENCE IF NOT EXISTS pm_scheduled_tasks_executions_id_seq;
CREATE TABLE IF NOT EXISTS pm_scheduled_tasks_executions (
    id BIGINT PRIMARY KEY,
    scheduled_task_id BIGINT NOT NULL,
    planned_execution_time_utc TIMESTAMP NOT NULL
);

CREATE SEQUENCE IF NOT EXISTS pm_st_email_notif_seq;
CREATE TABLE IF NOT EXISTS pm_st_email_notif (
    id BIGINT PRIMARY KEY,
    task_id BIGINT,
    email VARCHAR(255)
);

CREATE SEQUENCE IF NOT EXISTS pm_st_user_notif_seq;
CREATE TABLE IF NOT EXISTS pm_st_user_notif (
    id BIGINT PRIMARY KEY,
    task_id BIGINT,
    user_id DECIMAL(19,0)
);

CREATE SEQUENCE IF NOT EXISTS pm_st_result_file_seq;
CREATE TABLE IF NOT EXISTS pm_st_result_file (
    id BIGINT PRIMARY KEY,
    history_id BIGINT,
    file_id BIGINT
);

CREATE SEQUENCE IF NOT EXISTS pm_organizationalunits_id_seq;
CREATE TABLE IF NOT EXISTS pm_organizationalunits (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    symbol VARCHAR(255),
    higherorganizationalunitid BIGINT,
    directorpositionid BIGINT
);

CREATE SEQUENCE IF NOT EXISTS pm_positions_id_seq;
CREATE TABLE IF NOT EXISTS pm_positions (
    id BIGINT PRIMARY KEY,
    name VARCHAR(255),
    symbol VARCHAR(255),
    userid DECIMAL(19,0),
    organizationalunitid BIGINT,
    higherpositionid BIGINT
);
CREATE TABLE IF NOT EXISTS pm_positions_roles (
    positionid BIGINT NOT NULL,
    roleid BIGINT NOT NULL,
    PRIMARY KEY (positionid, roleid)
);

CREATE SEQUENCE IF NOT EXISTS pm_roles_id_seq;
CREATE TABLE IF NOT EXISTS pm_roles (
    id BIGINT PRIMARY KEY,
    packageid VARCHAR(255),
    processdefid VARCHAR(255),
    roleid VARCHAR(255)
);

CREATE SEQUENCE IF NOT EXISTS pm_substitutions_id_seq;
CREATE TABLE IF NOT EXISTS pm_substitutions (
    id BIGINT PRIMARY KEY,
    substitute DECIMAL(19,0),
    substituted DECIMAL(19,0),
    role BIGINT,
    processdefid VARCHAR(255),
    lstartdate BIGINT,
    lfinishdate BIGINT
);

CREATE SEQUENCE IF NOT EXISTS pm_system_message_id_seq;
CREATE TABLE IF NOT EXISTS pm_system_message (
    id BIGINT PRIMARY KEY,
    message VARCHAR(4000),
    messagetype VARCHAR(255),
    startdate TIMESTAMP,
    finishdate TIMESTAMP,
    enabled BOOLEAN,
    afterlogin BOOLEAN
);
CREATE TABLE IF NOT EXISTS pm_system_message_groups (
    messageid BIGINT NOT NULL,
    groupid DECIMAL(19,0) NOT NULL,
    PRIMARY KEY (messageid, groupid)
);

CREATE SEQUENCE IF NOT EXISTS pm_system_message_read_history_id_seq;
CREATE TABLE IF NOT EXISTS pm_system_message_read_history (
    id BIGINT PRIMARY KEY,
    messageid BIGINT NOT NULL,
    username VARCHAR(255) NOT NULL,
    readdate TIMESTAMP
);

CREATE SEQUENCE IF NOT EXISTS pm_default_userdata_id_seq;
CREATE TABLE IF NOT EXISTS pm_default_userdata (
    id BIGINT PRIMARY KEY,
    fieldname VARCHAR(255),
    fieldvalue VARCHAR(255)
);

CREATE SEQUENCE IF NOT EXISTS pm_domains_id_seq;
CREATE TABLE IF NOT EXISTS pm_domains (
    id BIGINT PRIMARY KEY,
    domainname VARCHAR(255),
    domainserver VARCHAR(255),
    domainserverport BIGINT,
    domainuser VARCHAR(255),
    domainuserpassword VARCHAR(255),
    domainbasesearch VARCHAR(255),
    usernametemplate VARCHAR(255),
    domainspnego VARCHAR(255),
    usernamemapping VARCHAR(255),
    firstnamemapping VARCHAR(255),
    lastnamemapping VARCHAR(255),
    emailmapping VARCHAR(255),
    membermapping VARCHAR(255),
    memberofmapping VARCHAR(255),
    userattributemapping VARCHAR(255),
    groupattributemapping VARCHAR(255),
    numbermapping VARCHAR(255),
    ldapoverssl BOOLEAN,
    starttls BOOLEAN
);

CREATE SEQUENCE IF NOT EXISTS pm_user_avatar_id_seq;
CREATE TABLE IF NOT EXISTS pm_user_avatar (
    id BIGINT PRIMARY KEY,
    userid DECIMAL(19,0) NOT NULL,
    mini BOOLEAN NOT NULL,
    avatar BYTEA,
    generatedavatar BYTEA,
    backgroundcolor VARCHAR(255)
);

CREATE SEQUENCE IF NOT EXISTS pm_userdata_id_seq;
CREATE TABLE IF NOT EXISTS pm_userdata (
    id BIGINT PRIMARY KEY,
    userid DECIMAL(19,0) NOT NULL,
    fieldname VARCHAR(255),
    fieldvalue VARCHAR(255)
);

CREATE SEQUENCE IF NOT EXISTS pm_failedloggingregister_seq;
CREATE TABLE IF NOT EXISTS pm_failedloggingregister (
    id BIGINT PRIMARY KEY,
    userid DECIMAL(19,0) NOT NULL,
    attemptdate TIMESTAMP NOT NULL
);

CREATE SEQUENCE IF NOT EXISTS pm_dict_pass_import_job_seq;
CREATE TABLE IF NOT EXISTS pm_dict_pass_import_job (
    id BIGINT PRIMARY KEY,
    status VARCHAR(255) NOT NULL,
    progress DOUBLE PRECISION NOT NULL,
    created_at TIMESTAMP NOT NULL,
    error_message VARCHAR(255)
);

CREATE SEQUENCE IF NOT EXISTS pm_pswddict_seq;
CREATE TABLE IF NOT EXISTS pm_policy_password_dictionary (
    id BIGINT PRIMARY KEY,
    dictionary_password VARCHAR(255)
);

CREATE SEQUENCE IF NOT EXISTS pm_blockeduser_seq;
CREATE TABLE IF NOT EXISTS pm_blockeduser (
    id BIGINT PRIMARY KEY,
    userid DECIMAL(19,0) NOT NULL,
    blockedtime TIMESTAMP NOT NULL,
    blockedbyadmin BOOLEAN NOT NULL
);

CREATE SEQUENCE IF NOT EXISTS pm_defpswdprofeassign_seq;
CREATE TABLE IF NOT EXISTS pm_defaultpswdprofileassign (
    id BIGINT PRIMARY KEY,
    defaultprofile VARCHAR(255) NOT NULL,
    groupid DECIMAL(19,0) NOT NULL
);

CREATE SEQUENCE IF NOT EXISTS pm_globpswdprof_seq;
CREATE TABLE IF NOT EXISTS pm_globalpasswordpolicyprofile (
    id BIGINT PRIMARY KEY,
    userprofileid BIGINT,
    defaultprofile VARCHAR(255)
);

CREATE SEQUENCE IF NOT EXISTS pm_userpasswordhistory_seq;
CREATE TABLE IF NOT EXISTS pm_userpasswordhistory (
    id BIGINT PRIMARY KEY,
    userid DECIMAL(19,0) NOT NULL,
    rememberedpassword VARCHAR(255) NOT NULL,
    created TIMESTAMP NOT NULL
);

CREATE SEQUENCE IF NOT EXISTS pm_usrpswdpolicyprof_seq;
CREATE TABLE IF NOT EXISTS pm_userpasswordpolicyprofile (
    id BIGINT PRIMARY KEY,
    profilekey VARCHAR(255) NOT NULL,
    changepasswordtime BIGINT,
    minpasswordlength BIGINT NOT NULL,
    maxpasswordlength BIGINT NOT NULL,
    requirevariablelettersize BOOLEAN NOT NULL,
    requirenumbers BOOLEAN NOT NULL,
    requirespecialcharacters BOOLEAN NOT NULL,
    numrememberedpasswords BIGINT,
    blockafterloginattempts BIGINT,
    unblockafter BIGINT,
    sendunblockingemail BOOLEAN NOT NULL,
    priority BIGINT NOT NULL,
    forcepasschange BOOLEAN NOT NULL,
    allowuniversalpasswordlogin BOOLEAN NOT NULL,
    checkpasswordagainstdictionary BOOLEAN NOT NULL,
    requiremfa BOOLEAN NOT NULL
);

CREATE SEQUENCE IF NOT EXISTS pm_userpswdprofileassign_seq;
CREATE TABLE IF NOT EXISTS pm_userpswdprofileassign (
    id BIGINT PRIMARY KEY,
    userprofileid BIGINT NOT NULL,
    groupid DECIMAL(19,0) NOT NULL
);

CREATE SEQUENCE IF NOT EXISTS pm_organizationalunits_tr_id_seq;
CREATE TABLE IF NOT EXISTS pm_organizationalunits_tr (
    id BIGINT PRIMARY KEY,
    locale VARCHAR(255),
    value VARCHAR(1024),
    translated_entity_id BIGINT,
    translated_field_type VARCHAR(255) NOT NULL
);

CREATE SEQUENCE IF NOT EXISTS pm_positions_tr_id_seq;
CREATE TABLE IF NOT EXISTS pm_positions_tr (
    id BIGINT PRIMARY KEY,
    locale VARCHAR(255),
    value VARCHAR(1024),
    translated_entity_id BIGINT,
    translated_field_type VARCHAR(255) NOT NULL
);

CREATE SEQUENCE IF NOT EXISTS pm_userpasswpolprof_tr_id_seq;
CREATE TABLE IF NOT EXISTS pm_userpasswordpolicyprof_tr (
    id BIGINT PRIMARY KEY,
    locale VARCHAR(255),
    value VARCHAR(1024),
    translated_entity_id BIGINT,
    translated_field_type VARCHAR(255) NOT NULL
);

