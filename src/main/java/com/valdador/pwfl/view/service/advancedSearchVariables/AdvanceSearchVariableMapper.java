/*
 * Turns an AdvanceSearchVariableTable row into an AdvanceSearchVariableDto with a display name.
 * The name is chosen in rising priority: the raw variable name, then a message label for a fixed
 * set of built-in names, then an XPDL data-field translation when the process definition resolves
 * to a package. The label map is rebuilt on each call.
 */
package com.valdador.pwfl.view.service.advancedSearchVariables;

import com.talrarex.database.AdvanceSearchVariableDto;
import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

@Component
public class AdvanceSearchVariableMapper {

    @Autowired
    private MessageHelperBean messageHelper;

    public AdvanceSearchVariableDto fromEntity(AdvanceSearchVariableTable searchVariable, String procDefId) {
        XpdlPackageManager xpdlPackageManager = XpdlPackageManager.getInstance();
        // The translator uses the locale that Spring's LocaleContextHolder holds for the current
        // thread.
        I18Nxpdl xpdlTranslator = new I18Nxpdl(LocaleContextHolder.getLocale());

        Map<String, String> standardVariablesMap = getStandardVariablesTranslationMap();

        // When no package is found for procDefId, the XPDL step is skipped and the label or raw
        // name is kept.
        org.enhydra.shark.xpdl.elements.Package pack = xpdlPackageManager.getPackageByProcessDefinitionId(procDefId);

        // For example, a variable named procStart starts with the Data_rozpoczecia message, while
        // an unlisted name such as invoiceNo stays invoiceNo.
        String translatedName = standardVariablesMap.getOrDefault(searchVariable.getName(), searchVariable.getName());
        if (pack != null) {
            // The key is built from package id, process definition id and variable name, and the
            // name chosen above is passed as the default.
            translatedName = xpdlTranslator.getStringWithDefault(XpdlKey.forPackage(pack.getId()).forProcess(procDefId).forDataField(searchVariable.getName()).getKey(), translatedName);
        }

        // Only id, viewId, raw name and translated name are set here; other columns such as the
        // stored value are not copied.
        return AdvanceSearchVariableDto.builder()
                .id(searchVariable.getId())
                .viewId(searchVariable.getViewid())
                .name(searchVariable.getName())
                .translatedName(translatedName)
                .build();
    }

    /**
     * Keys are built-in variable names; some share a label, for example procStart and taskStart
     * both map to Data_rozpoczecia.
     */
    private Map<String, String> getStandardVariablesTranslationMap() {
        Map<String, String> variablesViewName = new HashMap<>();
        variablesViewName.put("procDefId", messageHelper.getMessage("n_a"));
        variablesViewName.put("processType", messageHelper.getMessage("Typ_procesu"));
        variablesViewName.put("procName", messageHelper.getMessage("Nazwa_procesu"));
        variablesViewName.put("procDescr", messageHelper.getMessage("Opis_procesu"));
        variablesViewName.put("procInitiator", messageHelper.getMessage("Inicjator"));
        variablesViewName.put("procStateSelect", messageHelper.getMessage("Status_procesu"));
        variablesViewName.put("realizationPercent", messageHelper.getMessage("Procent_realizacji"));
        variablesViewName.put("procStart", messageHelper.getMessage("Data_rozpoczecia"));
        variablesViewName.put("procFinish", messageHelper.getMessage("Data_zakonczenia"));
        variablesViewName.put("processDeadline", messageHelper.getMessage("Przekroczenie_terminu_w_dn"));
        variablesViewName.put("taskName", messageHelper.getMessage("Nazwa_zadania"));
        variablesViewName.put("taskStateSelect", messageHelper.getMessage("Status_zadania"));
        variablesViewName.put("taskUser", messageHelper.getMessage("Uzytkownik"));
        variablesViewName.put("taskStart", messageHelper.getMessage("Data_rozpoczecia"));
        variablesViewName.put("taskFinish", messageHelper.getMessage("Data_zakonczenia"));
        variablesViewName.put("taskDeadline", messageHelper.getMessage("Przekroczenie_terminu_zadania_w_dn"));
        variablesViewName.put("onlyActiveTask", messageHelper.getMessage("Tylko_zadania_do_wykonania"));
        variablesViewName.put("onlyLoggedUserTask", messageHelper.getMessage("Tylko_moje_zadania"));
        return variablesViewName;
    }
}
