/*
 * Spring component that turns a Permissions entity into a PermissionDto by copying its resource
 * identity and permission flags.
 */
package com.valdador.pwfl.web.support;

import com.valdador.pwfl.administration.permissions.Permissions;
import com.valdador.pwfl.web.dto.administration.permissions.PermissionDto;

import org.springframework.stereotype.Component;

@Component
public class PermissionsMapper {

  /**
   * Arguments are positional, so their order must match PermissionDto's constructor. The resource
   * name and group flag come from the resource id, and a null permission or resource id throws
   * NullPointerException.
   */
  public PermissionDto toPermissionDto(Permissions permission) {
    return new PermissionDto(
        permission.getResourceId().resourceName(),
        permission.getResourceId().isGroup(),
        permission.isSystem(),
        permission.isAdmin(),
        permission.isArchive(),
        permission.isDocClasses(),
        permission.isLink(),
        permission.isWorkflow(),
        permission.isCreateProcess(),
        permission.isSearchProcess(),
        permission.isStats(),
        permission.isCalendar(),
        permission.isUserAccount(),
        permission.isReports(),
        permission.isViews(),
        permission.isPlugins(),
        permission.isHistory(),
        permission.isHideSystemDashboard());
  }
}
