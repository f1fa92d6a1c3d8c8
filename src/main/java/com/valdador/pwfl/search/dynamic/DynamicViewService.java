/*
 * Builds the list of selectable search views for a user. Process types are first filtered to those
 * where the user has dashboard access or can see the process. Each remaining process is then
 * crossed with every ProcessSearchViewType, giving one DynamicViewDto per pair.
 */
package com.valdador.pwfl.search.dynamic;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.dynamic.dto.DynamicViewDto;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class DynamicViewService {

    @Autowired
    private ProcessService processService;

    @Autowired
    private MessageHelperBean messageHelperBean;

    public List<DynamicViewDto> getDynamicViewsForUser(User user) {
        // The list is filtered per user on each call, so a user who has either right gets all four
        // view types for that process.
        List<ProcessType> processes = processService.getAllProcessTypes(false);
        return processes.stream()
                .filter(processType -> {
                    return Authorization.hasProcessDashboardAccessRight(user.getUserName(), processType.getProcessDefId())
                            || Authorization.isProcessVisibleToUser(user.getUserName(), processType.getProcessDefId());
                })
                .flatMap(processType -> {
                    // With two visible processes and four enum constants this yields eight DTOs,
                    // grouped by process in the order getAllProcessTypes returned them.
                    return Arrays.stream(ProcessSearchViewType.values())
                            .map(processSearchViewType -> getDynamicViewDto(processType, processSearchViewType));
                })
                .collect(Collectors.toList());
    }

    public DynamicViewDto getDynamicViewDto(ProcessType processType, ProcessSearchViewType processSearchViewType) {
        // The translator is built from the current request's locale on every call, so names follow
        // the caller's language rather than being fixed once.
        I18Nxpdl xpdlTranslator = new I18Nxpdl(LocaleContextHolder.getLocale());
        String processTranslationKey = XpdlKey.forPackage(processType.getPackageId())
                .forProcess(processType.getProcessDefId())
                .getKey();
        String translatedProcessName = xpdlTranslator.getStringSilent(processTranslationKey);
        // The message key is the enum name with a prefix, e.g.
        // "ProcessSearchViewType_OPEN_EXPIRED"; adding an enum constant needs a matching message
        // entry.
        String processSearchViewTypeTranslated = messageHelperBean.getOptionalMessage("ProcessSearchViewType_" + processSearchViewType.name());
        // For a process translated as "Orders" and OPEN_ALL, this gives "Orders - " followed by
        // that view type's translated text.
        String viewName = translatedProcessName + " - " + processSearchViewTypeTranslated;
        // The id joins the process definition id and the enum name with ";", e.g. "P1;OPEN_ALL",
        // so both parts can be read back from it.
        String viewId = processType.getProcessDefId() + ";" + processSearchViewType.name();
        return DynamicViewDto.builder()
                .processType(processType)
                .processSearchViewType(processSearchViewType)
                .viewId(viewId)
                .viewName(viewName)
                .build();
    }

}
