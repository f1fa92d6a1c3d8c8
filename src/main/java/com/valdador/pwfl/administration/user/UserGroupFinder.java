/*
 * Finder for user groups that adds a lookup by group name with join paths.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.BaseFinder;

public interface UserGroupFinder extends BaseFinder<UserGroup, Long> {

    UserGroup findByName(String name, String... joins);
}
