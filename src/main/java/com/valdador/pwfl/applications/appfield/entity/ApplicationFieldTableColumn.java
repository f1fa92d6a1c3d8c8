/*
 * Maps one column of a table-type field, with its name, label, column type and free-form JSON
 * config. The definition's tableColumns list owns these rows by cascade and loads them ordered by
 * orderNo.
 */
package com.valdador.pwfl.applications.appfield.entity;

import com.valdador.pwfl.applications.appfield.enums.FieldTableColumnType;

import io.hypersistence.utils.hibernate.type.json.JsonType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Map;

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
@Table(name = "pm_application_field_table_column")
@TypeDef(name = "app_json", typeClass = JsonType.class)
public class ApplicationFieldTableColumn {

    private static final String SEQ = "pm_application_field_table_column_id_seq";

    @Id
    @GeneratedValue(generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ)
    private Long id;

    /**
     * Owning side of the link: this field alone writes field_definition_id, so it must reference
     * the parent before saving.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "field_definition_id", nullable = false)
    private ApplicationFieldDefinition fieldDefinition;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "label", nullable = false)
    private String label;

    /**
     * Stored by enum constant name, so renaming a constant means existing rows no longer map.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "column_type", nullable = false)
    private FieldTableColumnType columnType;

    @Column(name = "order_no")
    private Integer orderNo;

    /**
     * An untyped key-value map serialized as JSON, unlike the ApplicationFieldConfig used by
     * definitions and overrides.
     */
    @Type(type = "app_json")
    @Column(name = "config")
    private Map<String, Object> config;

}
