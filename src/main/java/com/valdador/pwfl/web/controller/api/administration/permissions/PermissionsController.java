/*
 * Serves the administration endpoints under "permissions": a sorted, paged list of permission
 * DTOs, four boolean system parameters, and a file export of the permission table. Export works in
 * one of two ways. A GET with sort parameters builds the full list from the service. Otherwise the
 * client first POSTs an already filtered list, which is stored in exportCache under a fresh UUID,
 * and then GETs the returned URI carrying that id, which takes the list out of the map. The
 * statistics, calendar, user account and views columns are exported only when the same system
 * flags that the parameter endpoints return are true.
 */
package com.valdador.pwfl.web.controller.api.administration.permissions;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.administration.permissions.PermissionsService;
import com.valdador.pwfl.export.extension.ExportExtension;
import com.valdador.pwfl.export.model.ExportColumn;
import com.valdador.pwfl.export.model.ExportColumnBuilder;
import com.valdador.pwfl.export.model.ExportModel;
import com.valdador.pwfl.export.service.ExportService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.util.DtoComparator;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.dto.administration.permissions.PermissionDto;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.support.PermissionsMapper;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * The generated constructor receives the six final collaborators, and the ConstructorProperties
 * names list them in declaration order, so adding or reordering an injected field means updating
 * that list to match.
 */
@Slf4j
@RestController
@RequestMapping("permissions")
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"authorizationHelper", "permissionsService", "permissionsMapper", "messageHelper", "exportService", "systemProperties"}))
public class PermissionsController {

    private final AuthorizationHelper authorizationHelper;
    private final PermissionsService permissionsService;
    private final PermissionsMapper permissionsMapper;
    private final MessageHelperBean messageHelper;
    private final ExportService exportService;
    private final SystemPropertiesBean systemProperties;

    // Filtered permission lists posted for export, consumed once by the GET export request
    private final Map<UUID, List<PermissionDto>> exportCache = new ConcurrentHashMap<>();

    // Every permission is loaded, mapped to a DTO and sorted in memory on each call,
    // case-insensitively by the DTO property named in sortBy (default resourceName, ascending),
    // before Paginator cuts the requested window using start and limit, which may be null when
    // omitted.
    @GetMapping
    public CountedResult<PermissionDto> getPermissions(
            @RequestParam(required = false) Integer start,
            @RequestParam(required = false) Integer limit,
            @RequestParam(required = false, defaultValue = "resourceName") String sortBy,
            @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection) {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        List<PermissionDto> permissions = permissionsService.getPermissions()
                .stream()
                .map(permissionsMapper::toPermissionDto)
                .sorted(DtoComparator.of(PermissionDto.class, sortBy, sortDirection).withIgnoreCase(true))
                .toList();
        return Paginator.forAll(permissions)
                .viewPageByOffset(start, limit);
    }

    // These four read-only flags let the client know which optional permission columns exist, and
    // they match the conditions export uses when it adds those columns.
    @ResponseBody
    @RequestMapping("parameter/showStatistics")
    public Boolean getShowStatistics() {
        return systemProperties.getBoolean(DefinedSystemParameter.SHOW_STATISTICS);
    }

    @ResponseBody
    @RequestMapping("parameter/showCalendarCart")
    public Boolean getShowCalendarCart() {
        return systemProperties.getBoolean(DefinedSystemParameter.SHOW_CALENDAR_CART);
    }

    @ResponseBody
    @RequestMapping("parameter/optionalUserAccountRight")
    public Boolean getOptionalUserAccountRight() {
        return systemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_USER_ACCOUNT_RIGHT);
    }

    @ResponseBody
    @RequestMapping("parameter/optionalViewsRight")
    public Boolean getOptionalViewsRight() {
        return systemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_VIEWS_RIGHT);
    }

    // With an id, the list posted earlier is used exactly as sent and sortBy and sortDirection are
    // ignored; without one, the list is built and sorted the same way as in getPermissions.
    @GetMapping("export/{extension}")
    public void export(
            HttpServletResponse response,
            @PathVariable String extension,
            @RequestParam(required = false, defaultValue = "resourceName") String sortBy,
            @RequestParam(required = false, defaultValue = "ASC") SortDirection sortDirection,
            @RequestParam(required = false) UUID id) throws IOException {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        List<PermissionDto> permissions;
        if (id != null) {
            // remove rather than get makes each posted list downloadable once, so a second GET
            // with the same id, like an id that was never posted, ends in 404.
            permissions = exportCache.remove(id);
            if (permissions == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
        } else {
            permissions = permissionsService.getPermissions()
                    .stream()
                    .map(permissionsMapper::toPermissionDto)
                    .sorted(DtoComparator.of(PermissionDto.class, sortBy, sortDirection).withIgnoreCase(true))
                    .toList();
        }

        // Insertion order here is the column order of the exported file, and every column shares
        // the same row list together with a function that turns one DTO into its cell text.
        List<ExportColumn> columns = new LinkedList<>();
        columns.add(buildExportColumn(messageHelper.getMessage("Nazwa_uzytkownika_grupy"), permissions, PermissionDto::resourceName));
        columns.add(buildExportColumn(messageHelper.getMessage("Grupa"), permissions, permissionDto -> getBooleanTranslation(permissionDto.isGroup())));
        columns.add(buildExportColumn(messageHelper.getMessage("System"), permissions, permissionDto -> getBooleanTranslation(permissionDto.system())));
        columns.add(buildExportColumn(messageHelper.getMessage("Administracja"), permissions, permissionDto -> getBooleanTranslation(permissionDto.admin())));
        columns.add(buildExportColumn(messageHelper.getMessage("Archiwum"), permissions, permissionDto -> getBooleanTranslation(permissionDto.archive())));
        columns.add(buildExportColumn(messageHelper.getMessage("Klasy_dokumentow"), permissions, permissionDto -> getBooleanTranslation(permissionDto.docClasses())));
        columns.add(buildExportColumn(messageHelper.getMessage("Zestawy_dokumentow"), permissions, permissionDto -> getBooleanTranslation(permissionDto.link())));
        columns.add(buildExportColumn(messageHelper.getMessage("Obieg_dokumentow"), permissions, permissionDto -> getBooleanTranslation(permissionDto.workflow())));
        columns.add(buildExportColumn(messageHelper.getMessage("Tworzenie_procesow"), permissions, permissionDto -> getBooleanTranslation(permissionDto.createProcess())));
        columns.add(buildExportColumn(messageHelper.getMessage("Wyszukiwanie_procesow"), permissions, permissionDto -> getBooleanTranslation(permissionDto.searchProcess())));
        // Optional columns keep fixed slots between the mandatory ones: with SHOW_STATISTICS
        // false, the History column follows the process search column directly.
        if (systemProperties.getBoolean(DefinedSystemParameter.SHOW_STATISTICS)) {
            columns.add(buildExportColumn(messageHelper.getMessage("Statystyki"), permissions, permissionDto -> getBooleanTranslation(permissionDto.stats())));
        }
        columns.add(buildExportColumn(messageHelper.getMessage("History"), permissions, permissionDto -> getBooleanTranslation(permissionDto.history())));
        if (systemProperties.getBoolean(DefinedSystemParameter.SHOW_CALENDAR_CART)) {
            columns.add(buildExportColumn(messageHelper.getMessage("Kalendarz"), permissions, permissionDto -> getBooleanTranslation(permissionDto.calendar())));
        }
        columns.add(buildExportColumn(messageHelper.getMessage("Raporty"), permissions, permissionDto -> getBooleanTranslation(permissionDto.reports())));
        if (systemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_USER_ACCOUNT_RIGHT)) {
            columns.add(buildExportColumn(messageHelper.getMessage("Konto_uzytkownika"), permissions, permissionDto -> getBooleanTranslation(permissionDto.userAccount())));
        }
        columns.add(buildExportColumn(messageHelper.getMessage("Moduly"), permissions, permissionDto -> getBooleanTranslation(permissionDto.plugins())));
        if (systemProperties.getBoolean(DefinedSystemParameter.OPTIONAL_VIEWS_RIGHT)) {
            columns.add(buildExportColumn(messageHelper.getMessage("Widoki"), permissions, permissionDto -> getBooleanTranslation(permissionDto.views())));
        }
        columns.add(buildExportColumn(messageHelper.getMessage("Ukryj_pulpit_systemowy"), permissions, permissionDto -> getBooleanTranslation(permissionDto.hideSystemDashboard())));

        ExportModel model = ExportModel.builder()
                .title(messageHelper.getMessage("Zarzadzanie_uprawnieniami"))
                .columns(columns)
                .build();

        // The path segment is upper-cased and matched to an enum constant name, so "pdf" resolves
        // to a constant named PDF. A segment with no matching constant makes valueOf throw
        // IllegalArgumentException before any header is written.
        ExportExtension extensionEnum = ExportExtension.valueOf(extension.toUpperCase());
        response.setContentType("application/octet-stream");
        // The download name is always "export." plus the enum's own extension string, never the
        // raw path segment.
        response.setHeader("Content-Disposition", String.format("attachment; filename=\"export.%s\"", extensionEnum.getExtension()));
        exportService.export(model, extensionEnum, response.getOutputStream());
    }

    // The loop only repeats when putIfAbsent finds the UUID already taken, so a pending list is
    // never overwritten by another POST.
    @PostMapping("export/{extension}")
    public @ResponseBody URI exportFilteredPermissions(HttpServletRequest request, @RequestBody List<PermissionDto> permissionDtos, @PathVariable String extension) {
        authorizationHelper.assertFullAdministrationRights(() -> {});
        UUID id;
        do {
            id = UUID.randomUUID();
        } while (exportCache.putIfAbsent(id, permissionDtos) != null);

        // getRequestURI returns the path without its query string, so a POST to
        // .../permissions/export/pdf yields .../permissions/export/pdf?id=<uuid>, which the GET
        // export endpoint above accepts.
        URI redirectUri = URI.create(request.getRequestURI());
        if (redirectUri.getQuery() != null) {
            redirectUri = URI.create(request.getRequestURI() + String.format("&id=%s", id));
        } else {
            redirectUri = URI.create(request.getRequestURI() + String.format("?id=%s", id));
        }
        return redirectUri;
    }

    // The builder is typed to PermissionDto, and the supplier is applied per row to produce that
    // column's cell values.
    private ExportColumn buildExportColumn(String name, List<PermissionDto> data, Function<PermissionDto, String> supplier) {
        return ExportColumnBuilder.<PermissionDto>create().name(name).data(data).by(supplier).build();
    }

    // Both messages are looked up on every call, which happens once per row for each boolean
    // column.
    private String getBooleanTranslation(boolean value) {
        return value ? messageHelper.getMessage("Tak") : messageHelper.getMessage("Nie");
    }

}
