-- Data source declarations and their user categories (entities com.valdador.pwfl.datasource.dao.*).
create sequence if not exists pm_datasource_category_id_seq start 1 increment 50;
create table if not exists pm_datasource_category (
    id int8 not null,
    name varchar(255) not null,
    primary key (id)
);
create table if not exists pm_datasource_declaration (
    id varchar(255) not null,
    type varchar(255) not null,
    name varchar(255),
    description varchar(4000),
    operation varchar(255),
    replace_semicolons_char varchar(255),
    allow_cache boolean,
    cache_expiration_delay_sec int8,
    category_id int8,
    parameters bytea,
    primary key (id)
);
