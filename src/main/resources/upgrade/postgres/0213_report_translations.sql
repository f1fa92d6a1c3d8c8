-- Translations of report names and descriptions (entity com.valdador.pwfl.translation.configElements.ReportTranslation).
create sequence if not exists pm_reports_tr_id_seq start 1 increment 50;
create table if not exists pm_reports_tr (
    id int8 not null,
    locale varchar(255),
    value varchar(1024),
    translated_entity_id int8,
    translated_field_type varchar(255) not null,
    primary key (id)
);
