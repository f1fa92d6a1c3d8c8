/*
 * Builds one page of position search results for the displaytag table with id "group".
 * setupSearchPages reads the user name and SearchPositionForm from the session, then fills the
 * shared fields in order: page size, offset, export flag and sorter. It then turns the form into
 * an AND group of Hibernate filters, queries PositionFinder and converts the matches to
 * PositionInfo. The fields stay set after the call, and the getters expose them to the table
 * rendering code.
 */
package com.talrarex.util;

import com.talrarex.i18n.I18NCustom;
import com.talrarex.struts.form.SearchPositionForm;
import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.search.hibernate.SimpleHibernateFilter;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.List;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.displaytag.util.ParamEncoder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;

public class PositionsSearchPageSetup {

    private static final Logger                      log         = LoggerFactory.getLogger(PositionsSearchPageSetup.class);

    /**
     * Zero-based row offset of the requested page, derived from the page parameter and limit.
     */
    private int                                      startIndex;
    private int                                      limit;
    /**
     * Stays null until setSortDirection receives a non-blank column name.
     */
    private Sorter                                   sorter      = null;
    private boolean                                  export;
    /**
     * Holds the total number of matching positions across all pages, not the number of rows on one
     * page.
     */
    private int                                      maxPageSize;

    public List<PositionInfo> setupSearchPages(HttpServletRequest request) {
        // An existing session holding "username" and optionally "searchPositionForm" is required.
        HttpSession session = request.getSession(false);
        String userName = (String)session.getAttribute("username");
        SearchPositionForm searchPositionForm = (SearchPositionForm) session.getAttribute("searchPositionForm");
        I18NCustom customi18n = new I18NCustom(LocaleContextHolder.getLocale());
        // Must run before preperePositions, which reads startIndex, limit, sorter and export.
        setupPages(request, userName);
        CountedResult<Position> positions = preperePositions(prepareFilters(searchPositionForm));
        return PositionInfo.convertFromPositions(positions.getData(), customi18n);
    }
    
    private void setupPages(HttpServletRequest request,String userName) {
        // The limit has to be known first because setPaging multiplies by it.
        setLimit(userName);
        setPaging(request);
        setExport(request);
        setSorting(request);       
    }

    private void setLimit(String userName) {
        limit = ServiceFactory.getUserSettingsService().getUserPageSize(userName);
    }

    private void setPaging(HttpServletRequest request) {
        int pageNumber = 0;
        try {
            // Builds the displaytag request parameter name for the page number of the "group"
            // table.
            String parameterPage = new ParamEncoder("group").encodeParameterName("p");
            String value = request.getParameter(parameterPage);
            log.debug("parameterPage: " + parameterPage + " value: " + value);
            if(value != null) {
                pageNumber = Integer.parseInt(value);
            }
            
            // Example: page 3 with a limit of 20 gives offset 40. With no parameter, pageNumber is
            // 0, which gives -20 and is clamped to 0.
            startIndex= (pageNumber - 1) * limit;
            if(startIndex < 0){
            	startIndex = 0;
            }
        } catch(Exception e) {
            log.debug("Paging error");
            log.error(e.getLocalizedMessage(), e);
        }
        log.debug("pageNumber: " + pageNumber + ", offset: " + startIndex);
    }

    private void setExport(HttpServletRequest request) {
        try {
            String exportType = new ParamEncoder("group").encodeParameterName("e");
            String value = request.getParameter(exportType);
            log.debug("exportType: " + exportType + " value: " + value);
            // Export is set if the parameter is present at all, even with an empty value.
            export = (value != null) ? true : false;           
        } catch(Exception e) {
            log.debug("Export error");
            log.error(e.getLocalizedMessage(), e);
        }
    }

    private void setSorting(HttpServletRequest request) {
        int sortColumnNr = 0;
        int sortOrderType = 0;
        String sortColumnName = "";
        try {
            String orderParam = new ParamEncoder("group").encodeParameterName("o");
            String sortColumnNrParam = new ParamEncoder("group").encodeParameterName("s");
            String orderValue = request.getParameter(orderParam);
            String sortColumnNrValue = request.getParameter(sortColumnNrParam);
            log.debug("orderParam: " + orderParam + " orderVal: " + orderValue);

           
             // Sorting defaults to ascending by name when no order parameter is sent.
             sortColumnName = "name";
            
            // If the order parses but the column parameter is missing, the second parseInt throws.
            // The name then stays "name" while the parsed order is kept, so o=1 with no s sorts by
            // name descending.
            if(StringUtils.isNotBlank(orderValue)) {
                sortOrderType = Integer.parseInt(orderValue);
                sortColumnNr = Integer.parseInt(sortColumnNrValue);
                sortColumnName = getColumnName(sortColumnNr);
            }
        } catch (Exception e) {
            log.debug("Sorting error");
            log.error(e.getLocalizedMessage(), e);
        }
        setSortDirection(sortColumnName, sortOrderType);
    }

    /**
     * Maps displaytag column numbers to entity properties. Only 2, 4 and 6 are mapped; every other
     * number, such as 1, 3 or 5, falls back to "name".
     */
    private String getColumnName(int sortColumnNr) {
        if(sortColumnNr == 2) {
            return "symbol";
        } else if(sortColumnNr == 4) {
            return "higherPosition.symbol";
        } else if(sortColumnNr == 6) {
            return "organizationalUnit.symbol";
        } else {
            return "name";
        }
    }

    /**
     * Sets data sort direction
     * 
     * @param sortColumnName
     * @param sortOrderType
     *            0 - ASC 1 - DESC
     */
    private void setSortDirection(String sortColumnName, int sortOrderType) {
        // With a blank name the sorter keeps its previous value. This happens only if building the
        // parameter names threw before the name was set.
        if(StringUtils.isNotBlank(sortColumnName)){
            SortDirection sortDirection = SortDirection.ASC;
            // Any order value other than 1, including 0 and unexpected numbers, sorts ascending.
            if(sortOrderType == 1) {
                sortDirection = SortDirection.DESC;
            }
            sorter = new Sorter(sortColumnName, sortDirection);
        }
    }
  
    private GroupHibernateFilter prepareFilters(SearchPositionForm form) {
        GroupHibernateFilter filters = new GroupHibernateFilter();
        // A null form leaves an empty group with no conditions, so every position can match.
        if(form != null){            
            String positionName = form.getSearchPositionName();
            String positionSymbol = form.getSearchPositionSymbol();           
            String higherPositionName = form.getSearchPositionHigherPosition();
            String higherPositionSymbol = form.getSearchPositionHigherPositionSymbol();        
            String organizationalUnitName = form.getSearchPositionOrganizationalUnit();
            String organizationalUnitSymbol = form.getSearchPositionOrganizationalUnitSymbol();        
            Long roleId = form.getSearchPositionRoleIdLong();
            String userId = form.getSearchPositionUserId();

            filters = buildFilters(positionName, positionSymbol, higherPositionName, higherPositionSymbol,  organizationalUnitName, organizationalUnitSymbol, roleId, userId);       
        }
        return filters;
    }

    private GroupHibernateFilter buildFilters(String positionName, String positionSymbol, String higherPositionName, String higherPositionSymbol, String organizationalUnitName, String organizationalUnitSymbol, 
    		Long roleId, String userId) {
        GroupHibernateFilter filters = new GroupHibernateFilter();
        // All conditions below must hold together. Inputs that are blank or null are simply not
        // added.
        filters.setLogicOperator(LogicOperator.AND);
        createStringFilter(filters, "higherPosition.name", higherPositionName, FilterOperator.ILIKE);
        createStringFilter(filters,  "higherPosition.symbol", higherPositionSymbol, FilterOperator.ILIKE);
        createStringFilter(filters, "organizationalUnit.name", organizationalUnitName,FilterOperator.ILIKE);
        createStringFilter(filters,  "organizationalUnit.symbol", organizationalUnitSymbol, FilterOperator.ILIKE);
        createStringFilter(filters,  "symbol", positionSymbol, FilterOperator.ILIKE);
        createStringFilter(filters, "name", positionName, FilterOperator.ILIKE);
        // The role is matched by exact id. All the text fields go through the ILIKE handling in
        // createStringFilter.
        createLongFilter(filters, "roles.id", roleId, FilterOperator.EQ);
        createStringFilter(filters,  "user.userName", userId, FilterOperator.ILIKE);

        return filters;
    }
    private void createStringFilter(GroupHibernateFilter filters, String property, String value, FilterOperator operator) {
        // Blank input adds no condition, so an empty search field does not restrict the results.
        if(StringUtils.isNotBlank(value)) {
            if(FilterOperator.ILIKE.equals(operator)) {
                // DBUtils decides the input form. An exact query becomes an equality test on the
                // extracted value. A conjunction becomes a nested AND group with one ILIKE per
                // term. Anything else becomes a single ILIKE with a pattern built by DBUtils.
                if(DBUtils.isExactQuery(value)) {
                    filters.addFilter(new SimpleHibernateFilter(property, DBUtils.getExactQueryValue(value),
                            FilterOperator.EQ));
                } else if(DBUtils.isConjunctionSearch(value)) {
                    GroupHibernateFilter conjunctionFilter = new GroupHibernateFilter(LogicOperator.AND);
                    List<String> searchValues = DBUtils.searchCriteriaForConjunctionLike(DBUtils
                            .conjunctionValuesForLike(value));
                    List<HibernateFilter> searchFilters = searchValues
                            .stream()
                            .map(filterValue -> new SimpleHibernateFilter(property, filterValue, FilterOperator.ILIKE))
                            .collect(Collectors.toList());
                    conjunctionFilter.setFilters(searchFilters);
                    filters.addFilter(conjunctionFilter);
                } else {
                    filters.addFilter(new SimpleHibernateFilter(property, DBUtils.searchCriteriaForLike(value),
                            FilterOperator.ILIKE));
                }
            } else {
                // Operators other than ILIKE use the raw value unchanged.
                filters.addFilter(new SimpleHibernateFilter(property, value, operator));
            }
        }
    }
    
    private void createLongFilter(GroupHibernateFilter filters, String property, Long value, FilterOperator operator) {
        if(value != null) {
            filters.addFilter(new SimpleHibernateFilter(property, value, operator));
        }
    }
    
    private CountedResult<Position> preperePositions(GroupHibernateFilter filters) {
        CountedResult<Position> positions = null;
        Pagination pagination = null;
        PositionFinder positionFinder = FinderFactory.getPositionFinder();
        // A normal view fetches only the window starting at startIndex and holding limit rows.
        if(!export) {
            pagination = Pagination.create(sorter, startIndex, limit);
            positions = positionFinder.findByFilters(filters, pagination);
            maxPageSize = (int) positions.getTotal();
            
        } else {
          
            // An export fetches every match from offset 0, using Integer.MAX_VALUE as the row cap.
            pagination = Pagination.create(sorter, 0, Integer.MAX_VALUE);
            positions = positionFinder.findByFilters(filters, pagination);
            maxPageSize = (int) positions.getTotal();
            
            // Setting limit to the total lets the table treat the whole export as one page. For
            // example, 137 matches give a limit of 137.
            limit = maxPageSize;
        }
        return positions;
    }
    
  
    
    /**
     * @return the startIndex
     */
    public int getStartIndex() {
        return startIndex;
    }

    /**
     * @return the limit
     */
    public int getLimit() {
        return limit;
    }

    /**
     * @return the sorter
     */
    public Sorter getSorter() {
        return sorter;
    }

    /**
     * @return the export
     */
    public boolean isExport() {
        return export;
    }

    /**
     * @return the maxPageSize
     */
    public int getMaxPageSize() {
        return maxPageSize;
    }

    /**
     * @param startIndex
     *            the startIndex to set
     */
    public void setStartIndex(int startIndex) {
        // setPaging assigns startIndex on each setupSearchPages call unless parsing fails first,
        // so a value set here is normally overwritten.
        this.startIndex = startIndex;
    }

    /**
     * @param sorter
     *            the sorter to set
     */
    public void setSorter(Sorter sorter) {
        this.sorter = sorter;
    }

    /**
     * @param maxPageSize
     *            the maxPageSize to set
     */
    public void setMaxPageSize(int maxPageSize) {
        // preperePositions assigns this on every successful query, replacing any value set here.
        this.maxPageSize = maxPageSize;
    }
}
