-- Search views of the users and their search variables, shares and translations
-- (hibernate/UserSearchViewTable.hbm.xml, UserSearchViewProtectionTable.hbm.xml, AdvanceSearchVariableTable.hbm.xml,
-- entity com.valdador.pwfl.translation.configElements.UserSearchViewTranslation).
create sequence if not exists pm_usersearchviews_id_seq start 1 increment 1;
create table if not exists pm_usersearchviews (
    id int8 not null,
    viewname varchar(255),
    viewdescr varchar(4000),
    accesslevel varchar(255),
    source varchar(255),
    username varchar(255),
    view_values text,
    showformonresult varchar(255),
    acceptmanytasks varchar(255),
    acceptfromallpages varchar(255),
    showsearchresultonresult varchar(255),
    iconname varchar(255),
    iconcolor varchar(255),
    searchformmodel text,
    showonlylatestactivitydetails boolean,
    enabledocumentzipexport boolean,
    primary key (id)
);
create sequence if not exists pm_usersearchviews_protection_id_seq start 1 increment 1;
create table if not exists pm_usersearchviews_protection (
    id int8 not null,
    viewid int8,
    shareuserid varchar(255),
    isgroup varchar(255),
    permissionlevel varchar(255),
    primary key (id)
);
create sequence if not exists pm_usersearchviews_tr_id_seq start 1 increment 50;
create table if not exists pm_usersearchviews_tr (
    id int8 not null,
    locale varchar(255),
    translated_field_type varchar(255) not null,
    value varchar(1024),
    translated_entity_id int8,
    primary key (id)
);
create sequence if not exists pm_advancesearchvariables_id_seq start 1 increment 1;
create table if not exists pm_advancesearchvariables (
    id int8 not null,
    viewid varchar(255),
    name varchar(255),
    value varchar(4000),
    value2 varchar(4000),
    sorttype varchar(255),
    position varchar(255),
    active varchar(255),
    uppercase varchar(255),
    searchmode varchar(255),
    showfilter varchar(255),
    disablefilter varchar(255),
    primary key (id)
);
