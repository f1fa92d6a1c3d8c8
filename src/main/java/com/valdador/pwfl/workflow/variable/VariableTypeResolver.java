package com.valdador.pwfl.workflow.variable;

import com.valdador.pwfl.core.type.Type;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.FormalParameter;
import org.enhydra.shark.xpdl.elements.Package;

/**
 * Resolves {@link Type} instances for XPDL variables (data fields and formal parameters).
 */
public interface VariableTypeResolver {

    /**
     *
     * @param param        formal parameter
     * @param pack         package containing the process definition
     * @param processDefId process definition id
     * @return type if it is supported otherwise without exception {@link Types#STRING}
     */
    Type<?> guessType(FormalParameter param, Package pack, String processDefId);

    /**
     * Resolves the type of a data field, mapping array fields to the matching array type.
     */
    Type<?> guessType(DataField field);

    /**
     * A field counts as an array when it belongs to a variable set of its process.
     */
    boolean isArrayType(DataField field);

}
