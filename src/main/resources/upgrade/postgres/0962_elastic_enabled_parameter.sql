-- The system parameter Elastic.Enabled (DefinedSystemParameter.ELASTIC_ENABLED, default off): the indexer's tasks read
-- it as a row and switch it (IndexProcessesAndActivitiesTask, ElasticHealthCheckTimerTask), so it must exist.
INSERT INTO pm_systemparameters (id, parameterkey, parametervalue, parametertype, hidden, removable, waitingforrestart)
SELECT nextval('pm_systemparameters_id_seq'), 'Elastic.Enabled', 'false', 'BOOLEAN', FALSE, FALSE, FALSE
WHERE NOT EXISTS (SELECT 1 FROM pm_systemparameters WHERE parameterkey = 'Elastic.Enabled');
