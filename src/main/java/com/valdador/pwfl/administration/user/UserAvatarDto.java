/*
 * Record carrying a user's uploaded and generated avatar bytes and background color, filled from
 * the three getters of a UserAvatar.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.web.ui.DivanteColor;

/**
 * Detached copy of a UserAvatar, as cached.
 */
public record UserAvatarDto(byte[] avatar, byte[] generatedAvatar, DivanteColor backgroundColor) {

    public UserAvatarDto(UserAvatar userAvatar) {
        this(userAvatar.getAvatar(), userAvatar.getGeneratedAvatar(), userAvatar.getBackgroundColor());
    }
}
