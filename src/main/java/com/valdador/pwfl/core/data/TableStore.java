package com.valdador.pwfl.core.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Rows of a form table (grid): the table's variables with their types and the records.
 */
@Getter
@Setter
@NoArgsConstructor
public class TableStore {

    /**
     * Variable id to its type name, in column order.
     */
    private Map<String, String> variableType = new LinkedHashMap<>();

    private List<Record> data = new ArrayList<>();

    /**
     * One row: variable id to value.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    public static class Record {
        private Map<String, Object> fields = new LinkedHashMap<>();
    }

}
