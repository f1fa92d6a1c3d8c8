/*
 * Persists one logger's name and level in the pm_logger_config table, with ids drawn from the
 * pm_logger_id_seq sequence.
 */
package com.valdador.pwfl.administration.logs.domain;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_logger_config")
@SequenceGenerator(name="pm_logger_id_seq", sequenceName="pm_logger_id_seq")
@Getter @Setter @NoArgsConstructor
public class LoggerConfig {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_logger_id_seq")
    private Long id;

    private String name;
    private String loggerLevel;

    /**
     * Leaves id null so the sequence assigns it when the new entity is persisted.
     */
    public LoggerConfig(String name, String loggerLevel) {
        this.name = name;
        this.loggerLevel = loggerLevel;
    }
}
