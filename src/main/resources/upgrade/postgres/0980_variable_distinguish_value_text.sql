-- pm_variable_distinguish.variablevalue holds a distinction's JSON condition list (DistinctionTasks writes it when it
-- converts the old two-value form; two conditions already pass 255 characters), so it is text.
ALTER TABLE pm_variable_distinguish ALTER COLUMN variablevalue TYPE TEXT;
