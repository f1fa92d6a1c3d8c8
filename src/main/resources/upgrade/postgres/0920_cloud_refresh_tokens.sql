-- OAuth2 refresh tokens of the Google Drive and Microsoft Graph API configurations
-- (entities com.valdador.pwfl.google.drive.GoogleDriveRefreshToken, com.valdador.pwfl.microsoft.graph.MicrosoftGraphRefreshToken).
create sequence if not exists pm_google_drive_refresh_token_id_seq start 1 increment 50;
create table if not exists pm_google_drive_refresh_token (
    id int8 not null,
    googleapiauthid varchar(255) not null,
    refreshtoken varchar(4000),
    primary key (id)
);
create sequence if not exists pm_microsoft_graph_refresh_token_id_seq start 1 increment 50;
create table if not exists pm_microsoft_graph_refresh_token (
    id int8 not null,
    microsoftgraphapiauthid varchar(255) not null,
    refreshtoken varchar(4000),
    primary key (id)
);
