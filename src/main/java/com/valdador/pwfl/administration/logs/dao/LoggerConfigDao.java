/*
 * Declares a DAO for logger settings that adds a name lookup returning an optional result.
 */
package com.valdador.pwfl.administration.logs.dao;

import com.valdador.pwfl.administration.logs.domain.LoggerConfig;
import com.valdador.pwfl.support.EditableDao;

import java.util.Optional;

public interface LoggerConfigDao extends EditableDao<LoggerConfig, Long> {

    Optional<LoggerConfig> findByName(String name);

}
