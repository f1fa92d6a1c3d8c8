/*
 * Response wrapper that holds a counted set of rows and a wizard menu, both created once and never
 * replaced. The total, data and menu-item accessors pass straight through to those two objects, so
 * callers can fill and read it without touching them.
 */
package com.valdador.pwfl.search.results;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdador.plugin.framework.web.support.MenuItem;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.results.wizard.WizardMenuDto;

import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties({"data", "total", "menuItems"})
public final class AdvanceProcessSearchResults {
    private final CountedResult<AdvanceProcessSearchResultsRow> rows = new CountedResult<>();
    private final WizardMenuDto wizardMenu = new WizardMenuDto();

    public long getTotal() {
        return getRows().getTotal();
    }

    public List<AdvanceProcessSearchResultsRow> getData() {
        return getRows().getData();
    }

    public void setTotal(long total) {
        getRows().setTotal(total);
    }

    public void setData(List<AdvanceProcessSearchResultsRow> data) {
        getRows().setData(data);
    }

    public void setMenuItems(List<MenuItem> menuItems) {
        getWizardMenu().setMenuItems(menuItems);
    }

    public List<WizardMenuDto.ItemDto> getMenuItems() {
        return getWizardMenu().getMenuItems();
    }
}
