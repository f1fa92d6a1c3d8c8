/*
 * Maps one row of pm_policy_password_dictionary, which holds a single password digest and an id
 * drawn from the pm_pswddict_seq sequence.
 */
package com.valdador.pwfl.administration.user.security.dictionary.password;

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
@Getter
@Setter
@NoArgsConstructor
@Table(name = "pm_policy_password_dictionary")
@SequenceGenerator(name = "pm_pswddict_seq", sequenceName = "pm_pswddict_seq")
class DictionaryPasswordEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_pswddict_seq")
    private Long id;

    /**
     * Stores the digest, not plain text: exists compares it with DictionaryPassword.password(),
     * and the batch insert writes only this column.
     */
    @Column(name = "dictionary_password")
    private String password;
}
