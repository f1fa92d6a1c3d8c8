/*
 * JPA entity that maps one name and value pair of a user to a row of pm_userdata. Ids are drawn
 * from the pm_userdata_id_seq sequence, and each row points to its owning user through the userid
 * column.
 */
package com.valdador.pwfl.administration.user;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One named setting of a user (see UserSettingsService.UserSetting).
 */
@Entity
@Table(name = "pm_userdata")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_userdata_id_seq", sequenceName = "pm_userdata_id_seq")
public class UserData {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_userdata_id_seq")
    private Long id;

    /**
     * The userid column is non-nullable, so a row cannot be stored without its user.
     */
    @ManyToOne
    @JoinColumn(name = "userid", nullable = false)
    private User user;

    @Column(name = "fieldname")
    private String fieldName;

    @Column(name = "fieldvalue")
    private String fieldValue;

    /**
     * Builds a new, unsaved row. The id stays null until persistence assigns one from the
     * sequence.
     */
    public UserData(User user, String fieldName, String fieldValue) {
        this.user = user;
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }
}
