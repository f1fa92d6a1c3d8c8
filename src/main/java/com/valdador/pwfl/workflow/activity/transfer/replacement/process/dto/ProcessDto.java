/*
 * Pairs a process definition id with its display name. The constructor looks the name up once in
 * the XPDL translations, using the package and process ids of the given ProcessType.
 */
package com.valdador.pwfl.workflow.activity.transfer.replacement.process.dto;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.valdador.pwfl.workflow.process.ProcessType;

import lombok.Data;

import org.springframework.context.i18n.LocaleContextHolder;

@Data
public class ProcessDto {

    private String processDefId;
    private String processName;

    public ProcessDto(ProcessType type) {
        this.processDefId = type.getProcessDefId();
        // The locale bound to the current thread is read at construction, so the name stays in the
        // language active at that moment.
        I18Nxpdl xpdlTranslator = new I18Nxpdl(LocaleContextHolder.getLocale());
        this.processName = xpdlTranslator.getString(XpdlKey
                .forPackage(type.getPackageId())
                .forProcess(type.getProcessDefId())
                .getKey());
    }
}
