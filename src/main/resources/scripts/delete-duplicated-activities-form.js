/* Parameter form of a scheduled task in the administration UI (UI fragment SCHEDULED_TASK). The user interface that
   runs this script is not part of this back end; the task reads its parameters on the server. */
