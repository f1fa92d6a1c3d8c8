/*
 * Runs one stored scheduled task around the invocation that AbstractTask performs through the
 * class name, method name and arguments supplied here. beforeExecute loads the task row by id,
 * marks it as processing, saves a history record and MDC keys when history is kept, and checks
 * that the configured method exists and fits the stored parameters. afterExecute reloads the row,
 * clears the processing flag, turns off run-once tasks and, when history is kept, records the
 * outcome and mails failure notices. The history object and the fields set in beforeExecute are
 * shared with afterExecute and the getters, so beforeExecute must run first. afterExecute always
 * ends by logging an audit entry.
 */
package com.talrarex.util.scheduledTasks;

import com.google.common.collect.ImmutableMap;
import com.talrarex.database.scheduledTasks.ScheduledTaskHistory;
import com.talrarex.database.scheduledTasks.ScheduledTasksTable;
import com.talrarex.database.scheduledTasks.dao.ScheduledTaskHistoryDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksParameterDAO;
import com.talrarex.database.scheduledTasks.dao.ScheduledTasksTableDAO;
import com.talrarex.util.scheduledTasks.logging.TaskMDCBasedAppender;
import com.valdador.pwfl.administration.email.EmailInfo;
import com.valdador.pwfl.administration.email.EmailMessage;
import com.valdador.pwfl.administration.email.EmailService;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskInstanceInfo;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskMethodDto;
import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskResult;
import com.valdador.pwfl.administration.scheduledtask.exception.ScheduledTaskNotAvailableException;
import com.valdador.pwfl.administration.scheduledtask.info.PlanMode;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskHistoryInfo;
import com.valdador.pwfl.administration.scheduledtask.info.ScheduledTaskInfoService;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskEntityMethodValidator;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskMethodFinder;
import com.valdador.pwfl.administration.scheduledtask.service.ScheduledTaskMethodHelper;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.service.EmailSupportService;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.component.InvokeComponentException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.SpringContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.MDC;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Safelist;

@Slf4j
public class Task extends AbstractTask {

    /**
     * Classpath path of the failure email template, looked up once for each recipient's locale.
     */
    private static final String SCHEDULED_TASK_FAILED_TEMPLATE_PATH = "/templates/scheduledTaskFailedTemplate";

    /**
     * Key of the task row; every DAO and history lookup in this class uses it.
     */
    private final Long id;

    /**
     * Created in beforeExecute and completed in afterExecute, but only saved when the row's
     * saveHistory flag is true.
     */
    protected ScheduledTaskHistory history;

    /**
     * Filled from the task row in beforeExecute and null until then, so getName throws a
     * NullPointerException if it is called earlier.
     */
    private ScheduledTaskInstanceInfo instanceInfo;
    private String className;
    private String methodName;
    /**
     * May be null, which getMaxWorkingMinutes reports as an empty Optional.
     */
    private Long maxWorkingMinutes;

    /**
     * Only stores the values; no database access happens until beforeExecute.
     */
    public Task(Long id, Long maxWorkingMinutes) {
        this.id = id;
        this.maxWorkingMinutes = maxWorkingMinutes;
    }

    @Override
    protected void beforeExecute() throws Exception {
        // Loaded with its parameters so that validateExecutionConstraints can check them against
        // the method.
        ScheduledTasksTable persistentTask = ScheduledTasksTableDAO.getWithParameters(id);
        history = new ScheduledTaskHistory();
        Date now = new Date();
        // The processing flag and last run time are written before validation, so they are already
        // stored even if the check below throws.
        persistentTask.setIs_processing(true);
        persistentTask.setLast_run(now);
        ScheduledTasksTableDAO.updateStatus(persistentTask);

        instanceInfo = persistentTask.toScheduledTaskInstanceInfo();
        className = persistentTask.getClass_name();
        methodName = persistentTask.getMethod_name();

        // A null saveHistory is treated as false.
        if (persistentTask.getSaveHistory() != null && persistentTask.getSaveHistory()) {
            history.setTask(persistentTask);
            history.setStartDate(now);
            // The history row is saved at start with no finish date; afterExecute sets the finish
            // date and saves it again.
            ScheduledTaskHistoryDAO.save(history);
            // These three keys tag this thread's log output with the run, and afterExecute removes
            // the same three keys.
            MDC.put("taskStart", history.getStartDate());
            MDC.put("historyId", history.getId());
            MDC.put("taskId", persistentTask.getId());
        }

        validateExecutionConstraints(persistentTask);
    }

    /**
     * Looks up the method for the entity through ScheduledTaskMethodFinder and throws
     * ScheduledTaskNotAvailableException when none is found, then has the validator compare the
     * entity's parameters with that method.
     */
    protected void validateExecutionConstraints(ScheduledTasksTable entity) throws Exception {
        ScheduledTaskMethodFinder methodFinder = SpringContext.getBean(ScheduledTaskMethodFinder.class);
        ScheduledTaskEntityMethodValidator methodValidator = SpringContext.getBean(ScheduledTaskEntityMethodValidator.class);

        // The message uses className and methodName, which beforeExecute sets before it calls this
        // method.
        ScheduledTaskMethodDto methodDto = methodFinder.findScheduledTaskMethod(entity, true)
                .orElseThrow(() -> new ScheduledTaskNotAvailableException(String.format(
                        "Method for scheduled task with id %d in class %s and method name %s could not be found",
                        id, className, methodName)));

        methodValidator.validateEntityParametersAgainstMethod(entity, methodDto, false);
    }

    @Override
    protected void afterExecute(Object result, Throwable error) {
        // The finish time is taken once and used for the history record.
        Date now = new Date();
        // The row is read again, so the update below starts from its current stored state and not
        // from the copy loaded in beforeExecute.
        ScheduledTasksTable persistentTask = ScheduledTasksTableDAO.getWithParameters(id);
        // A run-once task is marked inactive and its schedule is deleted, so it is not triggered
        // again.
        if (persistentTask.getPlanMode().equals(PlanMode.RUN_ONCE)) {
            log.info("Deactivates the scheduled task because 'Run once' parameter was set to true");
            persistentTask.setIs_active(false);
            ScheduledTasksManager.getInstance().getScheduler().delete(persistentTask.getId());
        }
        // The processing flag is cleared and saved whether or not history is kept.
        persistentTask.setIs_processing(false);
        ScheduledTasksTableDAO.update(persistentTask);

        if (persistentTask.getSaveHistory() != null && persistentTask.getSaveHistory()) {
            MDC.remove("taskStart");
            MDC.remove("historyId");
            MDC.remove("taskId");
            // The appender instance can be null, so closing it for this task id is skipped in that
            // case.
            TaskMDCBasedAppender appender = TaskMDCBasedAppender.getInstance();
            if (appender != null) {
                appender.close(id);
            }
            history.setFinishDate(now);
            // Stays null on success; any non-null value later triggers failure notifications.
            String failureReason = null;
            if (error == null) {
                String formattedResult;
                boolean success = true;
                // A ScheduledTaskResult can report failure without throwing; its formatted result
                // then also becomes the failure reason.
                if (result instanceof ScheduledTaskResult) {
                    ScheduledTaskResult taskResult = (ScheduledTaskResult) result;
                    formattedResult = formatResult(taskResult.getResult());
                    success = taskResult.isSuccess();
                    if (!success) {
                        failureReason = formattedResult;
                    }
                } else {
                    // Any other return value, including null, is recorded as success.
                    formattedResult = formatResult(result);
                }
                log.info("Task returned: {}", formattedResult);
                history.setSuccess(success);
                history.setResult(formattedResult);
            } else {
                history.setSuccess(false);
                // Unwraps at most one InvokeComponentException and then one
                // InvocationTargetException, so for example a component exception that wraps an
                // invocation exception around an IllegalStateException yields the
                // IllegalStateException's trace.
                Throwable postComponentThrowable =
                        error instanceof InvokeComponentException ?
                                error.getCause() : error;
                Throwable postInvocationThrowable =
                        postComponentThrowable instanceof InvocationTargetException ?
                                postComponentThrowable.getCause() : postComponentThrowable;
                // The full trace goes to the notification, while the history gets the possibly
                // shortened copy.
                failureReason = getStackTrace(postInvocationThrowable);
                String stackTrace = failureReason;
                // Longer traces are cut to 996 characters plus "..." for 999 in all; a trace of
                // exactly 1000 characters is stored unchanged.
                if (stackTrace.length() > 1000) {
                    stackTrace = stackTrace.substring(0, 996).concat("...");
                }
                history.setResult(stackTrace);
            }
            ScheduledTaskHistoryDAO.save(history);
            // Notifications are sent only inside the saveHistory branch, so tasks that keep no
            // history never send failure mail.
            if (failureReason != null) {
                handleScheduledTaskExecutionFailure(failureReason);
            }
        }

        // Audit success depends only on whether an error was thrown, so a ScheduledTaskResult
        // reporting failure is still audited as successful.
        ManualAuditBuilder.getInstance()
                .type(AuditTypes.AUDIT_RUN_SCHEDULED_TASK)
                .params(ImmutableMap.of(
                        "id", id.toString(),
                        "action", "execute"))
                .started(history.getStartDate())
                .stopped(history.getFinishDate())
                .success(error == null)
                .build()
                .log();
    }

    /**
     * Returns before querying history when the task has no recipients.
     */
    private void handleScheduledTaskExecutionFailure(String failureReason) {
        List<NotificationEntry> notificationEntries = getNotificationEntries();
        if (notificationEntries.isEmpty()) {
            return;
        }
        // Mail is sent only when the history check passes, which keeps repeated failures from
        // mailing recipients again and again.
        if (wasExecutionBeforeSuccessfulOrNotFinished()) {
            log.info("Sending email notifications to configured recipients");
            // Safelist.none removes all markup from the reason before it goes into the HTML email,
            // and turning pretty-printing off keeps the output from being reformatted.
            String sanitizedFailureReason = Jsoup.clean(failureReason,
                    "",
                    Safelist.none(),
                    new Document.OutputSettings().prettyPrint(false));
            // Escapes backslashes and dollar signs so they survive as literal text when used as a
            // regex replacement; stack traces often hold names such as Outer$Inner.
            String quotedSanitizedFailureReason = Matcher.quoteReplacement(sanitizedFailureReason);
            sendEmailNotifications(quotedSanitizedFailureReason, notificationEntries);
        } else {
            log.info("Skipped sending notifications to configured recipients due to consecutive scheduled task failure");
        }
    }

    /**
     * Asks the info service for one history entry of this task, sorted by start date newest first
     * with page arguments 1 and 1. It returns true when there is none, or when that entry's
     * success is true or its finish date is null; a null success counts as false.
     */
    protected boolean wasExecutionBeforeSuccessfulOrNotFinished() {
        ScheduledTaskInfoService scheduledTaskInfoService = SpringContext.getBean(ScheduledTaskInfoService.class);
        List<ScheduledTaskHistoryInfo> historyEntries = scheduledTaskInfoService.getHistoryEntriesInfo(
                this.id,
                Pagination.create(new Sorter("startDate", SortDirection.DESC), 1, 1)
        );
        if (historyEntries.isEmpty()) {
            return true;
        } else {
            ScheduledTaskHistoryInfo previousHistoryEntry = historyEntries.get(0);
            return BooleanUtils.isTrue(previousHistoryEntry.getSuccess()) ||
                    previousHistoryEntry.getFinishDate() == null;
        }
    }

    /**
     * Expects failureReason to be sanitized and quoted already; each recipient gets a separate
     * message.
     */
    private void sendEmailNotifications(String failureReason, List<NotificationEntry> notificationEntries) {
        EmailService emailService = SpringContext.getBean(EmailService.class);
        EmailSupportService emailSupportService = SpringContext.getBean(EmailSupportService.class);
        // The failure time is formatted once in the JVM's default time zone and shared by all
        // recipients.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String failureDateText = sdf.format(new Date());

        // One parameter map serves every recipient; only the locale of the template and the
        // subject differ.
        HashMap<String, String> emailParams = new HashMap<>();
        emailParams.put("@id@", id.toString());
        emailParams.put("@name@", getName());
        emailParams.put("@failureDate@", failureDateText);
        emailParams.put("@failureReason@", failureReason);

        // Duplicates are found by exact string match, so addresses differing only in letter case
        // are each mailed.
        Set<String> processedEmails = new HashSet<>();
        for (NotificationEntry notificationEntry : notificationEntries) {
            String email = notificationEntry.getEmail();
            Locale locale = notificationEntry.getLocale();

            // Blank addresses are skipped; a warning is logged only when the entry belongs to a
            // named user.
            if (StringUtils.isBlank(email)) {
                if (notificationEntry.getUserName().isPresent()) {
                    log.warn("User {} has empty email, skipping sending notification", notificationEntry.getUserName().get());
                }
                continue;
            }
            if (!processedEmails.add(email)) {
                continue;
            }

            EmailMessage emailMessage;

            // The template stream is closed after the send, and any failure, including the
            // template lookup, is logged so the loop goes on to the next recipient.
            try (InputStream emailTemplate = emailSupportService.getEmailTemplate(SCHEDULED_TASK_FAILED_TEMPLATE_PATH, locale)) {
                emailMessage = EmailMessage.builder()
                        .recipient(email)
                        .subject(MessageHelper.getMessage(
                                "Niepowodzenie_wykonania_zadania_zaplanowanego", locale))
                        .templateInputStream(emailTemplate)
                        .params(emailParams)
                        .isHtml(true)
                        .emailInfo(
                                EmailInfo.builder()
                                        .scheduledTaskName(getName())
                                        .build()
                        )
                        .build();
                emailService.send(emailMessage);
            } catch (Exception e) {
                if (notificationEntry.getUserName().isPresent()) {
                    log.warn("An error occurred while sending email to user {} to email address {}", notificationEntry.getUserName().get(), email, e);
                } else {
                    log.warn("An error occurred while sending email to address {}", email, e);
                }
            }
        }
    }

    @Getter
    @AllArgsConstructor
    private static class NotificationEntry {
        private String userName;
        private String email;
        private Locale locale;

        /**
         * Replaces the Lombok getter so that callers get an Optional instead of a possibly null
         * name.
         */
        public Optional<String> getUserName() {
            return Optional.ofNullable(userName);
        }
    }

    /**
     * Runs inside a Hibernate transaction and passes its session to the DAO; every entry is
     * collected into a list before the callback returns.
     */
    private List<NotificationEntry> getNotificationEntries() {
        EmailSupportService emailSupportService = SpringContext.getBean(EmailSupportService.class);
        return TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable<List<NotificationEntry>>) session -> {
            ScheduledTasksTable taskEntity = ScheduledTasksTableDAO.getWithNotifications(session, id);

            Stream<NotificationEntry> userNotificationStream = taskEntity.getUserNotifications().stream().map(userNotification -> {
                User user = userNotification.getUser();
                // User recipients get their own locale, while plain email recipients below always
                // get English.
                Locale locale = emailSupportService.getUserLocale(user);
                return new NotificationEntry(user.getUserName(), user.getEmail(), locale);
            });
            Stream<NotificationEntry> emailNotificationStream = taskEntity.getEmailNotifications().stream().map(emailNotification -> {
                return new NotificationEntry(null, emailNotification.getEmail(), new Locale("en"));
            });

            // User entries come before plain email entries, so when an address appears in both,
            // the user entry's locale and name are used.
            return Stream.concat(userNotificationStream, emailNotificationStream).collect(Collectors.toList());
        });

    }

    /**
     * Formats arrays recursively and everything else with toString. For example, an int array of 1
     * and 2 gives "[1, 2]" and a nested array of {1} and {2, 3} gives "[[1], [2, 3]]". A null
     * top-level value returns null, while a null element is written as "null" by the joiner.
     */
    public static String formatResult(Object result) {
        if (result == null) {
            return null;
        }
        if (result.getClass().isArray()) {
            List<String> formattedElements = new LinkedList<>();
            int arrayLen = Array.getLength(result);
            for (int i = 0; i < arrayLen; i++) {
                Object element = Array.get(result, i);
                String formattedElement = formatResult(element);
                formattedElements.add(formattedElement);
            }
            return formattedElements.stream().collect(Collectors.joining(", ", "[", "]"));
        }
        return result.toString();
    }

    /**
     * Set from the task row in beforeExecute and null before it.
     */
    @Override
    protected String getClassName() {
        return className;
    }

    @Override
    protected String getMethodName() {
        return methodName;
    }

    @Override
    protected TaskMethodArgs getTaskArguments() {
        // Parameters are read fresh by task id at call time, not taken from the row loaded in
        // beforeExecute.
        ScheduledTaskMethodHelper methodHelper = SpringContext.getBean(ScheduledTaskMethodHelper.class);
        return methodHelper.getMethodArgs(ScheduledTasksParameterDAO.getByTaskId(id));
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return instanceInfo.getName();
    }

    @Override
    public Optional<Long> getMaxWorkingMinutes() {
        return Optional.ofNullable(maxWorkingMinutes);
    }

    protected ScheduledTaskInstanceInfo getInstanceInfo() {
        return instanceInfo;
    }

    /**
     * Prints the throwable into an in-memory writer and returns the text; it logs and returns null
     * if printing throws.
     */
    public String getStackTrace(Throwable throwable) {
        StringWriter stringWriter = null;
        PrintWriter printWriter = null;
        try {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter, true);
            throwable.printStackTrace(printWriter);
            return stringWriter.toString();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        } finally {
            printWriter.close();
            try {
                stringWriter.close();
            } catch (IOException ioe) {
                log.error(ioe.getMessage(), ioe);
            }
        }
    }
}
