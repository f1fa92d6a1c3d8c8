-- Calendar: user, process, view and external calendars, their shares and translations, events
-- (with participants, resources and exclusions of recurring events), calendar sets, default
-- calendar share links, resources and resource groups with their shares, process reservations of
-- resources. Made from the entities' @Table/@Column annotations (Hibernate schema export,
-- PostgreSQL dialect; foreign keys left out, as in 0899). Each statement is skipped when its
-- table, sequence or index already exists.
create sequence if not exists pm_cal_res_gr_tr_id_seq start 1 increment 50;
create sequence if not exists pm_cal_res_tr_id_seq start 1 increment 50;
create sequence if not exists pm_calendar_res_group_id_seq start 1 increment 50;
create sequence if not exists pm_calendar_res_share_id_seq start 1 increment 50;
create sequence if not exists pm_calendar_resource_id_seq start 1 increment 50;
create sequence if not exists pm_calendar_set_id_seq start 1 increment 50;
create sequence if not exists pm_calendar_set_share_id_seq start 1 increment 50;
create sequence if not exists pm_def_cal_share_link_id_seq start 1 increment 50;
create sequence if not exists pm_ext_cal_share_id_seq start 1 increment 50;
create sequence if not exists pm_ext_cal_tr_id_seq start 1 increment 50;
create sequence if not exists pm_external_cal_events_id_seq start 1 increment 50;
create sequence if not exists pm_external_calendars_id_seq start 1 increment 50;
create sequence if not exists pm_proc_cal_criteria_id_seq start 1 increment 50;
create sequence if not exists pm_proc_cal_share_id_seq start 1 increment 50;
create sequence if not exists pm_proc_cal_tr_id_seq start 1 increment 50;
create sequence if not exists pm_process_cal_res_rsrv_id_seq start 1 increment 50;
create sequence if not exists pm_process_calendars_id_seq start 1 increment 50;
create sequence if not exists pm_recurrence_event_excl_id_seq start 1 increment 50;
create sequence if not exists pm_user_calendar_events_id_seq start 1 increment 50;
create sequence if not exists pm_user_calendar_share_id_seq start 1 increment 50;
create sequence if not exists pm_user_calendars_id_seq start 1 increment 50;
create sequence if not exists pm_usr_cal_tr_id_seq start 1 increment 50;
create sequence if not exists pm_view_cal_tr_id_seq start 1 increment 50;
create sequence if not exists pm_view_calendar_share_id_seq start 1 increment 50;
create sequence if not exists pm_view_calendars_id_seq start 1 increment 50;
create table if not exists pm_cal_res_group_translations (id int8 not null, locale varchar(255), translated_field_type varchar(255) not null, value varchar(1024), translated_entity_id int8, primary key (id));
create table if not exists pm_cal_res_translations (id int8 not null, locale varchar(255), translated_field_type varchar(255) not null, value varchar(1024), translated_entity_id int8, primary key (id));
create table if not exists pm_calendar_resource (id int8 not null, allow_overlapping_events varchar(255) not null, description varchar(255), inactive boolean, name varchar(255) not null, resource_group_id int8, primary key (id));
create table if not exists pm_calendar_resource_group (id int8 not null, description varchar(255), name varchar(255) not null, parent_resource_group_id int8, primary key (id));
create table if not exists pm_calendar_resource_share (id int8 not null, group_id int8, resource_id int8, resource_group_id int8, user_id int8, primary key (id));
create table if not exists pm_calendar_set (id int8 not null, name varchar(255), share_link_id varchar(255), owner_id int8 not null, primary key (id));
create table if not exists pm_calendar_set_calendars (calendar_set_id int8 not null, calendar_type varchar(255) not null, id int8 not null);
create table if not exists pm_calendar_set_share (id int8 not null, calendar_set_id int8 not null, group_id int8, user_id int8, primary key (id));
create table if not exists pm_default_calendar_share_link (id int8 not null, share_link_id varchar(255) not null, user_id int8 not null, primary key (id));
create table if not exists pm_external_cal_translations (id int8 not null, locale varchar(255), translated_field_type varchar(255) not null, value varchar(1024), translated_entity_id int8, primary key (id));
create table if not exists pm_external_calendar_events (id int8 not null, all_day boolean not null, description varchar(4000), end_datetime_utc timestamp not null, name varchar(255), recurrence_pattern varchar(255), start_datetime_utc timestamp not null, time_zone varchar(255), calendar_id int8 not null, primary key (id));
create table if not exists pm_external_calendar_share (id int8 not null, calendar_id int8 not null, group_id int8, user_id int8, primary key (id));
create table if not exists pm_external_calendars (id int8 not null, color varchar(255), last_sync_time timestamp, name varchar(255), share_link_id varchar(255), sync_interval_minutes int4, url varchar(255), owner_id int8 not null, primary key (id));
create table if not exists pm_proc_cal_translations (id int8 not null, locale varchar(255), translated_field_type varchar(255) not null, value varchar(1024), translated_entity_id int8, primary key (id));
create table if not exists pm_process_cal_res_reservation (id int8 not null, all_day boolean not null, end_datetime_utc timestamp not null, name_template varchar(255), start_datetime_utc timestamp not null, resource_id int8 not null, process_id int8 not null, primary key (id));
create table if not exists pm_process_calendar_criteria (id int8 not null, operator varchar(255) not null, type varchar(255) not null, value varchar(255) not null, variable_id varchar(255) not null, calendar_id int8 not null, primary key (id));
create table if not exists pm_process_calendar_share (id int8 not null, calendar_id int8 not null, group_id int8, user_id int8, primary key (id));
create table if not exists pm_process_calendars (id int8 not null, all_day boolean not null, allow_holidays boolean, allow_saturdays boolean, allow_workdays boolean, color varchar(255), description_template varchar(1000), duration_minutes int8, name varchar(255), name_template varchar(255), name_template_day varchar(255), name_template_month varchar(255), name_template_week varchar(255), process_create_type varchar(255) not null, process_def_id varchar(255) not null, share_link_id varchar(255), variable_id_end_date_time varchar(255), variable_id_start_date_time varchar(255) not null, owner_id int8 not null, primary key (id));
create table if not exists pm_recurrence_event_exclusion (id int8 not null, all_day boolean not null, end_datetime_utc timestamp not null, start_datetime_utc timestamp not null, event_id int8 not null, primary key (id));
create table if not exists pm_user_cal_event_participant (id int8 not null, status varchar(255) not null, event_id int8 not null, user_id int8 not null, primary key (id));
create table if not exists pm_user_calendar_events (id int8 not null, all_day boolean not null, cancelled boolean, description varchar(1000), duration_minutes int4, end_datetime_utc timestamp not null, hidden boolean, name varchar(255), recurrence_pattern varchar(255), start_datetime_utc timestamp not null, time_zone varchar(255) not null, calendar_id int8, owner_id int8 not null, primary key (id));
create table if not exists pm_user_calendar_events_res (user_calendar_event_id int8 not null, resource_id int8 not null);
create table if not exists pm_user_calendar_res_group (user_calendar_id int8 not null, resource_group_id int8 not null);
create table if not exists pm_user_calendar_share (id int8 not null, permission_level varchar(255) not null, calendar_id int8 not null, group_id int8, user_id int8, primary key (id));
create table if not exists pm_user_calendar_translations (id int8 not null, locale varchar(255), translated_field_type varchar(255) not null, value varchar(1024), translated_entity_id int8, primary key (id));
create table if not exists pm_user_calendars (id int8 not null, color varchar(255), name varchar(255), share_link_id varchar(255), owner_id int8 not null, primary key (id));
create table if not exists pm_view_calendar_share (id int8 not null, calendar_id int8 not null, group_id int8, user_id int8, primary key (id));
create table if not exists pm_view_calendar_translations (id int8 not null, locale varchar(255), translated_field_type varchar(255) not null, value varchar(1024), translated_entity_id int8, primary key (id));
create table if not exists pm_view_calendars (id int8 not null, all_day boolean not null, color varchar(255), description_template varchar(1000), duration_minutes int8, name varchar(255), name_template varchar(255), name_template_day varchar(255), name_template_month varchar(255), name_template_week varchar(255), share_link_id varchar(255), variable_id_end_date_time varchar(255), variable_id_start_date_time varchar(255) not null, owner_id int8 not null, view_id int8 not null, primary key (id));
create unique index if not exists UKfwwh68auu1sm2u57e54xibx8d on pm_external_calendars (share_link_id);
create unique index if not exists UKhvfx9d4q6pb6ojj7ry59wwxn9 on pm_process_calendars (share_link_id);
create unique index if not exists UKrqymdmjq4mavs5ssjc6mljhow on pm_user_calendars (share_link_id);
create unique index if not exists UK52qtbo74bq7lkyreuo0ilejmd on pm_view_calendars (share_link_id);
