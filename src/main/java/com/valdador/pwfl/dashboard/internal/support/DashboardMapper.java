/*
 * Converts system, process and user dashboards into DashboardDto objects and builds filtered,
 * sorted, paged lists of them. fromDashboard picks a mapping by runtime type. The listing methods
 * filter each DTO by a case-insensitive name match, sort with a comparator built from the
 * Pagination sort and direction, and cut a page by start offset and limit through Paginator.
 * getPagedDashboards keeps system, process and user dashboards in separate groups in that fixed
 * order.
 */
package com.valdador.pwfl.dashboard.internal.support;

import com.valdador.plugin.dashboard.Dashboard;
import com.valdador.plugin.dashboard.DashboardService;
import com.valdador.plugin.dashboard.web.support.GadgetPropertyError;
import com.valdador.plugin.dashboard.web.support.dto.DashboardDto;
import com.valdador.plugin.dashboard.web.support.dto.DashboardType;
import com.valdador.plugin.dashboard.web.support.dto.OwnerDto;
import com.valdador.plugin.dashboard.web.support.dto.ShareDto;
import com.valdador.pwfl.dashboard.internal.ProcessDashboard;
import com.valdador.pwfl.dashboard.internal.SystemDashboard;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.sharing.DashboardShare;
import com.valdador.pwfl.dashboard.persistence.Pagination;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.i18n.xpdl.PackageTranslationHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.workflow.process.ProcessType;
import com.valdador.pwfl.workflow.process.internal.ProcessTypeCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Hibernate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

@Component
public class DashboardMapper {

    @Autowired
    private DashboardService dashboardService;
    @Autowired
    private MessageHelperBean messageHelper;
    @Autowired
    private ProcessTypeCache processTypeCache;

    /**
     * ProcessDashboard is tested before SystemDashboard so the process mapping wins for a
     * dashboard that matches both. A null argument matches no branch and reaches the exception
     * line, where getClass throws NullPointerException.
     */
    public DashboardDto fromDashboard(Dashboard dashboard) {
        if (dashboard instanceof ProcessDashboard) {
            return fromProcessDashboard((ProcessDashboard) dashboard);
        } else if (dashboard instanceof SystemDashboard) {
            return fromSystemDashboard((SystemDashboard) dashboard);
        } else if (dashboard instanceof UserDashboard) {
            return fromUserDashboard((UserDashboard) dashboard);
        } else {
            throw new IllegalArgumentException("Unsupported type: " + dashboard.getClass().getSimpleName());
        }
    }

    private DashboardDto fromProcessDashboard(ProcessDashboard processDashboard) {
        Assert.notNull(processDashboard, "Dashboard must not be null");
        // The process type from the cache supplies the package id for the name lookup and also the
        // abbreviation and icon color further down.
        ProcessType processType = processTypeCache.get(processDashboard.getProcessDefId());
        // If no translated process name is found, the raw process definition id is used instead.
        String translatedProcessDefName = StringUtils.defaultString(
                PackageTranslationHelper.getProcessName(processType.getPackageId(), processDashboard.getProcessDefId()),
                processDashboard.getProcessDefId()
        );

        // With a blank name key the result is a fixed English label. For example, process
        // definition id "invoice" gives "Process dashboard (invoice)". With a key, the translated
        // process name is passed to the message helper along with it.
        String translatedName = StringUtils.isNotBlank(processDashboard.getNameTranslationKey()) ? messageHelper.getOptionalMessage(processDashboard.getNameTranslationKey(), translatedProcessDefName)
                : String.format("Process dashboard (%s)", processDashboard.getProcessDefId());

        String translatedDescription = StringUtils.isNotBlank(processDashboard.getDescriptionTranslationKey()) ? messageHelper.getOptionalMessage(processDashboard.getDescriptionTranslationKey(), translatedProcessDefName)
                : "";

        // Process dashboards report the SYSTEM type but, unlike plain system dashboards, also
        // carry an abbreviation, a color, the process definition id and a visible copy button.
        return DashboardDto.builder()
                .id(processDashboard.getId())
                .translatedName(translatedName)
                .translatedDescription(translatedDescription)
                .type(DashboardType.SYSTEM)
                .abbreviation(processType.getTranslatedAbbreviation())
                .color(DivanteColor.fromCode(processType.getIconColor()))
                .hideCopyButton(false)
                .processDefId(processDashboard.getProcessDefId())
                .build();
    }

    private DashboardDto fromSystemDashboard(SystemDashboard systemDashboard) {
        Assert.notNull(systemDashboard, "Dashboard must not be null");

        // A blank key falls back to the fixed "System dashboard" label, and a blank description
        // key to an empty string; no abbreviation or color is set.
        String translatedName = StringUtils.isNotBlank(systemDashboard.getNameTranslationKey()) ? messageHelper.getOptionalMessage(systemDashboard.getNameTranslationKey())
                : "System dashboard";

        String translatedDescription = StringUtils.isNotBlank(systemDashboard.getDescriptionTranslationKey()) ? messageHelper.getOptionalMessage(systemDashboard.getDescriptionTranslationKey())
                : "";

        return DashboardDto.builder()
                .id(systemDashboard.getId())
                .translatedName(translatedName)
                .translatedDescription(translatedDescription)
                .type(DashboardType.SYSTEM)
                .build();
    }

    private DashboardDto fromUserDashboard(UserDashboard userDashboard) {
        Assert.notNull(userDashboard, "Dashboard must not be null");

        // The numeric id is turned into a string to match the string ids of system dashboards.
        // Name, description and abbreviation are each translated by a separate dashboardService
        // call, while the untranslated name, description and abbreviation are kept alongside.
        DashboardDto dto = DashboardDto.builder()
                .id(userDashboard.getId().toString())
                .translatedName(dashboardService.getUserDashboardTranslation(userDashboard.getId(), TranslatedFieldType.NAME))
                .translatedDescription(dashboardService.getUserDashboardTranslation(userDashboard.getId(), TranslatedFieldType.DESCRIPTION))
                .name(userDashboard.getName())
                .description(userDashboard.getDescription())
                .created(userDashboard.getCreationDate())
                .owner(OwnerDto.create(userDashboard.getOwner()))
                .type(DashboardType.USER)
                .abbreviation(userDashboard.getAbbreviation())
                .translatedAbbreviation(dashboardService.getUserDashboardTranslation(userDashboard.getId(), TranslatedFieldType.ABBREVIATION))
                .color(DivanteColor.fromCode(userDashboard.getColor()))
                .hideCopyButton(userDashboard.isHideCopyButton())
                .build();

        // Shares are mapped only when Hibernate has already loaded the collection, so mapping
        // never triggers a lazy load. If it is not loaded, shares stays as the builder left it.
        if (Hibernate.isInitialized(userDashboard.getDashboardShares())) {
            List<ShareDto> shares = new ArrayList<>();
            for (DashboardShare share : userDashboard.getDashboardShares()) {
                shares.add(ShareDto.create(share));
            }
            dto.setShares(shares);
        }

        return dto;
    }

    public CountedResult<DashboardDto> convert(List<DashboardDto> dashboardDtos, Pagination pagination, String query) {
        // A null or empty input returns a count of zero and an empty list before pagination is
        // read at all.
        if (CollectionUtils.isEmpty(dashboardDtos)) {
            return new CountedResult<>(0L, Collections.emptyList());
        }

        // Filtering runs before sorting and paging, so the count and the offset both refer to
        // matching dashboards only.
        List<DashboardDto> data = dashboardDtos.stream()
                .filter(dashboardNameContainsQuery(query))
                .sorted(buildComparator(pagination))
                .collect(Collectors.toList());

        return Paginator.forAll(data).pageByOffset(pagination.getStart(), pagination.getLimit());
    }

    private Predicate<DashboardDto> dashboardNameContainsQuery(String query) {
        // Case-insensitive substring match on the translated name; a blank query keeps everything.
        // For example, query "SAL" keeps "Monthly sales".
        return dashboardDto -> StringUtils.isBlank(query) || dashboardDto.getTranslatedName().toLowerCase().contains(query.toLowerCase());
    }

    private DtoComparator<DashboardDto> buildComparator(Pagination pagination) {
        final String defaultSortedByProperty = "translatedName";
        final SortDirection defaultSortedDirection = SortDirection.ASC;

        // Defaults are ascending by translatedName. The direction is upper-cased before valueOf,
        // so "desc" becomes DESC, while a value that is not a SortDirection name makes valueOf
        // throw IllegalArgumentException.
        String sortBy = pagination.getSort() != null ? pagination.getSort() : defaultSortedByProperty;
        SortDirection sortDirection = pagination.getDir() != null ? SortDirection.valueOf(pagination.getDir().toUpperCase()) : defaultSortedDirection;

        // The client sort key "creationDate" is mapped to the DTO's created value, and string
        // comparisons ignore case.
        return DtoComparator.of(DashboardDto.class, sortBy, sortDirection)
                .withSupport("creationDate", DashboardDto::getCreated)
                .withIgnoreCase(true);
    }


    public CountedResult<DashboardDto> getPagedDashboards(List<SystemDashboard> systemDashboards, List<UserDashboard> userDashboards, Pagination pagination, String query) {
        // Process dashboards are removed from the system list here and handled in their own group
        // below; nulls are dropped from every input list.
        List<DashboardDto> systemDashboardDtos = systemDashboards.stream()
                .filter(Objects::nonNull)
                .filter(systemDashboard -> !(systemDashboard instanceof ProcessDashboard))
                .map(this::fromDashboard)
                .filter(dashboardNameContainsQuery(query))
                .sorted(buildComparator(pagination))
                .collect(Collectors.toList());

        List<DashboardDto> processDashboardDtos = systemDashboards.stream()
                .filter(Objects::nonNull)
                .filter(systemDashboard -> systemDashboard instanceof ProcessDashboard)
                .map(this::fromDashboard)
                .filter(dashboardNameContainsQuery(query))
                .sorted(buildComparator(pagination))
                .collect(Collectors.toList());

        // Each group is sorted on its own, so the requested order applies only within a group and
        // never moves a user dashboard ahead of a system one.
        List<DashboardDto> userDashboardDtos = userDashboards.stream()
                .filter(Objects::nonNull)
                .map(this::fromDashboard)
                .filter(dashboardNameContainsQuery(query))
                .sorted(buildComparator(pagination))
                .collect(Collectors.toList());

        // concatenate: system dashboards + process dashboards + user dashboards
        List<DashboardDto> combinedList = new LinkedList<>(systemDashboardDtos);
        combinedList.addAll(processDashboardDtos);
        combinedList.addAll(userDashboardDtos);

        // Paging runs over the combined list. For example, with 3 system, 2 process and 20 user
        // dashboards, start 0 and limit 10 give all 3 system, both process and the first 5 user
        // dashboards.
        return Paginator.forAll(combinedList)
                .pageByOffset(pagination.getStart(), pagination.getLimit());
    }

    /**
     * Turns each map entry into a GadgetPropertyError, with the key as the first argument and the
     * value as the second, in the map's iteration order.
     */
    public List<GadgetPropertyError> toGadgetPropertyErrors(Map<String, String> errors) {
        return errors.entrySet().stream()
                .map(entry -> new GadgetPropertyError(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }
}
