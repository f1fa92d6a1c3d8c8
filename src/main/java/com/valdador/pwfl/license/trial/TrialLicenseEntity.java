/*
 * JPA entity for table pm_trial, holding an id drawn from sequence pm_trial_id_seq and a byte
 * array column. One setter stores bytes as given. The other serialises a TrialLicense to JSON with
 * Gson and stores what TrialDataConverter makes of that text.
 */
package com.valdador.pwfl.license.trial;

import com.google.gson.Gson;
import com.valdador.pwfl.license.trial.service.TrialDataConverter;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

@Entity
@Table(name = "pm_trial")
@SequenceGenerator(name = "pm_trial_id_seq", sequenceName = "pm_trial_id_seq")
public class TrialLicenseEntity {

    private Long id;

    private byte[] data;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_trial_id_seq")
    @Column(name = "id")
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The column length is 1024 * 1024 = 1048576 bytes.
     */
    @Column(name = "data", length = 1024 * 1024)
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] encryptedData) {
        this.data = encryptedData;
    }

    /**
     * The stored bytes are the output of TrialDataConverter.convert, not the JSON text itself.
     */
    public void setData(TrialLicense license) {
        String jsonData = new Gson().toJson(license);
        byte[] bytes = TrialDataConverter.convert(jsonData);
        this.data = bytes;
    }

}
