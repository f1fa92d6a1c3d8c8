/*
 * Logs each function invocation before it runs, unless an active execution context has switched
 * logging off. beforeCall reads the parameter display limit from system properties, asks
 * isLoggingEnabled, and then writes the override, the raw arguments and the resolved parameter
 * values at info level.
 */
package com.valdador.pwfl.core.function;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.component.Parameters;
import com.valdador.pwfl.workflow.AcceptanceContext;
import com.valdador.pwfl.workflow.application.ApplicationContext;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserContext;
import com.valdador.pwfl.workflow.form.validator.ValidationContext;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
class FunctionCallLoggingListener implements FunctionListener {

    @Override
    public void beforeCall(final FunctionOverride funcOverride, final Parameters parameters, final Object[] args) {
        // The limit is read before the enabled check, so the property lookup happens even when
        // nothing is logged. The long is narrowed to int for Parameters.toString.
        final int logsParamsLimit = SystemProperties.getLong(DefinedSystemParameter.LOGS_PARAMS_LIMIT).intValue();
        if (this.isLoggingEnabled()) {
            log.info("Invoking function {} with arguments {} and resolved values {}", funcOverride, args, parameters.toString(logsParamsLimit));
        }
    }

    private boolean isLoggingEnabled() {
        // Each of the five contexts can block logging only when it is active and its enableLog
        // flag is false. With no context active, logging is on. For example, an active
        // ValidationContext with enableLog false suppresses the line even when ApplicationContext
        // allows it.
        return (!ApplicationContext.isActive() || ApplicationContext.current().isEnableLog()) &&
                (!AcceptanceContext.isActive() || AcceptanceContext.current().isEnableLog()) &&
                (!DataChooserContext.isActive() || DataChooserContext.current().isEnableLog()) &&
                (!ValidationContext.isActive() || ValidationContext.current().isEnableLog()) &&
                (!FunctionContext.isActive() || FunctionContext.current().isEnableLog());
    }

}
