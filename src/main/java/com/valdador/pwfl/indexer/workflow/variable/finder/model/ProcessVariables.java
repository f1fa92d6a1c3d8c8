/*
 * Immutable pair of one map of header variable values and a list of further value maps, all keyed
 * by string.
 */
package com.valdador.pwfl.indexer.workflow.variable.finder.model;

import com.valdador.pwfl.indexer.workflow.variable.model.ValueModel;

import java.util.List;
import java.util.Map;

import lombok.Value;

@Value
public class ProcessVariables {

    Map<String, ValueModel> headerVariables;
    List<Map<String, ValueModel>> variableSetVariables;
}
