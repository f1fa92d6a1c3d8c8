/*
 * Declares the data-side operations of the process search. A counted, paged search takes a search
 * id, which is the kind of id cancelSearchById receives. A streamed search takes the same filters
 * without that id. A further lookup lists the search variables that a view defines.
 */
package com.valdador.pwfl.search;

import com.talrarex.database.AdvanceSearchVariableTable;
import com.talrarex.struts.form.AdvanceVariableForm;
import com.talrarex.util.AdvanceSearchResult;
import com.valdador.pwfl.view.exception.ViewDoesNotExistException;

import java.util.List;
import java.util.stream.Stream;

public interface AdvanceProcessSearchDBHelper {
   void cancelSearchById(String searchId);

   /**
    * limit and start page the results, and sortOrderType with sortColumnName order them.
    * checkRights, viewId and the two export flags match those of streamSearch.
    */
   CountedResult<AdvanceSearchResult> search(String searchId, AdvanceVariableForm[] searchVariables, String userName, int limit, int start, int sortOrderType, String sortColumnName, boolean checkRights, Long viewId, boolean isExport, boolean exportArrayResultsInOneRow);

   Stream<AdvanceSearchResult> streamSearch(AdvanceVariableForm[] searchVariables, String userName, int limit, int start, int sortOrderType, String sortColumnName, boolean checkRights, Long viewId, boolean isExport, boolean exportArrayResultsInOneRow);

   List<AdvanceSearchVariableTable> getSearchVariablesForView(Long viewId) throws ViewDoesNotExistException;
}
