/*
 * Pairs a sorter with an array of variable forms in a mutable Lombok data holder.
 */
package com.valdador.pwfl.workflow.activity.sequential.cache;

import com.talrarex.struts.form.AdvanceVariableForm;
import com.valdador.pwfl.search.Sorter;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * ConstructorProperties lets bean tools match named properties to constructor arguments.
 */
@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"sorter", "variables"})))
public class SequentialViewFilters {

    private Sorter sorter;

    private AdvanceVariableForm[] variables;
}
