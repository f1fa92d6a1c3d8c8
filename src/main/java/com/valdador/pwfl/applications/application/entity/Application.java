/*
 * JPA entity for the pm_application table, with ids drawn from a database sequence; the icon name
 * and colour are stored as enum constants with defaults.
 */
package com.valdador.pwfl.applications.application.entity;

import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Application: a named group of application objects, shown in the order of orderNo.
 */
@Entity
@Table(name = "pm_application")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Application {

    /**
     * One constant names both the generator and the database sequence, so the two annotations stay
     * in step.
     */
    private static final String SEQ = "pm_application_id_seq";

    @Id
    @GeneratedValue(generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ)
    private Long id;

    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    @Column(name = "order_no")
    private Integer orderNo;

    /**
     * The FOLDER default comes from the field initialiser, which the no-args constructor keeps;
     * the all-args constructor sets whatever value it is given.
     */
    @Column(name = "icon_name", nullable = false)
    @Enumerated(EnumType.STRING)
    private DivanteIcon iconName = DivanteIcon.FOLDER;

    @Column(name = "icon_color", nullable = false)
    @Enumerated(EnumType.STRING)
    private DivanteColor iconColor = DivanteColor.BLUE;
}
