/*
 * Represents one record of an application object, optionally tied to an application, and owns its
 * field values. Saving or deleting an instance cascades to every value in its list.
 */
package com.valdador.pwfl.applications.appinstance.entity;

import com.valdador.pwfl.applications.application.entity.Application;
import com.valdador.pwfl.applications.appobject.entity.ApplicationObject;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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

@Getter
@Setter
@Entity
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "pm_application_object_instances")
public class ApplicationObjectInstance {

    private static final String SEQ = "pm_application_object_instances_id_seq";

    @Id
    @GeneratedValue(generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "app_object_id", nullable = false)
    private ApplicationObject appObject;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "application_id")
    private Application application;

    @Column(name = "instance_name")
    private String instanceName;

    /**
     * The foreign key lives on ApplicationFieldValue.instance, so each added value must have its
     * instance set. Removing a value from the list deletes its row. Change the list in place
     * rather than replacing it through the setter, because Hibernate tracks orphan removal on the
     * original collection.
     */
    @OneToMany(mappedBy = "instance", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ApplicationFieldValue> fieldValues = new ArrayList<>();
}
