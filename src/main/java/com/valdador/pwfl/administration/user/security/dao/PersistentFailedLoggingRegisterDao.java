/*
 * Data access for stored failed-login records, adding to the generic editable DAO a lookup of all
 * records that belong to one user.
 */
package com.valdador.pwfl.administration.user.security.dao;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.security.PersistentFailedLoggingRegister;
import com.valdador.pwfl.support.EditableDao;

import java.util.List;

/**
 * The failed login attempts kept per user.
 */
public interface PersistentFailedLoggingRegisterDao extends EditableDao<PersistentFailedLoggingRegister, Long> {

    List<PersistentFailedLoggingRegister> getByUser(User user);
}
