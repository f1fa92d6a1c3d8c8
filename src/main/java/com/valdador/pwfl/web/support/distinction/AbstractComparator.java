package com.valdador.pwfl.web.support.distinction;

import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.distinction.domain.Field;

import java.util.List;

/**
 * Abstract comparator for view list distinction. Defines methods to create
 * form (view list and fields definitions), creates comparison result 
 * and definition of condition outside comparison making (eg. conditional formatting).
 */
public abstract class AbstractComparator implements DistinctionComparator {
    /**
     * Returns name of comparator
     * @return name displayed for user
     */
    @Override
    public abstract String getName();
    
    /**
     * Compares variables according to comparator and fields (operator, right
     * side of the condition, etc.). 
     * @param variables variables of process
     * @param fields fields for calculate result
     * @return result of comparison
     * @throws Exception 
     */
    @Override
    public abstract CompareResult compare(List<AdvanceSearchResult.AdvanceVariable> variables, List<Field> fields) throws Exception;
    
    /**
     * Returns list of display fields to field list
     * @param viewId view list id
     * @return list of display fields
     */
    @Override
    public abstract List<Field> getFieldsDefinition(String viewId);
    
    /**
     * Returns condition created by comparison in readable form eg. 
     * variable1 > 5
     * @param fields fields used while comparison
     * @return description of comparison
     */
    @Override
    public abstract String getConditionToDisplay(List<Field> fields);
}
