/*
 * Avatar operations keyed by user name: check, create, delete, and read the background color.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.web.ui.DivanteColor;

public interface UserAvatarService {

    boolean hasAvatar(String userName);

    void deleteAvatar(String userName);

    void createAvatar(String userName);

    DivanteColor getUserBackgroundColor(String userName);
}
