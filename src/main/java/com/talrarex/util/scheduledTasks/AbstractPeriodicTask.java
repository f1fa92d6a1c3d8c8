/*
 * Base for a scheduled task that knows its next run time and can sit in a delay queue. time holds
 * the next run as epoch milliseconds, and getDelay and compareTo order tasks by it. reschedule
 * computes the following time according to planMode: stepping by a period within optional working
 * hours, a fixed time some days before month end, or a CRON expression. It then rereads the task's
 * database row to decide whether the task stays scheduled, and optionally stores the new time
 * there. Subclasses fill the plan fields and supply getId.
 */
package com.talrarex.util.scheduledTasks;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.MINUTES;

import com.talrarex.database.scheduledTasks.PeriodUnit;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.scheduling.support.CronExpression;

@Slf4j
public abstract class AbstractPeriodicTask<T extends AbstractTask> implements Delayed {

    protected PlanMode planMode;
    /**
     * Next run time in epoch milliseconds; each planner below overwrites it.
     */
    protected long time;
    protected Long period;
    protected PeriodUnit periodUnit;
    protected Integer startingHour;
    protected Integer endingHour;
    protected Integer daysFromMonthEnd;
    protected Integer targetHour;
    protected Integer targetMinute;
    protected String cronExpression;

    private static final long MILIS_IN_HOUR = 60 * 60 * 1000;
    /**
     * 15 minutes, i.e. 900,000 ms, used as the retry delay whenever a CRON expression cannot
     * produce a time.
     */
    private static final long CRON_ERROR_DELAY = MILLISECONDS.convert(15, MINUTES);

    protected final T task;

    public AbstractPeriodicTask(T task) {
        this.task = task;
    }

    public abstract Long getId();

    @Override
    public long getDelay(TimeUnit unit) {
        // The delay turns negative once time has passed, which is what makes the task due.
        return unit.convert(time - System.currentTimeMillis(), MILLISECONDS);
    }

    public T getTask() {
        return task;
    }

    @Override
    public int compareTo(Delayed o) {
        if (o == this) {
            return 0;
        }
        // The difference is reduced to -1, 0 or 1, so a task due sooner sorts first.
        long d = (getDelay(TimeUnit.MILLISECONDS) - o.getDelay(TimeUnit.MILLISECONDS));
        return (d == 0) ? 0 : ((d < 0) ? -1 : 1);
    }

    public boolean isNowInWorkingHoursBounds() {
        return isInWorkingHoursBounds(DateTime.now());
    }

    /**
     *
     * @return Return <code>true</code> if task should be scheduled next time,
     * return <code>false</code> if task should be removed permanently
     */
    public boolean reschedule(boolean updateTimeInBase) {
        // The new time is computed before the database row is read. The period and unit copied
        // from the row below therefore take effect only from the next reschedule on.
        calculateTime();
        try {
            ScheduledTasksTable task = ScheduledTasksTableDAO.get(getId());
            if (task.getIs_active()) {
                this.period = task.getPeriodValue();
                this.periodUnit = task.getPeriodUnit();
                // RUN_ONCE returns false only after the active check, so an active run-once task
                // is removed without a stored next run.
                if (planMode == PlanMode.RUN_ONCE) {
                    return false;
                }
                if (updateTimeInBase) {
                    task.setNext_run(new Date(time));
                    ScheduledTasksTableDAO.update(task);
                }
            } else {
                log.info("Zadanie nie jest aktywne - nie obliczam nowej daty uruchomienia.");
                return false;
            }
            return true;
        } catch (Exception e) {
            log.error(e.getLocalizedMessage(), e);
            return true;
        }


    }

    public long getTime() {
        return time;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    private void calculateTime() {
        switch (planMode) {
            case PERIODIC:
                planNextPeriodicExecution();
                break;
            case AT_THE_END_OF_MONTH:
                planNextMonthEndExecution();
                break;
            case CRON:
                planNextCronExecution();
                break;
            case RUN_ONCE:
                break;
            default:
                throw new IllegalStateException("Unsupported plan mode: " + planMode);
        }
        // The date is formatted only when trace logging is on.
        if (planMode != PlanMode.RUN_ONCE && log.isTraceEnabled()) {
            var newExecutionDate = new java.util.Date(time);
            var dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            var formattedNewExecutionDate = dateFormat.format(newExecutionDate);
            log.trace("Next calculated execution time (task id {}): {}", getId(), formattedNewExecutionDate);
        }
    }

    private void planNextPeriodicExecution() {
        DateTime now = DateTime.now();
        DateTime next = new DateTime(time);

        // Starting from the previous planned time, whole periods are added until the result is
        // strictly after now and inside the working hours. A time in the past therefore skips
        // every missed run.
        while (isBeforeOrEqual(next, now) || !isInWorkingHoursBounds(next)) {
            next = periodUnit.addPeriod(next, period);
        }

        // For periods over 2 * MILIS_IN_HOUR (7,200,000), the result shifts by one hour when the
        // zone offset differs between now and the new time. Example: with now at +1 h (3,600,000)
        // and next at +2 h (7,200,000), nowOffset < nextOffset, so next moves back one hour.
        if (period > 2 * MILIS_IN_HOUR) {
            DateTimeZone dateTimeZone = DateTimeZone.getDefault();
            int nowOffset = dateTimeZone.getOffset(now.getMillis());
            int nextOffset = dateTimeZone.getOffset(next.getMillis());
            if (nowOffset > nextOffset) {
                next = next.plusHours(1);
            } else if (nowOffset < nextOffset) {
                next = next.minusHours(1);
            }
        }

        time = next.getMillis();
    }

    private void planNextMonthEndExecution() {
        DateTime now = DateTime.now();
        // Example with daysFromMonthEnd 2 in a 30-day month: the last day at
        // targetHour:targetMinute, minus 2 days, gives the 28th.
        DateTime estimatedTarget = now.dayOfMonth().withMaximumValue()
                .withTime(targetHour, targetMinute, 0, 0)
                .minusDays(daysFromMonthEnd);

        // A target equal to now still counts as upcoming.
        if (isBeforeOrEqual(now, estimatedTarget)) {
            time = estimatedTarget.getMillis();
            return;
        }

        // Continuing the example, the 28th plus one month lands in a 31-day month, whose last day
        // minus 2 gives the 29th. The hour and minute carry over from estimatedTarget.
        DateTime nextTarget = estimatedTarget.plusMonths(1).dayOfMonth().withMaximumValue()
                .minusDays(daysFromMonthEnd);
        time = nextTarget.getMillis();
    }

    private void planNextCronExecution() {
        CronExpression cron;
        try {
            cron = CronExpression.parse(cronExpression);
        } catch (IllegalArgumentException e) {
            log.error("Invalid CRON expression [{}] for task [{}]", cronExpression, getId(), e);
            time = System.currentTimeMillis() + CRON_ERROR_DELAY;
            return;
        } catch (Exception e) {
            log.error("Error occurred while parsing CRON expression [{}] for task [{}]",
                    cronExpression, getId(), e);
            time = System.currentTimeMillis() + CRON_ERROR_DELAY;
            return;
        }

        // The next match is computed in the system default zone.
        var now = ZonedDateTime.now(ZoneId.systemDefault());
        var next = cron.next(now);

        // A valid expression with no future match also retries after CRON_ERROR_DELAY instead of
        // dropping the task.
        if (next == null) {
            log.warn("CRON expression [{}] did not produce next execution time for task id [{}], trying in 15 minutes",
                    cronExpression, getId());
            time = System.currentTimeMillis() + CRON_ERROR_DELAY;
        } else {
            time = next.toInstant().toEpochMilli();
        }
    }

    private boolean isBeforeOrEqual(DateTime next, DateTime now) {
        return next.isBefore(now) || next.isEqual(now);
    }

    private boolean isInWorkingHoursBounds(DateTime next) {
        // Working hours limit only PERIODIC plans, and only when both hours are set.
        if (planMode != PlanMode.PERIODIC) {
            return true;
        }

        if(startingHour == null || endingHour == null) {
            return true;
        }

        int currentHour = next.getHourOfDay();
        // Bounds compare the hour of day, start inclusive and end exclusive. With start 8 and end
        // 17, hours 8–16 pass. When start ≥ end the window wraps midnight, so start 22 and end 6
        // accept 22, 23 and 0–5, and equal bounds accept every hour.
        if (startingHour < endingHour) {
            return (startingHour <= currentHour && currentHour < endingHour);
        } else {
            return (startingHour <= currentHour || currentHour < endingHour);
        }
    }

}
