/*
 * Accepts a workflow activity described by an AcceptationDefinition, inside a Shark transaction.
 * The caller's variables are merged into the activity's stored context. Unless validation is
 * switched off, the form validators then check that merged context, and anything they report stops
 * the call before the acceptance steps run. When ownership is ignored, the activity is first set
 * back to NOT_STARTED and assigned to the executor. WfActivityManager then accepts it
 * sequentially, and any failure in that phase is wrapped in ServiceException.
 */
package com.valdador.pwfl.workflow.activity.internal;

import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.i18n.I18Nxpdl;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityAcceptor;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.activity.ActivityState;
import com.valdador.pwfl.workflow.activity.util.AcceptationDefinition;
import com.valdador.pwfl.workflow.assignment.AssignmentService;
import com.valdador.pwfl.workflow.form.validator.ValidationErrorsResolver;
import com.valdador.pwfl.workflow.form.validator.ValidationMetadata;
import com.valdador.pwfl.workflow.form.validator.error.ValidationErrors;
import com.valdador.pwfl.workflow.form.validator.error.ValidationException;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.api.SharkTransaction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service("activityAcceptor")
@Provides(ActivityAcceptor.class)
@Slf4j
public class ActivityAcceptorImpl implements ActivityAcceptor {

    @Autowired
    private ValidationErrorsResolver validationErrorsResolver;

    @Autowired
    private SharkTransactionManager sharkTransactionManager;

    @Autowired
    private AssignmentService assignmentService;

    /**
     * Validation below reads the current Shark transaction from sharkTransactionManager, so it
     * runs in the same transaction that this annotated method works in.
     */
    @Override
    @SharkTransactional
    public void acceptActivity(final AcceptationDefinition definition) {
        final String activityId = definition.getActivityId();
        final String processId = definition.getProcessId();
        final String userName = definition.getExecutor();
        final String actionName = definition.getActionName();
        final Map<String, Object> contextMap = definition.getContextMap();
        final boolean ignoreOwnerShip = definition.getIgnoreOwnerShip();
        final boolean ignoreValidators = definition.getIgnoreValidators();
        I18Nxpdl i18nXpdl = definition.getI18nXpdl();

        // Without a translation bundle in the definition, one is built for the current locale from
        // Spring's LocaleContextHolder.
        if (i18nXpdl == null) {
            i18nXpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
        }

        log.info("Próba akceptacji zadania o parametrach:");
        log.info("activityId: {}", activityId);
        log.info("processId: {}", processId);
        log.info("acceptingUserId: {}", userName);
        log.info("actionName: " + actionName);

        ActivityService activityService = ServiceFactory.getActivityService();
        final Map<String, Object> activityContext = activityService.getActivityContext(processId, activityId);
        // putAll runs after the fetch, so caller values replace stored ones of the same name. For
        // example, stored {a=1, b=2} plus supplied {b=3} gives {a=1, b=3}. A null contextMap
        // leaves the stored context as it is.
        if (contextMap != null) {
            activityContext.putAll(contextMap);
        }

        // Validators see the merged context, so submitted values are checked rather than only the
        // stored ones.
        if (!ignoreValidators) {
            SharkTransaction sharkTransaction = sharkTransactionManager.getSharkTransaction();
            ValidationMetadata validationMeta = ValidationMetadata.builder()
                    .processId(processId)
                    .activityId(activityId)
                    .actionName(actionName)
                    .activityContext(activityContext)
                    .build();

            ValidationErrors errors = validationErrorsResolver.validate(sharkTransaction, validationMeta);
            // Three conditions each block acceptance: real errors, requested confirmations, and
            // callback validators that were invoked. All of them travel to the caller inside the
            // ValidationException.
            if (!errors.areEmpty() || errors.hasConfirmations() || !errors.getInvokedCallbackValidators().isEmpty()) {
                throw new ValidationException(errors);
            }
        }

        try {
            // Ignoring ownership resets the activity towards NOT_STARTED and then assigns it to
            // the executing user, before the manager gets the same ignoreOwnership flag.
            if (ignoreOwnerShip) {
                activityService.changeStateIfPossible(processId, activityId, ActivityState.NOT_STARTED);
                assignmentService.assignActivityToUser(processId, activityId, userName);
            }

            WfActivityManager wfActivityManager = new WfActivityManager(activityId, processId, userName, actionName,
                    false, activityContext);
            wfActivityManager.setIgnoreOwnership(ignoreOwnerShip);
            wfActivityManager.setXpdl(i18nXpdl);
            wfActivityManager.acceptActivitySequentially();
            log.info("Zakończono akceptację zadania");
        } catch (Throwable e) {
            throw new ServiceException(e);
        }
    }
}
