/*
 * JPA junction entity in pm_application_object_assign that links one application to one
 * application object. It carries the object's order number and its list-visibility flag. The pair
 * of id columns forms the composite key through the nested id class. The two relations map the
 * same columns read-only, so the id fields must be set for a row to be written.
 */
package com.valdador.pwfl.applications.appobject.entity;

import com.valdador.pwfl.applications.application.entity.Application;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Junction record between an {@link Application} and an {@link ApplicationObject}.
 * Holds the object's order within the application and whether it is shown on
 * the object list.
 */
@Entity
@Table(name = "pm_application_object_assign")
@IdClass(ApplicationObjectAssign.ApplicationObjectAssignId.class)
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ApplicationObjectAssign {

    @Id
    @Column(name = "application_id", nullable = false)
    private Long applicationId;

    @Id
    @Column(name = "application_object_id", nullable = false)
    private Long applicationObjectId;

    /**
     * Primitive, so it is 0 until it is set.
     */
    @Column(name = "order_no", nullable = false)
    private int orderNo;

    /**
     * True for instances built with the no-arg constructor.
     */
    @Column(name = "show_on_object_list", nullable = false)
    private boolean showOnObjectList = true;

    /**
     * Read-only view of application_id; the applicationId field writes the column.
     */
    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "application_id", insertable = false, updatable = false)
    private com.valdador.pwfl.applications.application.entity.Application application;

    @ManyToOne(fetch = FetchType.LAZY, optional = false)
    @JoinColumn(name = "application_object_id", insertable = false, updatable = false)
    private ApplicationObject applicationObject;

    @Getter
    @Setter
    @EqualsAndHashCode
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ApplicationObjectAssignId implements Serializable {

        private static final long serialVersionUID = 1L;

        private Long applicationId;

        private Long applicationObjectId;
    }
}
