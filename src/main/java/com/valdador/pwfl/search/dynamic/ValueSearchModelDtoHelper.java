/*
 * Changes an existing ValueSearchModelDto in place, covering sort order, filter values, range
 * bounds and column or filter visibility.
 */
package com.valdador.pwfl.search.dynamic;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.web.search.model.ValueSearchModelDto;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ValueSearchModelDtoHelper {

    /**
     * A column that is sorted or shown needs a position, so a missing one is set to 999 first; an
     * existing position is kept.
     */
    public void setSortDirection(ValueSearchModelDto valueSearchModel, SortDirection sortDirection) {
        if (valueSearchModel.getExtraValueSearchModel().getPosition() == null) {
            valueSearchModel.getExtraValueSearchModel().setPosition(999);
        }
        valueSearchModel.getExtraValueSearchModel().setSortDirection(sortDirection.name());
    }

    public void setFilters(ValueSearchModelDto valueSearchModel, List<String> filters) {
        valueSearchModel.setValues(filters.toArray(new String[0]));
    }

    /**
     * Storing the bounds always turns range search on, even when both bounds are null.
     */
    public void setFromToFilters(ValueSearchModelDto valueSearchModel, String from, String to) {
        valueSearchModel.setFrom(from);
        valueSearchModel.setTo(to);
        valueSearchModel.setRangeActive(true);
    }

    /**
     * Unlike the column and sort setters, this leaves a null position as it is.
     */
    public void setShowFilter(ValueSearchModelDto valueSearchModel, boolean showFilter) {
        valueSearchModel.getExtraValueSearchModel().setShowFilter(showFilter);
    }

    /**
     * Gives a column without a position the default 999, whether it is being shown or hidden.
     */
    public void setShowColumn(ValueSearchModelDto valueSearchModel, boolean showColumn) {
        if (valueSearchModel.getExtraValueSearchModel().getPosition() == null) {
            valueSearchModel.getExtraValueSearchModel().setPosition(999);
        }
        valueSearchModel.getExtraValueSearchModel().setShowColumn(showColumn);
    }
}
