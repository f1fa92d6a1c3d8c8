package com.valdador.pwfl.distinction.domain;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One field of a distinction condition as the form shows it: its kind ({@link FieldType} code),
 * id, label and the value chosen. Stored as JSON within the condition.
 */
@Getter
@Setter
@NoArgsConstructor
public class Field {

    private int type;
    private String id;
    private String name;
    private String value;

    public Field(int type) {
        this.type = type;
    }

    public Field(int type, String id, String name) {
        this.type = type;
        this.id = id;
        this.name = name;
    }
}
