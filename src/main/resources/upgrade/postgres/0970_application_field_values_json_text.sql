-- Applications: pm_application_field_values.value_json as text. The entity ApplicationFieldValue maps it with the JSON
-- string type (a String the driver sends as character varying), which PostgreSQL does not write into the JSONB column
-- of 0101, so every instance save failed. Values already stored are kept as their JSON text.
alter table pm_application_field_values alter column value_json type text using value_json::text;
