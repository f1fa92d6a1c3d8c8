-- Tables of the dashboard entities (dashboard.internal: UserDashboard, DashboardGadget, DashboardGadgetProperty,
-- DefaultDashboard, sharing.DashboardShare, UserDashboardTranslation), made from their @Table/@Column annotations
-- (Hibernate schema export, PostgreSQL dialect; foreign keys left out). Sequences step 50 = allocationSize of
-- their @SequenceGenerator. pm_dashboard_systemgadgetprop and its sequence come from 0899.
create sequence if not exists pm_dashboard_id start 1 increment 50;
create sequence if not exists pm_dashboard_gadget_id start 1 increment 50;
create sequence if not exists pm_dashboard_gadgetprop_id start 1 increment 50;
create sequence if not exists pm_dashboard_default_id start 1 increment 50;
create sequence if not exists pm_dashboard_share_id_seq start 1 increment 50;
create sequence if not exists pm_dashboard_tr_id_seq start 1 increment 50;
create table if not exists pm_dashboard (id int8 not null, abbreviation varchar(255), color varchar(255) not null, created timestamp not null, description varchar(255), hidecopybutton boolean not null, name varchar(100) not null, owner_id int8 not null, primary key (id));
create unique index if not exists UKiq4uy0gouol51hovwi3xbnngt on pm_dashboard (owner_id, name);
create table if not exists pm_dashboard_default (id int8 not null, system_dashboard_id varchar(255), dashboard_id int8, group_id int8, user_id int8, primary key (id));
create table if not exists pm_dashboard_gadget (id int8 not null, "key" varchar(255) not null, collapsed boolean not null, height int4, positionX int4 not null, positionY int4 not null, width int4, dashboard_id int8 not null, primary key (id));
create table if not exists pm_dashboard_gadgetprop (id int8 not null, name varchar(100) not null, value varchar(4000), gadget_id int8 not null, primary key (id));
create table if not exists pm_dashboard_share (type varchar(31) not null, id int8 not null, dashboard_id int8 not null, group_id int8, user_id int8, primary key (id));
create table if not exists pm_dashboard_translations (id int8 not null, locale varchar(255), translated_field_type varchar(255) not null, value varchar(1024), translated_entity_id int8, primary key (id));
