/*
 * JPA entity of a user's named favourites set; its id comes from the pm_favourites_set_id_seq
 * sequence, and the owning user, who may not be null, is loaded eagerly with the set.
 */
package com.valdador.pwfl.favourites;

import com.valdador.pwfl.administration.user.User;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderBy;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import java.util.LinkedHashSet;
import java.util.Set;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A named set of favourites of one user. Its elements are saved, merged and deleted with it, and
 * an element dropped from the set is deleted.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "pm_favourites_set")
@SequenceGenerator(name = "favourites_set_seq", sequenceName = "pm_favourites_set_id_seq")
public class FavouritesSet {

  @Id
  @GeneratedValue(strategy = GenerationType.AUTO, generator = "favourites_set_seq")
  private Long id;

  @Column(nullable = false)
  private String name;

  @Column(length = 4000)
  private String description;

  @ManyToOne(fetch = FetchType.EAGER)
  @JoinColumn(name = "user_id", nullable = false)
  private User user;

  /**
   * Loaded eagerly in order of each element's position; the LinkedHashSet keeps insertion order
   * for a new set. The element's set property owns the link, so an element must reference this set
   * to be saved with it.
   */
  @OneToMany(mappedBy = "set", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
  @OrderBy("position")
  private Set<FavouriteElement> elements = new LinkedHashSet<>();

  /**
   * Starts with no elements; the id is left to the sequence.
   */
  public FavouritesSet(String name, String description, User user) {
    this.name = name;
    this.description = description;
    this.user = user;
  }
}
