/*
 * Converts favourite set elements to transfer DTOs for export and back to entities for import. On
 * export, encodeParameter finds the object that a view, report, dashboard, document class or link
 * element points to by comparing the string form of its id. It then replaces that id with the
 * value parameterGadgetMapper maps the object to. An element whose object is not in the given
 * lists yields null and is dropped. On import, decodeParameter looks the value up by name, and by
 * owner where there is one, in a FavouritesElementsContainer and writes back that object's id,
 * keeping the value unchanged when nothing matches.
 */
package com.valdador.pwfl.favourites.configurationTransfer;

import com.talrarex.database.UserSearchViewTable;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.configuration.dto.favourites.ConfigurationDtoElement;
import com.valdador.pwfl.configuration.plugins.mapper.PluginConfigurationPropertiesMap;
import com.valdador.pwfl.dashboard.internal.UserDashboard;
import com.valdador.pwfl.dashboard.internal.support.ParameterGadgetMapper;
import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.support.model.DisplayNameMode;
import com.valdador.pwfl.report.ReportsTableWrapper;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ConfigurationDtoElementConverter {

    /**
     * Public because the import validator uses it to pick out view elements.
     */
    public static final String SET_ELEMENT_TYPE_VIEW = "myview";
    private static final String SET_ELEMENT_TYPE_REPORT = "report";
    private static final String SET_ELEMENT_TYPE_DASHBOARD = "dashboard";
    private static final String SET_ELEMENT_TYPE_DOCCLASS = "docclass";
    private static final String SET_ELEMENT_TYPE_LINK = "document_set";

    /**
     * Supplies the value under which each referenced view, report, dashboard, document class or
     * link is exported.
     */
    @Autowired
    public ParameterGadgetMapper parameterGadgetMapper;

    /**
     * Each element goes through the single-element overload. Those that return null because their
     * target was not found are filtered out, so the result can be shorter than the set, and it is
     * empty for an empty set.
     */
    public List<ConfigurationDtoElement> convertToDto(Set<FavouriteElement> elements, List<UserSearchViewTable> viewsInBase, List<UserDashboard> dashboardsInBase, List<ReportsTableWrapper> reportsInBase, List<DocumentClass> documentClassesInBase, List<Link> linksInBase) {
        return elements.stream()
                .map(el -> convertToDto(el, viewsInBase, dashboardsInBase, reportsInBase, documentClassesInBase, linksInBase))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    @Nullable
    public ConfigurationDtoElement convertToDto(FavouriteElement element, List<UserSearchViewTable> viewsInBase, List<UserDashboard> dashboardsInBase, List<ReportsTableWrapper> reportsInBase, List<DocumentClass> documentClassesInBase, List<Link> linksInBase) {
        // Encoding comes first so that no DTO is built for an element whose target is missing.
        String encodedParameter = encodeParameter(element, viewsInBase, dashboardsInBase, reportsInBase, documentClassesInBase, linksInBase);
        if (encodedParameter == null) {
            return null;
        }
        // The element name is passed for both of the first two constructor arguments, and the
        // display name mode goes out through its getValue().
        return new ConfigurationDtoElement(
                element.getName(),
                element.getName(),
                element.getType(),
                encodedParameter,
                element.isCounted(),
                element.getDisplayNameMode().getValue(),
                element.getPosition(),
                element.isNewWindow(),
                element.isHasInputVariables(),
                element.getInputVariables()
        );
    }

    public FavouriteElement convertToEntity(ConfigurationDtoElement dto, FavouritesElementsContainer favouritesElementsContainer) {
        FavouriteElement element = new FavouriteElement();
        element.setName(dto.getName());
        element.setCounted(dto.getCounted());
        // DisplayNameMode.valueOf needs the exact name of an enum constant and throws
        // IllegalArgumentException for any other string, which stops the conversion of this
        // element.
        element.setDisplayNameMode(DisplayNameMode.valueOf(dto.getDisplayNameMode()));
        element.setPosition(dto.getPosition());
        element.setType(dto.getType());
        // The value is resolved against the container, so the id written here refers to an object
        // in the importing base.
        element.setParameter(decodeParameter(dto, favouritesElementsContainer));
        element.setNewWindow(dto.isNewWindow());
        element.setHasInputVariables(dto.isHasInputVariables());
        element.setInputVariables(dto.getInputVariables());
        return element;
    }

    @Nullable
    private String encodeParameter(FavouriteElement element, List<UserSearchViewTable> viewsInBase, List<UserDashboard> dashboardsInBase, List<ReportsTableWrapper> reportsInBase, List<DocumentClass> documentClassesInBase, List<Link> linksInBase) {
        // Every lookup below compares the id's toString() with the whole stored parameter. A
        // parameter carrying extra text therefore matches nothing, except for dashboards, which
        // strip that text first.
        if (SET_ELEMENT_TYPE_VIEW.equals(element.getType())) {
            Optional<UserSearchViewTable> view = viewsInBase.stream()
                    .filter(v -> v.getId().toString().equals(element.getParameter()))
                    .findFirst();
            if (view.isPresent()) {
                return parameterGadgetMapper.getMappedUserSearchView(view.get()).getNewUniqueValue();
            } else {
                // element.getSet() must be non-null here, because its name is read for the
                // warning.
                log.warn("View [" + element.getParameter() + "] assigned to set [" + element.getSet().getName() + "] does not exist. Gadget skipped");
                return null;
            }
        } else if (SET_ELEMENT_TYPE_REPORT.equals(element.getType())) {
            Optional<ReportsTableWrapper> report = reportsInBase.stream()
                    .filter(v -> v.getId().toString().equals(element.getParameter()))
                    .findFirst();
            if (report.isPresent()) {
                return parameterGadgetMapper.getMappedReport(report.get()).getNewUniqueValue();
            } else {
                log.warn("Report [" + element.getParameter() + "] assigned to set [" + element.getSet().getName() + "] does not exist. Gadget skipped");
                return null;
            }
        } else if (SET_ELEMENT_TYPE_DASHBOARD.equals(element.getType())) {
            // A dashboard parameter may carry further values after its first ';'. For "42;a=1;b=2"
            // the id is "42", and ";a=1;b=2", separator included, is appended unchanged to the
            // mapped value. Without a ';' the whole parameter is the id and nothing is appended.
            String dashboardId = element.getParameter();
            String otherParametersValues = "";
            if (dashboardId.contains(";")) {
                int firstSeparatorIndex = element.getParameter().indexOf(";");
                dashboardId = element.getParameter().substring(0, firstSeparatorIndex);
                otherParametersValues = element.getParameter().substring(firstSeparatorIndex);
            }
            String finalDashboardId = dashboardId;
            Optional<UserDashboard> dashboard = dashboardsInBase.stream()
                    .filter(v -> v.getId().toString().equals(finalDashboardId))
                    .findFirst();

            if (dashboard.isPresent()) {
                return parameterGadgetMapper.getMappedDashboards(dashboard.get()).getNewUniqueValue() + otherParametersValues;
            } else {
                log.warn("Dashboard [" + dashboardId + "] assigned to set [" + element.getSet().getName() + "] does not exist. Gadget skipped");
                return null;
            }
        } else if (SET_ELEMENT_TYPE_DOCCLASS.equals(element.getType())) {
            Optional<DocumentClass> documentClass = documentClassesInBase.stream()
                    .filter(v -> v.getId().toString().equals(element.getParameter()))
                    .findFirst();
            if (documentClass.isPresent()) {
                return parameterGadgetMapper.getMappedDocClasses(documentClass.get()).getNewUniqueValue();
            } else {
                log.warn("Document class [" + element.getParameter() + "] assigned to set [" + element.getSet().getName() + "] does not exist. Gadget skipped");
                return null;
            }
        } else if (SET_ELEMENT_TYPE_LINK.equals(element.getType())) {
            Optional<Link> link = linksInBase.stream()
                    .filter(v -> v.getId().toString().equals(element.getParameter()))
                    .findFirst();
            if (link.isPresent()) {
                return parameterGadgetMapper.getMappedLinks(link.get()).getNewUniqueValue();
            } else {
                log.warn("Link [" + element.getParameter() + "] assigned to set [" + element.getSet().getName() + "] does not exist. Gadget skipped");
                return null;
            }
        }
        // Types other than the five handled above are exported with the parameter as stored.
        return element.getParameter();
    }

    private String decodeParameter(ConfigurationDtoElement element, FavouritesElementsContainer favouritesElementsContainer) {
        if (SET_ELEMENT_TYPE_VIEW.equals(element.getType())) {
            // A view value is read as name and owner joined by PROPERTY_VALUE_SEPARATOR, which
            // String.split treats as a regular expression. Any number of parts other than two
            // skips the lookup and returns the value unchanged.
            String[] parts = element.getParameter().split(PluginConfigurationPropertiesMap.PROPERTY_VALUE_SEPARATOR);
            // if view name is bad, leave the entered id
            if (parts.length == 2) {
                String viewName = parts[0];
                String userName = parts[1];
                Optional<UserSearchViewTable> view = findView(favouritesElementsContainer.views(), userName, viewName);
                if (view.isPresent()) {
                    return view.get().getId().toString();
                } else {
                    // The fallback looks for the same name suffixed with "-" and the owner, under
                    // the user "admin". For view "Orders" of "jdoe" that is "Orders-jdoe" owned by
                    // admin.
                    String newViewName = viewName + "-" + userName;
                    view = findView(favouritesElementsContainer.views(), "admin", newViewName);
                    if (view.isPresent()) {
                        return view.get().getId().toString();
                    }
                }
            }
        } else if (SET_ELEMENT_TYPE_REPORT.equals(element.getType())) {
            // Reports follow the same two-part rule and the same admin fallback as views.
            String[] parts = element.getParameter().split(PluginConfigurationPropertiesMap.PROPERTY_VALUE_SEPARATOR);
            // if report name is bad, leave the entered id
            if (parts.length == 2) {
                String reportName = parts[0];
                String userName = parts[1];
                Optional<ReportsTableWrapper> report = findReport(favouritesElementsContainer.reports(), userName, reportName);
                if (report.isPresent()) {
                    return report.get().getId().toString();
                } else {
                    String newReportName = reportName + "-" + userName;
                    report = findReport(favouritesElementsContainer.reports(), "admin", newReportName);
                    if (report.isPresent()) {
                        return report.get().getId().toString();
                    }
                }
            }
        } else if (SET_ELEMENT_TYPE_DASHBOARD.equals(element.getType())) {
            String value = element.getParameter();
            String otherParametersValues = "";
            // This splits on every ';' that is not preceded by '&', so "&;" stays inside a value.
            // For "x;p=a&;b;q=2" the pieces are "x", "p=a&;b" and "q=2"; the head is looked up,
            // and ";p=a&;b;q=2" is re-appended to the resolved id. split drops trailing empty
            // pieces, so "x;" keeps no suffix.
            String[] dashboardValueParametersSplit = value.split("(?<!&);");
            if (dashboardValueParametersSplit.length > 1) {
                value = dashboardValueParametersSplit[0];
                otherParametersValues = ";" + String.join(";", Arrays.copyOfRange(dashboardValueParametersSplit, 1, dashboardValueParametersSplit.length));
            }

            // Only the head before the extra values is split into dashboard name and owner.
            String[] parts = value.split(PluginConfigurationPropertiesMap.PROPERTY_VALUE_SEPARATOR);
            // if dashboard name is bad, leave the entered id
            if (parts.length == 2) {
                String dashboardName = parts[0];
                String userName = parts[1];
                Optional<UserDashboard> dashboard = findDashboard(favouritesElementsContainer.dashboards(), userName, dashboardName);
                if (dashboard.isPresent()) {
                    return dashboard.get().getId().toString() + otherParametersValues;
                } else {
                    String newDashboardName = dashboardName + "-" + userName;
                    dashboard = findDashboard(favouritesElementsContainer.dashboards(), "admin", newDashboardName);
                    if (dashboard.isPresent()) {
                        return dashboard.get().getId().toString() + otherParametersValues;
                    }
                }
            }
        } else if (SET_ELEMENT_TYPE_DOCCLASS.equals(element.getType())) {
            // Document classes and links have no owner in the value, so the whole parameter is
            // matched against their names.
            Optional<DocumentClass> documentClass = findDocClass(favouritesElementsContainer.docClasses(), element.getParameter());
            if (documentClass.isPresent()) {
                return documentClass.get().getId().toString();
            }
        } else if (SET_ELEMENT_TYPE_LINK.equals(element.getType())) {
            Optional<Link> link = findLink(favouritesElementsContainer.links(), element.getParameter());
            if (link.isPresent()) {
                return link.get().getId().toString();
            }
        }
        // Reached when no lookup succeeded or the type needs none; the exported value is kept as
        // the parameter.
        return element.getParameter();
    }

    /**
     * Each finder returns the first match in list order, so with duplicate names the earlier entry
     * wins. Names are compared with equals, so a stored null name never matches.
     */
    private Optional<UserSearchViewTable> findView(List<UserSearchViewTable> viewsInBase, String userName, String viewName) {
        return viewsInBase.stream()
                .filter(v -> userName.equals(v.getUserName()) && viewName.equals(v.getViewName()))
                .findFirst();
    }

    /**
     * Every dashboard checked must have a non-null owner, because the owner's user name is read
     * for each entry until a match is found.
     */
    private Optional<UserDashboard> findDashboard(List<UserDashboard> dashboardsInBase, String userName, String dashboardName) {
        return dashboardsInBase.stream()
                .filter(v -> userName.equals(v.getOwner().getUserName()) && dashboardName.equals(v.getName()))
                .findFirst();
    }

    private Optional<ReportsTableWrapper> findReport(List<ReportsTableWrapper> reportsInBase, String userName, String reportName) {
        return reportsInBase.stream()
                .filter(v -> userName.equals(v.getUserName()) && reportName.equals(v.getName()))
                .findFirst();
    }

    /**
     * This matches on name only, and the given name must be non-null.
     */
    private Optional<DocumentClass> findDocClass(List<DocumentClass> documentClassesInBase, String docClassName) {
        return documentClassesInBase.stream()
                .filter(v -> docClassName.equals(v.getName()))
                .findFirst();
    }

    private Optional<Link> findLink(List<Link> linksInBase, String linkName) {
        return linksInBase.stream()
                .filter(v -> linkName.equals(v.getName()))
                .findFirst();
    }

}
