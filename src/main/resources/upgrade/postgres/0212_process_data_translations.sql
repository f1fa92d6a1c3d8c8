-- Translations of process settings (entity com.valdador.pwfl.workflow.process.ProcessDataTranslation).
create sequence if not exists pm_process_data_tr_id_seq start 1 increment 50;
create table if not exists pm_process_data_tr (
    id int8 not null,
    locale varchar(255),
    value varchar(1024),
    translated_entity_id int8,
    translated_field_type varchar(255) not null,
    primary key (id)
);
