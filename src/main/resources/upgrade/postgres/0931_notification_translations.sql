-- Translations of notification definitions (entity com.valdador.pwfl.translation.configElements.NotificationDefTranslation,
-- translatedEntity = pm_notificationdef), as the other *_tr translation tables.
create sequence if not exists pm_notificationdef_tr_id_seq start 1 increment 50;
create table if not exists pm_notificationdef_tr (
    id int8 not null,
    locale varchar(255),
    translated_field_type varchar(255) not null,
    value varchar(1024),
    translated_entity_id int8,
    primary key (id)
);
