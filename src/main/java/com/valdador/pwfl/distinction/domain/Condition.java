package com.valdador.pwfl.distinction.domain;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One condition of a distinction: the comparator (Spring bean name) and its fields. Stored as JSON.
 */
@Getter
@Setter
@NoArgsConstructor
public class Condition {

    private String type;
    private List<Field> fields = new ArrayList<>();
}
