-- Comments: pm_comments is mapped by com.talrarex.database.CommentsTable (0899: processid, activityid, timestamp) and by
-- com.valdador.pwfl.workflow.process.Comment, which also reads and writes these columns (the text as long as
-- CommentServiceImpl cuts it, 4000). Skipped where they exist.
alter table pm_comments add column if not exists processdefid varchar(255);
alter table pm_comments add column if not exists activitydefid varchar(255);
alter table pm_comments add column if not exists userid varchar(255);
alter table pm_comments add column if not exists comment varchar(4000);
alter table pm_comments add column if not exists commentdate timestamp;
