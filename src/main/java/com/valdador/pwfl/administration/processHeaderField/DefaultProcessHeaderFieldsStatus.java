package com.valdador.pwfl.administration.processHeaderField;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * What saving the header fields of a process did: which were added, moved and removed.
 */
@Getter
@Setter
public class DefaultProcessHeaderFieldsStatus {

    private List<ProcessHeaderField> savedFields = new ArrayList<>();
    private List<ProcessHeaderField> updatedFields = new ArrayList<>();
    private List<ProcessHeaderField> deletedFields = new ArrayList<>();
}
