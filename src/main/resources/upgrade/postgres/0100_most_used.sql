-- Most used statistics of the dashboard (com.valdador.pwfl.dashboard.internal.gadget.mostUsed:
-- MostUsed, MostUsedBanned). Sequences step by 50, the allocation size of the entities' generators.
CREATE SEQUENCE IF NOT EXISTS pm_most_used_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_most_used (
    id BIGINT PRIMARY KEY,
    userid VARCHAR(255),
    type VARCHAR(64),
    param VARCHAR(1024),
    count BIGINT,
    CONSTRAINT unique_most_used UNIQUE (userid, type, param)
);

CREATE SEQUENCE IF NOT EXISTS pm_most_used_banned_id_seq INCREMENT BY 50;
CREATE TABLE IF NOT EXISTS pm_most_used_banned (
    id BIGINT PRIMARY KEY,
    userid VARCHAR(255),
    type VARCHAR(64),
    param VARCHAR(1024),
    CONSTRAINT unique_most_used_banned UNIQUE (userid, type, param)
);
