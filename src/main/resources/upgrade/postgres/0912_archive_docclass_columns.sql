-- Columns of pm_docclasses that DocumentClass and DocClassTable read (index path, expiration date)
-- where the table was made before 0899 declared them.
ALTER TABLE pm_docclasses ADD COLUMN IF NOT EXISTS docclassindexpath VARCHAR(255);
ALTER TABLE pm_docclasses ADD COLUMN IF NOT EXISTS expiration_date TIMESTAMP;
