/*
 * JPA entity for table pm_license whose id comes from the pm_license_id_seq sequence; its three
 * byte-array columns hold binary license content, and Lombok generates a getter and setter for
 * every field.
 */
package com.valdador.pwfl.license;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * Licencja systemu wczytana do bazy: zaszyfrowane dane licencji, klucz publiczny z pliku licencji
 * i zaszyfrowane daty kontroli czasu.
 */
@Entity
@Table(name = "pm_license")
@SequenceGenerator(name = "pm_license_id_seq", sequenceName = "pm_license_id_seq")
@Getter
@Setter
public class License {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_license_id_seq")
    @Column(name = "id")
    private Long id;

    /**
     * Each of the three byte columns allows up to 1024 * 1024 = 1048576 bytes, so longer content
     * does not fit the column.
     */
    @Column(name = "licensedata", length = 1024 * 1024)
    private byte[] licenseData;

    @Column(name = "publickey", length = 1024 * 1024)
    private byte[] publicKey;

    @Column(name = "dates", length = 1024 * 1024)
    private byte[] dates;
}
