/*
 * Parameter evaluation for data choosers declared from a variable set. When that mode is on, an
 * array variable bound to a plain parameter is narrowed to the single element at the chooser's
 * row. The element type replaces the array type.
 */
package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.component.EvaluableParameter;
import com.valdador.pwfl.component.ParameterDefinition;
import com.valdador.pwfl.core.function.FunctionRegistry;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.workflow.component.ContextVariables;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;
import com.valdador.pwfl.workflow.variable.Variable;

import java.util.Map;

public class DataChooserEvaluableParameter extends EvaluableParameter {

    /**
     * Both fields stay unset until dcFromVariableSet is called; without that call the base
     * evaluation is unchanged.
     */
    private boolean dcFromVariableSet = false;
    private Integer rowNumber;

    public DataChooserEvaluableParameter(ParameterDefinition<?> parameter, ParameterDeclaration declaration, Map<String, Variable> variables,
            FunctionRegistry functionRegistry, ContextVariables contextVariables) {
        super(parameter, declaration, variables, functionRegistry, contextVariables);
    }

    @Override
    protected void resolveVariableParameter(ParameterValue parameterValue) {
        // The base class resolves the variable first; narrowing then applies only to array
        // variables whose parameter is neither FUNCTION nor VARIABLE and that are not bound as a
        // whole column.
        super.resolveVariableParameter(parameterValue);
        if (dcFromVariableSet) {
            Variable variable = (Variable) parameterValue.getValue();
            if (parameter.getType() != Types.FUNCTION && parameter.getType() != Types.VARIABLE && variable.isArray() && !parameterValue.getWholeColumn()) {
                parameterValue.setValue(rowValue((Object[]) variable.getValue()));
                parameterValue.setType(((ArrayType) variable.getType()).getElementType());
            }
        }
    }

    /**
     * With values [a, b, c], row 1 gives b; row 3, a null row or a null array gives null.
     */
    private Object rowValue(Object[] values) {
        if (values != null && rowNumber != null && rowNumber < values.length) {
            return values[rowNumber];
        }
        return null;
    }

    /**
     * Must be called before the parameter is evaluated; the evaluator calls it right after
     * construction.
     */
    public void dcFromVariableSet(Integer rowNumber) {
        this.dcFromVariableSet = true;
        this.rowNumber = rowNumber;
    }
}
