/*
 * Maps one selectable value and its display label for a field definition. The definition's
 * selectOptions list owns these rows and loads them sorted by orderNo.
 */
package com.valdador.pwfl.applications.appfield.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "pm_application_field_select_option")
public class ApplicationFieldSelectOption {

    private static final String SEQ = "pm_application_field_select_option_id_seq";

    @Id
    @GeneratedValue(generator = SEQ)
    @SequenceGenerator(name = SEQ, sequenceName = SEQ)
    private Long id;

    /**
     * Owning side of the link: this field alone sets field_definition_id, so it must be set before
     * saving.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "field_definition_id", nullable = false)
    private ApplicationFieldDefinition fieldDefinition;

    @Column(name = "value", nullable = false)
    private String value;

    @Column(name = "label", nullable = false)
    private String label;

    /**
     * Nullable, so options without a number still save; where they land in the sorted list depends
     * on the database.
     */
    @Column(name = "order_no")
    private Integer orderNo;

}
