package com.valdador.pwfl.web.dto.administration.permissions;

/**
 * Rights of one user or group ({@code isGroup}) as listed and exported by the permissions API.
 */
public record PermissionDto(
        String resourceName,
        boolean isGroup,
        boolean system,
        boolean admin,
        boolean archive,
        boolean docClasses,
        boolean link,
        boolean workflow,
        boolean createProcess,
        boolean searchProcess,
        boolean stats,
        boolean calendar,
        boolean userAccount,
        boolean reports,
        boolean views,
        boolean plugins,
        boolean history,
        boolean hideSystemDashboard) {
}
