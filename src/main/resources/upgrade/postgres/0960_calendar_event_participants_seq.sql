-- Calendar: the id sequence of the participants of user calendar events (pm_user_cal_event_participant,
-- entity calendar.user.UserCalendarEventParticipantEntity), which 0910 left out. Skipped when it exists.
create sequence if not exists pm_usrcaleventprtcpnt_id_seq start 1 increment 50;
