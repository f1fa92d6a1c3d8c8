package com.valdador.pwfl.distinction.dto;

import com.valdador.pwfl.distinction.domain.Field;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A distinction comparator offered to the user: its bean name (the condition type), its name and
 * the fields of its condition form (also as JSON).
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ComparatorDto {

    private String type;
    private String name;
    private List<Field> fields;
    private String fieldsJson;
}
