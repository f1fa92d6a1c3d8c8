package com.valdador.pwfl.workflow.summary.pdf;

import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.workflow.process.ProcessTranslationService;
import com.valdador.pwfl.workflow.process.ProcessTranslationTable;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProcessSummaryTranslationHelper {

    @Autowired
    private ProcessTranslationService processTranslationService;

    @Autowired
    private UserService userService;

    /**
     * Get translated process's name
     *
     * @param process - process instance
     * @param locale -  e.g. Locale.ENGLISH
     * @return translated process name or untranslated process name if no
     * translation for given locale exists in database
     */
    public String getProcessName(com.valdador.pwfl.workflow.process.Process process, Locale locale) {
        // Only the language part of the locale is compared, so a country variant such as en_US
        // matches a table stored for "en". If several tables share that language, the first one
        // returned wins.
        List<ProcessTranslationTable> translationTables = this.processTranslationService.getByProcessId(process.getProcessId());
        Optional<ProcessTranslationTable> optionalProcessTranslationTable = translationTables.stream()
                .filter(processTranslationTable -> processTranslationTable.getLanguage().equals(locale.getLanguage()))
                .findFirst();

        // With no table for the language, the untranslated process name is used. A table that
        // exists but has a null name is still returned as null.
        if (optionalProcessTranslationTable.isPresent()) {
            return optionalProcessTranslationTable.get().getName();
        }

        return process.getName();
    }

    /**
     * Get translated process's description
     *
     * @param process - process instance
     * @param locale -  e.g. Locale.ENGLISH
     * @return translated process description or untranslated process
     * description if no
     * translation for given locale exists in database
     */
    public String getProcessDescription(com.valdador.pwfl.workflow.process.Process process, Locale locale) {
        // This uses the same language-only lookup as getProcessName, so both stay consistent for a
        // given locale.
        List<ProcessTranslationTable> translationTables = this.processTranslationService.getByProcessId(process.getProcessId());
        Optional<ProcessTranslationTable> optionalProcessTranslationTable = translationTables.stream()
                .filter(processTranslationTable -> processTranslationTable.getLanguage().equals(locale.getLanguage()))
                .findFirst();

        // A matching table wins even when its description is null; the process description is used
        // only when no table exists for the language.
        if (optionalProcessTranslationTable.isPresent()) {
            return optionalProcessTranslationTable.get().getDescription();
        }

        return process.getDescription();
    }

    /**
     * Get initiator from context. Returns user full name if exists
     *
     * @param context - context
     * @return user full name with user name, or the initiator value from the
     * context if user's full name not exists or user not exists in database
     */
    public String getInitiator(Map<String, Object> context) {
        // This stays empty when the context has no "Initiator" entry, so callers always get a
        // non-null string.
        String initiator = "";
        if (context.get("Initiator") != null) {
            User user = userService.getUser(context.get("Initiator").toString());
            // A blank full name falls back to the raw context value rather than producing a string
            // like " (login)".
            if (user != null && StringUtils.isNotBlank(user.getFullName())) {
                initiator = user.getFullName() + " (" + user.getUserName() + ")";
            } else {
                initiator = context.get("Initiator").toString();
            }
        }
        return initiator;
    }

    /**
     * Get translations for variable's field
     *
     * @param variable - variable instance
     * @param translations - map of translations
     * @return translated variable name or untranslated variable name if no
     * translation for variable
     */
    public String translate(Variable variable, String packageId, String processDefId, Map<String, String> translations) {
        // A null map means the variable name is returned without building a key. The other
        // overload has no such guard.
        if (translations == null) {
            return variable.getName();
        }
        // The key is scoped by package, process definition and data field, so the same variable id
        // in another process gets a separate translation.
        String translationKey = XpdlKey
                .forPackage(packageId)
                .forProcess(processDefId)
                .forDataField(variable.getId())
                .getKey();
        String translatedName = translations.get(translationKey);
        return translatedName != null ? translatedName : variable.getName();
    }

    /**
     * Get translations for variable's field
     *
     * @param varId - variable id
     * @param translations - map of translations
     * @return translated variable name, or the data field name from the
     * process definition if no translation for variable, or the variable id
     * if neither exists
     */
    public String translate(String varId, String packageId, String processDefId, Map<String, String> translations) {
        String translationKey = XpdlKey
                .forPackage(packageId)
                .forProcess(processDefId)
                .forDataField(varId)
                .getKey();
        String translatedName = translations.get(translationKey);
        // Without a translation, the data field name from the process definition is used. A
        // missing package or process would fail here, because only the data field is null-checked.
        if (translatedName == null) {
            XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();
            org.enhydra.shark.xpdl.elements.Package processPackage = xpdlPackageManager.getPackage(packageId);
            DataField dataField = processPackage.getWorkflowProcess(processDefId).getDataFields().getDataField(varId);
            if (dataField != null) {
                translatedName = dataField.getName();
            }
        }
        // The variable id is the last fallback, so the result is never null.
        return translatedName != null ? translatedName : varId;
    }

}
