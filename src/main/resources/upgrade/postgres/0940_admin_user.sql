-- The administrator account "admin" that the program takes for granted (scheduled tasks run as
-- admin, only admin edits hidden system parameters and signs in while the licence is invalid, the
-- permissions of admin cannot be taken away): a user of the engine's usertable (0000) with the
-- right "system" in full (pm_rights, 0899: right type 0 on a level grants every level below it,
-- as PermissionsService grants the module "System"). The initial password is "admin", stored as
-- the engine's password digest (MD5, Base64); change it after the first sign-in. The object id
-- lies below the engine's object id counter (it starts at 1000000), so the engine never hands it
-- out again. Runs after 0899, which creates pm_rights.
INSERT INTO usertable (objectid, objectversion, userid, passwd, active)
SELECT 1, 0, 'admin', 'ISMvKXpXpadDiUoOSoAfww==', TRUE
WHERE NOT EXISTS (SELECT 1 FROM usertable WHERE userid = 'admin');

INSERT INTO pm_rights (id, is_resource_a_group, right_level, resource_id, right_type)
SELECT nextval('pm_rights_id_seq'), FALSE, 'system', 'admin', 0
WHERE NOT EXISTS (SELECT 1 FROM pm_rights WHERE resource_id = 'admin' AND is_resource_a_group = FALSE
    AND right_level = 'system');
