/*
 * Exposes trial license endpoints under "trial": "get" returns the service's current license as
 * the response body, and "start" (POST) creates a license only when the service reports a first
 * run. Each start attempt records an audit entry, success with start and finish dates or failure
 * with the current date. Any exception is logged, and the endpoint returns a false result.
 */
package com.valdador.pwfl.license.trial.controller;

import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.customform.ControllerResult;
import com.valdador.pwfl.license.trial.TrialLicense;
import com.valdador.pwfl.license.trial.service.TrialService;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Slf4j
@Controller
@RequestMapping("trial")
public class TrialController {

    @Autowired
    private TrialService service;
    /**
     * Formats the dates placed in the audit parameters.
     */
    private final DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @ResponseBody
    @RequestMapping("get")
    private TrialLicense get() {
        return service.readLicense();
    }

    @ResponseBody
    @RequestMapping(value = "start", method = RequestMethod.POST)
    private ControllerResult startTrial(final HttpServletRequest request) {
        final AuditBuilder auditBuilder = AuditBuilder.getInstance().type(AuditTypes.AUDIT_ACTIVATE_TRIAL_LICENSE);
	    final Map<String, Object> auditParams = new HashMap<>();

        try {
            if (service.isFirstRun()) {
                // The audit dates come from the newly created license: its first timestamp and
                // that timestamp plus the 30-day expiration period.
                TrialLicense license = service.createNewLicense();
                auditParams.put("startDate", simpleDateFormat.format(license.createdDate()));
                auditParams.put("finishDate", simpleDateFormat.format(license.getExpireDate()));
                auditBuilder.params(auditParams);
                auditBuilder.buildSuccess(request);
                return new ControllerResult(true);
            } else {
            	// On a non-first run only the current time is recorded, since no license is
            	// created.
            	auditParams.put("startDate", simpleDateFormat.format(new Date()));
				auditBuilder.params(auditParams);
	        auditBuilder.buildFailure(request);
                log.error("Trial license cannot be started on existing system instance");
            }
        } catch (final Exception ex) {
            log.error(ex.getMessage(), ex);
        }

        // Reached after a refused start or any caught exception; only a successful creation
        // returns true.
        return new ControllerResult(false);
    }
}
