/*
 * Records a reference from one object instance to another, made through a given field definition.
 * The unique key over parent, field and linked instance lets one field hold several links, but
 * each target only once per parent and field.
 */
package com.valdador.pwfl.applications.appinstance.entity;

import com.valdador.pwfl.applications.appfield.entity.ApplicationFieldDefinition;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@Entity
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "pm_application_object_links", uniqueConstraints = @UniqueConstraint(columnNames = { "parent_instance_id", "field_definition_id", "linked_instance_id" }))
public class ApplicationObjectLink {

    private static final String SEQ = "pm_application_object_links_id_seq";

    @Id
    @GeneratedValue(generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ)
    private Long id;

    // All three associations are required and lazily loaded, so reading their data outside an open
    // session can fail.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_instance_id", nullable = false)
    private ApplicationObjectInstance parentInstance;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "field_definition_id", nullable = false)
    private ApplicationFieldDefinition fieldDefinition;

    // This has the same entity type as the parent, so links form a graph between instances.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "linked_instance_id", nullable = false)
    private ApplicationObjectInstance linkedInstance;
}
