/*
 * Maps a file record to the pm_customfile table, pairing a given file name with a generated
 * physical name and a creation time.
 */
package com.valdador.pwfl.customfile.dao;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Table(name = "pm_customfile")
@SequenceGenerator(name = "pm_customfile_seq", sequenceName = "pm_customfile_seq")
@NoArgsConstructor
@Getter
@Setter
public class CustomFileEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_customfile_seq")
    private Long id;

    @Column
    private String physicalFileName = UUID.randomUUID().toString();

    @Column
    private String fileName;

    @Column
    private Date creationDate = new Date();


    public CustomFileEntity(String fileName) {
        this.fileName = fileName;
    }
}
