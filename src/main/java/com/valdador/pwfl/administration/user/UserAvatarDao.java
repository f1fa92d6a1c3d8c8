/*
 * Avatar persistence plus lookup of one user's record of a given size, empty when absent.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.EditableDao;

import java.util.Optional;

public interface UserAvatarDao extends EditableDao<UserAvatar, Long> {

    Optional<UserAvatar> findByUserName(String userName, boolean mini);
}
