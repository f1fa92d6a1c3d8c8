/*
 * Maps one row of pm_default_userdata, holding a setting name and its value as strings. Ids come
 * from the pm_default_userdata_id_seq sequence.
 */
package com.valdador.pwfl.administration.user;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_default_userdata")
@NoArgsConstructor
@Getter
@Setter
@SequenceGenerator(name = "pm_default_userdata_id_seq", sequenceName = "pm_default_userdata_id_seq")
class DefaultUserSettingsEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_default_userdata_id_seq")
    private Long id;

    @Column(name = "fieldname")
    private String fieldName;

    @Column(name = "fieldvalue")
    private String fieldValue;

    /**
     * Stores the string returned by UserSetting.getName rather than the enum itself, so rows are
     * keyed by that name. JPA uses the Lombok no-args constructor to load rows.
     */
    DefaultUserSettingsEntity(UserSettingsService.UserSetting fieldName, String fieldValue) {
        this.fieldName = fieldName.getName();
        this.fieldValue = fieldValue;
    }

}
