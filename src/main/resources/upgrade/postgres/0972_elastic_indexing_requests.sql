-- Elasticsearch: the indexing queue pm_elastic_indexing_req of the entity com.valdador.pwfl.elastic.ElasticIndexingRequest
-- (ElasticIndexingQueueDaoImpl and the selectors read and lock it; its ids come from pm_elastic_missing_docs_id_seq of
-- 0899), which no earlier script created. Skipped where it exists.
create table if not exists pm_elastic_indexing_req (id int8 not null, activityId varchar(255), addedAt timestamp, indexedAt timestamp, markedAsError boolean, priority int4, processId varchar(255), toDelete boolean, visibleToQueue boolean, primary key (id));
