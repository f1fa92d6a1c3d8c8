/*
 * Holds the settings of a data chooser as a serializable bean with Lombok-generated accessors,
 * builder and constructors, and Jackson skips unknown JSON properties when reading it. Cloning
 * copies the combo-values array so the clone and the original don't share it.
 */
package com.valdador.pwfl.web.search.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@JsonIgnoreProperties(ignoreUnknown = true)
@AllArgsConstructor
@NoArgsConstructor
public class DataChooserConfigDto implements Serializable, Cloneable {

    private String dataChooserDatasource;
    private String dataChooserOutputParameter;
    private boolean dataChooserUseDistinctProcessValues;
    private String[] dataChooserComboValues;

    @Override
    protected DataChooserConfigDto clone() throws CloneNotSupportedException {
        DataChooserConfigDto dataChooserConfigDtoClone = (DataChooserConfigDto) super.clone();
        // A null array needs no copy, because super.clone already copied the null reference.
        if (dataChooserComboValues != null) {
            dataChooserConfigDtoClone.setDataChooserComboValues(dataChooserComboValues.clone());
        }
        return dataChooserConfigDtoClone;
    }
}
