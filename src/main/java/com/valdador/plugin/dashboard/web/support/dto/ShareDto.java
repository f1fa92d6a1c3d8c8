/*
 * Converts a dashboard share into a flat view object holding a type string ("ALL", "USER" or
 * "GROUP"), the object id of the user or group shared with, and its display name. The three
 * getters are the only way to read them.
 */
package com.valdador.plugin.dashboard.web.support.dto;

import com.valdador.pwfl.dashboard.internal.sharing.DashboardShare;
import com.valdador.pwfl.dashboard.internal.sharing.EveryoneShare;
import com.valdador.pwfl.dashboard.internal.sharing.GroupShare;
import com.valdador.pwfl.dashboard.internal.sharing.UserShare;

public class ShareDto {

    private String shareType;
    private String resourceName;
    private Long resource;

    /**
     * The share's subclass is tested in order. An everyone share leaves resource and resourceName
     * null, and a share matching none of the three types yields a DTO whose three fields are all
     * null.
     */
    public static ShareDto create(DashboardShare share) {
        ShareDto dto = new ShareDto();
        if (share instanceof EveryoneShare) {
            dto.shareType = "ALL";
        } else if (share instanceof UserShare) {
            dto.shareType = "USER";
            dto.resource = ((UserShare) share).getUser().getObjectId();
            dto.resourceName = ((UserShare) share).getUser().getUserName();
        } else if (share instanceof GroupShare) {
            dto.shareType = "GROUP";
            dto.resource = ((GroupShare) share).getGroup().getObjectId();
            dto.resourceName = ((GroupShare) share).getGroup().getName();
        }
        return dto;
    }

    public Long getResource() {
        return resource;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getShareType() {
        return shareType;
    }

}
