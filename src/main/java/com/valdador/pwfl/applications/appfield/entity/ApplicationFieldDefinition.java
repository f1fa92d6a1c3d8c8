/*
 * Maps one field defined on an application object: its type stored by enum name, a required flag
 * and a JSON config. Select options and table columns are held as cascaded child rows. At table
 * level, a name may appear only once per object.
 */
package com.valdador.pwfl.applications.appfield.entity;

import com.valdador.pwfl.applications.appfield.ApplicationFieldConfig;
import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.applications.appobject.entity.ApplicationObject;

import io.hypersistence.utils.hibernate.type.json.JsonType;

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
import jakarta.persistence.OrderBy;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(
        name = "pm_application_field_definition",
        uniqueConstraints = @UniqueConstraint(columnNames = {"app_object_id", "name"})
)
@TypeDef(name = "app_json", typeClass = JsonType.class)
public class ApplicationFieldDefinition {

    // Used both as the generator name and as the database sequence name.
    private static final String SEQ = "pm_application_field_definition_id_seq";

    @Id
    @GeneratedValue(generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ)
    private Long id;

    // Loaded lazily; the DAO queries filter on appObject.id without loading the object itself.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "app_object_id", nullable = false)
    private ApplicationObject appObject;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "label", nullable = false)
    private String label;

    @Enumerated(EnumType.STRING)
    @Column(name = "field_type", nullable = false)
    private FieldType fieldType;

    @Column(name = "required")
    private boolean required;

    // Serialized as JSON into the config column through the app_json type declared on the class;
    // the column allows null.
    @Type(type = "app_json")
    @Column(name = "config")
    private ApplicationFieldConfig config;

    // Saving or removing the definition carries over to its options, and dropping an option from
    // this list deletes its row. Each option must point back here, because only its own
    // fieldDefinition writes the foreign key.
    @OneToMany(mappedBy = "fieldDefinition", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("orderNo ASC")
    private List<ApplicationFieldSelectOption> selectOptions = new ArrayList<>();

    // Follows the same ownership rules as selectOptions. @OrderBy sorts only on load, so items
    // added in memory keep insertion order until reloaded.
    @OneToMany(mappedBy = "fieldDefinition", cascade = CascadeType.ALL, orphanRemoval = true)
    @OrderBy("orderNo ASC")
    private List<ApplicationFieldTableColumn> tableColumns = new ArrayList<>();

}
