package com.valdador.pwfl.administration.processField;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * What saving the fields of a process (or activity) did: which were added, moved and removed.
 */
@Getter
@Setter
public class DefaultProcessFieldsStatus {

    private List<ProcessField> savedFields = new ArrayList<>();
    private List<ProcessField> updatedFields = new ArrayList<>();
    private List<ProcessField> deletedFields = new ArrayList<>();
}
