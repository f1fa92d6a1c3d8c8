/*
 * Spring service exposing three transfer forms as transactional entry points: a map of old users
 * to new ones, one old user to several new ones, and all current holders to new ones. Each call
 * builds a one-off TransferActivity and runs it.
 */
package com.valdador.pwfl.workflow.activity.transfer;

import com.valdador.plugin.framework.service.Provides;

import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each overload builds a TransferActivity; any error, including argument assertions, is logged
 * and rethrown.
 */
@Transactional
@Provides(TransferActivityService.class)
@Service("transferActivityService")
@Slf4j
public class TransferActivityServiceImpl implements TransferActivityService {

    /**
     * Each old user in the map gives the activity up to its own set of new users; holders not
     * named in the map keep it.
     */
    @Override
    public void transfer(String processId, String activityId, Map<String, Set<String>> transfers, boolean replaceVariables) {
        try {
            TransferActivity transferActivity = new TransferActivity(processId, activityId, transfers, replaceVariables);
            transferActivity.transfer();
        } catch (Exception e) {
            log.error("Wystąpił błąd podczas zmiany użytkowników ", e);
            // RuntimeExceptions pass through unchanged and checked ones are wrapped, so Spring's
            // @Transactional rollback, which by default applies to unchecked exceptions, is
            // triggered.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    @Override
    public void transfer(String processId, String activityId, String oldUserName, Set<String> newUsersNames, boolean replaceVariables) {
        try {
            TransferActivity transferActivity = new TransferActivity(processId, activityId, oldUserName, newUsersNames, replaceVariables);
            transferActivity.transfer();
        } catch (Exception e) {
            log.error("Wystąpił błąd podczas zmiany użytkowników ", e);
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * Current holders are not carried over to the copy; only newUsersNames and their substitutes
     * who were not holders receive it.
     */
    @Override
    public void transfer(String processId, String activityId, Set<String> newUsersNames, boolean replaceVariables) {
        try {
            TransferActivity transferActivity = new TransferActivity(processId, activityId, newUsersNames, replaceVariables);
            transferActivity.transfer();
        } catch (Exception e) {
            log.error("Wystąpił błąd podczas zmiany użytkowników ", e);
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        }
    }

}
