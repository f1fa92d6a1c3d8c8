/*
 * JPA entity stored in pm_application_object that defines an application object and its display
 * settings. Its id comes from a database sequence. It owns its assignment rows: persisting,
 * merging or deleting the object cascades to them, and an entry dropped from the list is deleted
 * as an orphan.
 */
package com.valdador.pwfl.applications.appobject.entity;

import com.valdador.pwfl.applications.application.entity.Application;
import com.valdador.pwfl.applications.appobject.enums.FormLabelLayout;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Application object definition. Owned by one application, and assignable to
 * applications via the assignment table {@code pm_application_object_assign}.
 */
@Entity
@Table(name = "pm_application_object")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ApplicationObject {

    /**
     * The same string names both the JPA generator and the database sequence, so the two always
     * stay in step.
     */
    private static final String SEQ = "pm_application_object_id_seq";

    /**
     * The id stays null until the entity is persisted and the sequence supplies a value.
     */
    @Id
    @GeneratedValue(generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ)
    private Long id;

    /**
     * The key columns of each assignment row are written from its own applicationObjectId field,
     * not from this list. Adding an entry here therefore needs that id set on the entry.
     */
    @OneToMany(mappedBy = "applicationObject", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ApplicationObjectAssign> applicationObjectAssigns = new ArrayList<>();

    /**
     * Application that owns this object definition.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "owning_application_id")
    private Application owningApplication;

    @Column(name = "name")
    private String name;

    @Column(name = "description")
    private String description;

    /**
     * The enum constant's name is stored, so renaming a constant leaves existing rows unreadable.
     * New instances start with FOLDER, but the all-args constructor can pass null into this
     * non-null column.
     */
    @Column(name = "icon_name", nullable = false)
    @Enumerated(EnumType.STRING)
    private DivanteIcon iconName = DivanteIcon.FOLDER;

    /**
     * Stored by constant name like iconName, with BLUE as the starting value.
     */
    @Column(name = "icon_color", nullable = false)
    @Enumerated(EnumType.STRING)
    private DivanteColor iconColor = DivanteColor.BLUE;

    /**
     * Boxed Integer, so a missing value stays null rather than becoming zero.
     */
    @Column(name = "form_creator_grid_rows")
    private Integer formCreatorGridRows;

    /**
     * Label layout of the object's form; may be null, see
     * {@link FormLabelLayout#resolve(FormLabelLayout)}.
     */
    @Column(name = "label_layout")
    @Enumerated(EnumType.STRING)
    private FormLabelLayout labelLayout;
}
