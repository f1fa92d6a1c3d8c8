-- Tables of the file grant entities of Google Drive (google.drive GoogleDriveFileGrant) and OneDrive
-- (microsoft.graph.onedrive OneDriveItemGrant), made from their @Table/@Column annotations (Hibernate schema
-- export, PostgreSQL dialect; foreign keys left out). Sequences step 50 = allocationSize of their @SequenceGenerator.
create sequence if not exists pm_google_drive_file_grant_id_seq start 1 increment 50;
create sequence if not exists pm_one_drive_item_grant_id_seq start 1 increment 50;
create table if not exists pm_google_drive_file_grant (id int8 not null, active boolean not null, email varchar(255) not null, type varchar(255) not null, fileid int8 not null, primary key (id));
create unique index if not exists pm_google_drive_file_grant_file_email on pm_google_drive_file_grant (fileid, email);
create table if not exists pm_one_drive_item_grant (id int8 not null, email varchar(255) not null, requireSignInToView boolean, type varchar(255) not null, url varchar(255), fileid int8 not null, primary key (id));
create unique index if not exists pm_one_drive_item_grant_file_email on pm_one_drive_item_grant (fileid, email);
