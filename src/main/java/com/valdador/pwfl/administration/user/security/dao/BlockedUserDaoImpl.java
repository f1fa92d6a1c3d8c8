/*
 * Spring repository bean implementing BlockedUserDao; it adds no code, so every operation comes
 * from HibernateEditableDao typed to BlockedUser with Long keys.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.security.domain.BlockedUser;
import com.valdador.pwfl.support.HibernateEditableDao;

import org.springframework.stereotype.Repository;

@Repository
public class BlockedUserDaoImpl extends HibernateEditableDao<BlockedUser, Long> implements BlockedUserDao
{
}
