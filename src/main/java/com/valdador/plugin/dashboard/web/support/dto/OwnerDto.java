package com.valdador.plugin.dashboard.web.support.dto;

import com.valdador.pwfl.administration.user.User;

import lombok.Getter;

/**
 * The owner of a dashboard as shown with it: id, login and full name.
 */
@Getter
public class OwnerDto {

    private Long id;
    private String userName;
    private String fullName;

    public static OwnerDto create(User user) {
        OwnerDto dto = new OwnerDto();
        dto.id = user.getObjectId();
        dto.userName = user.getUserName();
        dto.fullName = user.getFullName();
        return dto;
    }

}
