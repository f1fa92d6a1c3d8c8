-- Redirections of activities from a user to other users and groups (entity
-- com.valdador.pwfl.workflow.activity.ActivityRedirection; users/groups: usertable/grouptable objectid).
create sequence if not exists pm_activity_redirection_id_seq start 1 increment 50;
create table if not exists pm_activity_redirection (
    id int8 not null,
    source_user_id int8 not null,
    processdefid varchar(255) not null,
    activitydefid varchar(255) not null,
    primary key (id)
);
create table if not exists pm_activity_redirection_users (
    redirection_id int8 not null,
    user_id int8 not null,
    primary key (redirection_id, user_id)
);
create table if not exists pm_activity_redirection_groups (
    redirection_id int8 not null,
    group_id int8 not null,
    primary key (redirection_id, group_id)
);
