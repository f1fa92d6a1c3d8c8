/*
 * Persists one entry of a favourites set in pm_favourites, with its owning set, type, name,
 * optional parameter, display and window flags, position and serialized input variables. equals
 * and hashCode compare every field except id, so a saved and an unsaved copy with the same data
 * are equal.
 */
package com.valdador.pwfl.favourites;

import com.valdador.pwfl.favourites.support.model.DisplayNameMode;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Element of a favourites set.
 */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "pm_favourites")
@SequenceGenerator(name = "favourites_seq", sequenceName = "pm_favourites_id_seq")
public class FavouriteElement {

  /**
   * Ids come from the database sequence pm_favourites_id_seq, which is mapped to the generator
   * name favourites_seq.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.AUTO, generator = "favourites_seq")
  private Long id;

  /**
   * Every element must belong to a set, because the join column is not nullable.
   */
  @ManyToOne
  @JoinColumn(nullable = false)
  private FavouritesSet set;

  @Column(nullable = false)
  private String name;

  @Column(nullable = false)
  private String type;

  private String parameter;

  private boolean counted;

  /**
   * The enum is stored by constant name, so renaming a constant leaves existing rows unreadable.
   */
  @Column(name = "display_name_mode")
  @Enumerated(EnumType.STRING)
  private DisplayNameMode displayNameMode;

  /**
   * Position is part of equality, so reordering an element changes its hashCode; don't change
   * fields of an element while it sits in a hash-based collection.
   */
  @Column(nullable = false)
  private Integer position;

  private boolean newWindow;

  @Column(name = "has_input_variables", nullable = false)
  private boolean hasInputVariables;

  /**
   * The serialized input variables must fit in 4000 characters.
   */
  @Column(name = "input_variables", length = 4000)
  private String inputVariables;

  @Override
  public boolean equals(Object obj) {
    // instanceof returns false for null and other types, but accepts subclasses.
    if (obj instanceof FavouriteElement) {
      FavouriteElement that = (FavouriteElement) obj;
      return new EqualsBuilder().append(name, that.name)
              .append(set, that.set)
              .append(type, that.type)
              .append(parameter, that.parameter)
              .append(position, that.position)
              .append(counted, that.counted)
              .append(displayNameMode, that.displayNameMode)
              .append(newWindow, that.newWindow)
              .append(hasInputVariables, that.hasInputVariables)
              .append(inputVariables, that.inputVariables)
              .isEquals();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Hashes the same fields as equals, in the same order, so equal elements get equal hash codes.
    return new HashCodeBuilder().append(name)
            .append(set)
            .append(type)
            .append(parameter)
            .append(position)
            .append(counted)
            .append(displayNameMode)
            .append(newWindow)
            .append(hasInputVariables)
            .append(inputVariables)
            .toHashCode();
  }
}
