/*
 * Searches archived documents reached through a link. It builds one SQL SELECT per permitted
 * document class from link filter criteria, joins them with UNION, and can count, sort and page
 * the result. It turns each row into a DocumentData holding its shown index values. The public
 * search methods go through executeSearch, which validates the archive date range, maps the link
 * filters into a VariableListForm array whose first entry carries the link id, and calls
 * searchLinkCounted. That method first maps each used link index to class index ids per class,
 * then builds the query text inside JDBC callbacks, then walks the same form array twice more, to
 * register scalar column types and to read row values. Those walks pair form entries with index
 * ids purely by position, and they share alias counters that are reset between passes.
 */
package com.valdador.pwfl.archive.links.service;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.struts.form.VariableListForm;
import com.talrarex.util.Authorization;
import com.talrarex.util.CoreTools;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableSearchModel;
import com.valdador.pwfl.archive.links.mapper.DocumentLinkSearchModelMapper;
import com.valdador.pwfl.archive.links.model.DocumentLinkSearchModel;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.util.SessionUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps no mutable fields of its own; each call builds its own maps and query text, and only the
 * injected collaborators are shared.
 */
@Slf4j
@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class DocumentLinksSearchService {

    private final SystemPropertiesBean systemPropertiesBean;
    private final TransactionWrapper transactionWrapper;
    /**
     * Receives, under the user name, the file ids of the page returned by a counted search;
     * page-only calls leave it untouched.
     */
    private final DocumentSearchCache documentSearchCache;
    /**
     * Resolves a link index id into connections, each naming a document class and one of that
     * class's index ids.
     */
    private final LinkService linkService;
    /**
     * Turns the model's link filters into the VariableListForm array; searchLinkCounted returns
     * null unless entry 0 is named linkId.
     */
    private final DocumentLinkSearchModelMapper documentLinkSearchModelMapper;

    /**
     * Runs the full search: the total match count, the requested page, and a cache update.
     * Example: start 20 and limit 10 return sorted rows 21 to 30, while the total counts every
     * match. All Long arguments are unboxed, so none may be null; values outside int range make
     * Math.toIntExact throw.
     */
    @Transactional(readOnly = true)
    public CountedResult<DocumentData> search(Long id, DocumentLinkSearchModel documentLinkSearchModel, Long start,
                                              Long limit, Long sortByColumnIndex, Long sortDirection) {
        SearchExecution execution = executeSearch(
                id,
                documentLinkSearchModel,
                start,
                limit,
                sortByColumnIndex,
                sortDirection,
                true
        );
        return new CountedResult<>(execution.count(), execution.documents());
    }

    /**
     * Builds the same query as search but skips the count query and the cache update, returning
     * only the page.
     */
    @Transactional(readOnly = true)
    public List<DocumentData> searchPage(Long id, DocumentLinkSearchModel documentLinkSearchModel, long start,
                                         long limit, Long sortByColumnIndex, Long sortDirection) {
        return executeSearch(
                id,
                documentLinkSearchModel,
                start,
                limit,
                sortByColumnIndex,
                sortDirection,
                false
        ).documents();
    }

    private SearchExecution executeSearch(Long id, DocumentLinkSearchModel documentLinkSearchModel, long start,
                                          long limit, Long sortByColumnIndex, Long sortDirection,
                                          boolean withCountAndCache) {
        // The user name drives both the per-class rights checks and the cache key.
        String userName = SessionUtils.getLoggedUserName();
        List<DocumentData> documents = new ArrayList<>();
        int count = 0;

        List<String> searchedDocumentClasses = documentLinkSearchModel.documentClasses().stream()
                .map(documentClass -> documentClass.id().toString())
                .toList();

        // With no document class selected nothing is queried, and the result is an empty list with
        // count 0.
        if (!searchedDocumentClasses.isEmpty()) {
            DocumentSearchVariableSearchModel addToArchiveDate = documentLinkSearchModel.addToArchiveDate();
            String dateFinish = addToArchiveDate.value().getTo();
            String dateStart = addToArchiveDate.value().getFrom();
            // Both bounds pass through DBUtils.validateFormDate before any query is built; later,
            // a blank bound adds no date condition.
            DBUtils.validateFormDate(dateStart);
            DBUtils.validateFormDate(dateFinish);
            // Whether the archive date is shown decides whether file_date takes the sort position
            // right after the shown indices.
            boolean showDate = addToArchiveDate.value().getExtraValueSearchModel().isShowColumn();

            VariableListForm[] linkFiltersCriteria = documentLinkSearchModelMapper.getLinkFiltersCriteria(id, documentLinkSearchModel.linkFilters());

            // Rights are always checked here, and the count query runs only for the counted
            // variant; arguments follow the callee's order, limit before offset.
            CountedResult<DocumentData> foundDocuments = searchLinkCounted(
                    linkFiltersCriteria,
                    userName,
                    dateStart,
                    dateFinish,
                    Math.toIntExact(limit),
                    Math.toIntExact(start),
                    Math.toIntExact(sortDirection),
                    sortByColumnIndex.intValue(),
                    searchedDocumentClasses,
                    showDate,
                    true,
                    withCountAndCache
            );

            documents = foundDocuments.getData();
            // The total is narrowed to int and stays 0 when the count query was skipped.
            count = (int) foundDocuments.getTotal();

            if (withCountAndCache) {
                // Only the file ids of the current page are cached, not those of every match.
                Set<Long> foundFileIds = documents.stream()
                        .map(DocumentData::getLFileId)
                        .collect(Collectors.toSet());
                documentSearchCache.put(userName, foundFileIds);
            }
        }
        return new SearchExecution(count, documents);
    }

  /**
   * Always runs the count query; callers choose through authorizeUserForFile whether per-class
   * rights are checked and applied.
   */
  public CountedResult<DocumentData> searchLinkCounted(VariableListForm[] variableListForm, String sUserName, String sDateStartFrom,
      String sDateStartTo, int limit, int offset, int iSortOrderType, int iSortColumnNr, List<String> alSearchedDocClasses, boolean showDate,
      boolean authorizeUserForFile) {
      return searchLinkCounted(variableListForm, sUserName, sDateStartFrom, sDateStartTo, limit, offset, iSortOrderType, iSortColumnNr,
          alSearchedDocClasses, showDate, authorizeUserForFile, true);
  }

  /**
   * Returns null when the form array is empty or its first entry is not named linkId. Otherwise it
   * returns a CountedResult whose data is the page at offset and limit and whose total is the row
   * count, or 0 without withCount.
   */
  private CountedResult<DocumentData> searchLinkCounted(VariableListForm[] variableListForm, String sUserName, String sDateStartFrom,
      String sDateStartTo, int limit, int offset, int iSortOrderType, int iSortColumnNr, List<String> alSearchedDocClasses, boolean showDate,
      boolean authorizeUserForFile, boolean withCount) {
    int sum = 0;
    ArrayList alDocuments = new ArrayList();

    // Maps a document class id to a Vector of its class index ids, in the order the form entries
    // were processed.
    HashMap hmDocClassMap = new HashMap();
    // Maps a class index id to "TRUE" or "FALSE" for whether its column is selected and read; a
    // later form entry touching the same index id overwrites the earlier value.
    HashMap<String, String> hmShowIndicesMap = new HashMap();

    String linkId = "";
    // najpierw trzeba odszukać tablice indeksów i ich indeksy, kilka ifów potrzebnych bo pozostałe
    // parametry są nie tyle opcjonalne co działają na zasadzie enable/disable
    if(variableListForm.length>0) {
      if(variableListForm[0].VarName.compareToIgnoreCase("linkId") == 0) {
        linkId = variableListForm[0].VarValue;

        // Holds index ids that occur more than once in one class's list; each gets a counter that
        // produces column aliases ending in _0, _1 and so on.
        Map<Long, AtomicInteger> duplicatedAliasses = new HashMap<>();

        // Stops at the first entry without VarID; entries that are neither shown nor filled are
        // skipped entirely and add no index id.
        for(int i = 1; i < variableListForm.length; ++i) {
          if(variableListForm[i].VarID == null) {
            break;
          }
          if ((variableListForm[i].VarShow != null && variableListForm[i].VarShow.compareToIgnoreCase("on") == 0)
              || StringUtils.isNotBlank(variableListForm[i].VarValue)) {
            String linkIndexId = variableListForm[i].VarID;
            // One link index can map to indices in several classes; connections whose class is not
            // being searched are ignored.
            List<LinkConnection> linkConnections = linkService.getLinkConnectionsForLinkIndex(Long.valueOf(linkIndexId), "documentClass",
              "documentClassIndex");
            for (LinkConnection linkConnection : linkConnections) {
              if (alSearchedDocClasses != null
                  && !alSearchedDocClasses.contains(linkConnection.getDocumentClass().getId().toString())) {
                // nie interesuje nas ten typ dokumentu
                continue;
              }

              if (hmDocClassMap.containsKey(linkConnection.getDocumentClass().getId())) {
                Vector vDocClassIndecies = (Vector) hmDocClassMap.get(linkConnection.getDocumentClass().getId());
                // Example: two form entries linked to index 7 of class 3 give the Vector [7, 7]
                // and mark 7 as duplicated.
                if (vDocClassIndecies.contains(linkConnection.getDocumentClassIndex().getId())) {
                  duplicatedAliasses.put(linkConnection.getDocumentClassIndex().getId(), new AtomicInteger());
                }
                vDocClassIndecies.add(linkConnection.getDocumentClassIndex().getId());
              } else {
                Vector vDocClassIndecies = new Vector();
                vDocClassIndecies.add(linkConnection.getDocumentClassIndex().getId());
                hmDocClassMap.put(linkConnection.getDocumentClass().getId(), vDocClassIndecies);
              }

              if (variableListForm[i].VarShow != null && variableListForm[i].VarShow.compareToIgnoreCase("on") == 0) {
                hmShowIndicesMap.put(linkConnection.getDocumentClassIndex().getId().toString(), "TRUE");
              } else {
                hmShowIndicesMap.put(linkConnection.getDocumentClassIndex().getId().toString(), "FALSE");
              }
            }
          }
        }
        int iShownVar[] = {0}; //counts currently shown values to track for sorting
        String sSortIndexId[] = {""}; //id of index to sort by (if needed)
        boolean bSortDone[] = {false};
        boolean bClassAdded[] = {false};

        // Index values of class X live in table pm_idx000X, one column idx000N per index N; for
        // example, class 12 reads pm_idx00012.
        String sColumnNamePrefix = "idx000";
        String sIndecesTablePrefix = "pm_idx000";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdfsmall = new SimpleDateFormat("yyyy-MM-dd");
        // Single-element arrays and references let the JDBC lambda update state that outlives each
        // callback; the query text grows across all classes.
        AtomicReference<String> sQuerry[] = new AtomicReference[]{new AtomicReference("")};

        if(hmDocClassMap.isEmpty()) //when no index is chosen lookup every document of given document class
        {
          // Each searched class then gets an empty index list, so its select returns only the
          // fixed columns and no index filter is added.
          for(String docClassId : alSearchedDocClasses) {
            hmDocClassMap.put(Long.valueOf(docClassId), new Vector<>());
          }
        }

        // Classes are visited in HashMap key order, and the first key also supplies the index
        // layout used for scalars and row values below.
        Object[] aObj = hmDocClassMap.keySet().toArray();
        int iUsedIndexNo[] = {0};
        // Non-blank bounds are reformatted with CoreTools here; Date.parse reads the reformatted
        // text inside the loop.
        if(StringUtils.isNotBlank(sDateStartFrom)) {
          sDateStartFrom = CoreTools.formatDateString(sDateStartFrom);
        }
        if(StringUtils.isNotBlank(sDateStartTo)) {
          sDateStartTo = CoreTools.formatDateString(sDateStartTo);
        }   

        //loops startuje tyle razy ile jest typow dok archiwalnych w klasie 
        //czyli ile było due unikalnych istniejacych wartości docClass 
        //zdefiniowanych za pomocą linków 
        for(int y=0;y<aObj.length;y++) {
          final int finalY = y;
          AtomicReference<Long> LDocClassName = new AtomicReference<>();
          String finalSDateStartFrom = sDateStartFrom;
          String finalSDateStartTo = sDateStartTo;
          // Each class gets its own JDBC callback, whose connection is used for the rights check.
          this.transactionWrapper.doInJdbcConnection(connection -> {
            LDocClassName.set((Long)aObj[finalY]);
            int iConection = 0;
            // Without authorization every class counts as allowed, with result 0.
            if(!authorizeUserForFile) {
              iConection = 0;
            } else {
              iConection = Authorization.CheckRight(RightTreeBuilder.builder().system().archive().docClasses().custom(LDocClassName.get()).build(), sUserName, false, connection);
            }

            // Only CheckRight results 0 and 1 add the class; any other value leaves it out of the
            // UNION.
            if(iConection == 0 || iConection == 1) {
              bClassAdded[0] = true;
              // Every select after the first is joined with UNION, which merges rows by column
              // position.
              if(sQuerry[0].get().compareToIgnoreCase("") != 0)
                sQuerry[0].set(sQuerry[0].get()+" UNION ");

              String sIndecesTable = sIndecesTablePrefix + LDocClassName.get().toString();
              sQuerry[0].set(sQuerry[0].get()+"select pm_docclasses.docclassorderid, " + sIndecesTable + ".id as idxid, fileid, expiretion_date, file_date, expired, ");
              // The class id is emitted as a string literal so each row reports its class; the
              // comma after it is removed later if no index column follows.
              sQuerry[0].set(sQuerry[0].get() + " '" + LDocClassName.get().toString() + "' as docClassId ,");
              Vector vDocClassIndecies = (Vector) hmDocClassMap.get(LDocClassName.get());
              for(int z=0;z<vDocClassIndecies.size();z++) {
                Long indexIdLong = (Long)vDocClassIndecies.get(z);
                String indexId = indexIdLong.toString();

                // Columns of indices marked FALSE are left out of the select.
                if ((hmShowIndicesMap.get(indexId)).compareTo("TRUE") == 0) {
                  //indexes are stored in separate columns
                  String sColumnName = sColumnNamePrefix + indexId;
                  if (duplicatedAliasses.containsKey(indexIdLong)) {
                    // Example: index 7 listed twice yields "idx0007 as idx0007_0" and then
                    // "idx0007 as idx0007_1"; the counter keeps running across classes.
                    String alias = sColumnName + "_" + duplicatedAliasses.get(indexIdLong).getAndIncrement();
                    sColumnName = sColumnName + " as " + alias;
                  }
                  sQuerry[0].set(sQuerry[0].get() + sColumnName);

                  // A separator follows every shown column except the last one in the list, so a
                  // hidden last index leaves a dangling comma.
                  if (z != vDocClassIndecies.size() - 1) {
                    sQuerry[0].set(sQuerry[0].get() + " , ");
                  }
                }
              }

              //clean
              sQuerry[0].set(sQuerry[0].get().trim());
              // Removes the comma left after docClassId or after the final shown column; for
              // example, "... as docClassId ," becomes "... as docClassId".
              if(sQuerry[0].get().endsWith(","))
                sQuerry[0].set(sQuerry[0].get().substring(0,sQuerry[0].get().length()-1));

              // Joins the class's index table to pm_files by file id and restricts pm_docclasses
              // to this class's row.
              sQuerry[0].set(sQuerry[0].get()+" from " + sIndecesTable + ", pm_files, pm_docclasses where pm_files.id = fileid and pm_docclasses.id = " + LDocClassName.get().toString() +" ");
              //fill in date constraints
              if(StringUtils.isNotBlank(finalSDateStartFrom))
              {
                 // The parsed bound is written back as a yyyy-MM-dd HH:mm:ss literal.
                 long time = Date.parse(finalSDateStartFrom);
                 String data = sdf.format(new Date(time));

                 // Both date bounds are inclusive.
                 sQuerry[0].set(sQuerry[0].get()+"and pm_files.file_date >= '" + data +"'");
              }
              if(StringUtils.isNotBlank(finalSDateStartTo))
              {
                 long time = Date.parse(finalSDateStartTo);
                 String data = sdf.format(new Date(time));

                 sQuerry[0].set(sQuerry[0].get()+"and pm_files.file_date <= '" + data +"'");
              }

              //fill in index constraints (already user inputted data)
              iUsedIndexNo[0] =0;
              for(int i=1;i<variableListForm.length;i++)
              {
                VariableListForm variable = variableListForm[i];

                String name = variable.getVarName();
                String type = variable.getVarType();
                String value1 = variable.getVarValue();
                String value2 = variable.getVarValue2();

                // A form entry without name or type ends the filter list.
                if ( name == null || type == null ) {
                  break;
                }
                if(iUsedIndexNo[0] + 1 > vDocClassIndecies.size()) //just to be sure we dont overflow index table
                  break;
                // The n-th used form entry is paired with the n-th index id of this class purely
                // by position.
                String indexId = ((Long)vDocClassIndecies.get(iUsedIndexNo[0])).toString();
                String columnName = sColumnNamePrefix + indexId;

                // DBUtils.createWhereClauseForIndex builds this entry's condition on the given
                // column.
                sQuerry[0].set(sQuerry[0].get() + DBUtils.createWhereClauseForIndex(variable,columnName));
                final boolean showIndexInResults = variable.getVarShow() != null && variable.getVarShow().equalsIgnoreCase("on");
                // Only filled or shown entries consume a position. Example: entries [filled,
                // empty, shown] read positions 0, 1 and 1, and only the first and third advance.
                if ( ( StringUtils.isNotBlank(value1) || StringUtils.isNotBlank(value2) || showIndexInResults ) ) {
                  iUsedIndexNo[0]++;
                }
                if(!bSortDone[0] && showIndexInResults) {
                  // Shown columns start at sort position 3. Sort column 4 matches when iShownVar
                  // is 1, which is the second shown index; the first class with a match fixes the
                  // sort index.
                  if ( iShownVar[0] == iSortColumnNr - 3 ) {
                    sSortIndexId[0] = indexId;
                    bSortDone[0] = true;
                  }

                  iShownVar[0]++;
                }
              }
            }
          });
          if (authorizeUserForFile) {
            // The UNION text built so far is passed to Authorization with this class id and
            // replaced by its result, once per class.
            sQuerry[0].set(Authorization.GetDocClassConditionProtection(sQuerry[0].get(), sUserName, LDocClassName.get().toString()));
          }
        }

        // When no class passed the rights check, the method returns empty data with total 0 and
        // runs no query.
        if (!bClassAdded[0]) {
          CountedResult<DocumentData> emptyDocuments = new CountedResult<>();
          emptyDocuments.setData(alDocuments);
          emptyDocuments.setTotal(0);
          return emptyDocuments;
        }

        int total = 0;
        if (withCount) {
          // Counting wraps the whole UNION as a subquery before ORDER BY and paging are added, so
          // the total ignores offset and limit.
          String countQuerry = "SELECT count(*) AS count from ("+ sQuerry[0].get() +") sQ1 ";
          total = executeCountQuery(countQuerry);
        }

        //add ordering at given position
        String sOrderBy="  ORDER BY docclassorderid, file_date";
        // Sort type 0 keeps the default order of class order and then file date. Type 2 sorts
        // ascending, type 1 descending, and any other value adds no direction. Column 2 sorts by
        // class id. The date column is the one right after the shown indices, and only when the
        // date is shown.
        if(iSortOrderType != 0)
        {
          // Example: with two shown indices and showDate, column 5 sorts by file_date, column 3 by
          // the first shown index and column 4 by the second.
          if (iSortColumnNr == 2)
            sOrderBy = " ORDER BY docClassId ";
          else if (iSortColumnNr == countShownIndices(variableListForm)+3 && showDate)
            sOrderBy = " ORDER BY file_date";
          else
            sOrderBy = " ORDER BY "+ sColumnNamePrefix +sSortIndexId[0];

          if(iSortOrderType == 2)
            sOrderBy+=" ASC ";
          else if(iSortOrderType == 1)
              sOrderBy+=" DESC ";
        }
            
         // On Oracle10g the UNION is wrapped in an outer select and ORDER BY applies to that;
         // other vendors get it appended to the UNION directly.
         switch (HibernateUtil.getDatabaseVendor()) {
                case Oracle10g:
                    sQuerry[0].set("select * from ( " + sQuerry[0].get() + " ) " + sOrderBy);
                    break;
                default:
                    sQuerry[0].set(sQuerry[0].get() + sOrderBy);
             }
        
        // Scalar registration and row reading use the first class's index list for every row of
        // the UNION.
        Long LDocClassName = (Long)aObj[0];
        Vector vDocClassIndecies = (Vector) hmDocClassMap.get(LDocClassName);

        // Query building advanced the counters; resetting them lets the next pass reproduce the
        // _0, _1 suffixes of the select.
        for (AtomicInteger counter : duplicatedAliasses.values()) {
          counter.set(0);
        }

        // Scalars tell SimpleQuery the Hibernate type of each result column by name.
        Map<String, Type> scalars = new HashMap<>();
        //add pre-existing standard columns to scalar map
        scalars.put("idxid", StandardBasicTypes.LONG);
        scalars.put("fileid", StandardBasicTypes.LONG);
        scalars.put("expired", StandardBasicTypes.INTEGER);
        scalars.put("expiretion_date", StandardBasicTypes.TIMESTAMP);
        scalars.put("file_date", StandardBasicTypes.TIMESTAMP);
        scalars.put("docClassId", StandardBasicTypes.STRING);

        //add index columns to scalar map
        iShownVar[0] = 0;
        // Walks the form the way the query builder did. A shown entry consumes the next index id,
        // a filled but hidden entry skips one, and an empty hidden entry consumes none.
        for(int i=1;i<variableListForm.length;i++)
        {
          String sName = variableListForm[i].getVarName();
          String sType = variableListForm[i].getVarType();

          if(sName==null || sType==null)
            break;
          if((variableListForm[i].VarShow!=null) && (variableListForm[i].VarShow.compareToIgnoreCase("on")==0))
          {
            // If the first class has fewer index ids than there are shown entries, the extra
            // entries register no column.
            if(vDocClassIndecies.size()>iShownVar[0]) {
              Long indexIdLong = (Long)vDocClassIndecies.get(iShownVar[0]++);
              String indexId = indexIdLong.toString();

              if ( ( hmShowIndicesMap.get(indexId) ).compareTo("TRUE") == 0) {
                String columnName = sColumnNamePrefix + indexId;
                if (duplicatedAliasses.containsKey(indexIdLong)) {
                  columnName = columnName + "_" + duplicatedAliasses.get(indexIdLong).getAndIncrement();
                }
                // Unknown type names fall back to STRING, and the row pass below casts values
                // using the same mapping.
                if(sType.compareToIgnoreCase("float")==0)
                  scalars.put(columnName, StandardBasicTypes.DOUBLE);
                else if(sType.compareToIgnoreCase("integer")==0)
                  scalars.put(columnName, StandardBasicTypes.LONG);
                else if(sType.compareToIgnoreCase("date")==0
                        || sType.compareToIgnoreCase("dateTime")==0)
                  scalars.put(columnName, StandardBasicTypes.TIMESTAMP);
                else if(sType.compareToIgnoreCase("boolean")==0)
                  scalars.put(columnName, StandardBasicTypes.BOOLEAN);
                else
                  scalars.put(columnName, StandardBasicTypes.STRING);
              }
            }
          }
          else if(StringUtils.isNotBlank(variableListForm[i].VarValue)) {
            iShownVar[0]++;
          }
        }

        // Reset again so the row pass repeats the same alias numbering.
        for (AtomicInteger counter : duplicatedAliasses.values()) {
          counter.set(0);
        }

        SimpleQuery simpleQuery = new SimpleQuery(sQuerry[0].get(), scalars);
        // SimpleQuery applies offset and limit to the sorted UNION.
        List<Map<String, Object>> resultList = simpleQuery.list(offset, limit);
        String sDocTypeTrue = Boolean.TRUE.toString();
        String sDocTypeFalse = Boolean.FALSE.toString();
        for (Map<String, Object> resultRow : resultList) {
          DocumentData documentData;

          // idxid and fileid are unboxed directly, so neither column may be null.
          long id = (Long)resultRow.get("idxid");
          long fileId = (Long)resultRow.get("fileid");

          // A null expired flag counts as 0.
          Integer iTmp = (Integer)resultRow.get("expired");
          int expired=0;
          if(iTmp != null)
            expired = iTmp.intValue();

          String sDocClassId = (String)resultRow.get("docClassId");
         
          // Null dates become empty strings; other dates use yyyy-MM-dd HH:mm:ss.
          Date expiretionDate = (Date)resultRow.get("expiretion_date");
          String sExpiretionDate;
          if(expiretionDate!=null)
            sExpiretionDate = sdf.format(expiretionDate);
          else
            sExpiretionDate = "";
          Date date = (Date)resultRow.get("file_date");
          String sDocumentDate;
          if (date!=null)
            sDocumentDate = sdf.format(date);
          else
            sDocumentDate = "";
          DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
          documentData = new DocumentData(id, fileId, sExpiretionDate, sDocumentDate, expired);
          // docClassId came back as a string literal and is parsed to Long here; the display name
          // is the class's translated NAME.
          documentData.setLDocClassId(  new Long( sDocClassId ) );
          documentData.setDocClassViewName(documentClassService.getDocumentClassTranslation(documentData.getLDocClassId(), TranslatedFieldType.NAME));

          // pętla przechodzi po wszystkich zmiennych formularza (czyli indeksach, dacie itp) i określa co ma być wyświetlone oraz co przekazać do dokumentu (czy jest puste czy nie)
          // używamy wartości z tablicy indecies w klasie documentData ponieważ będziemy bazować na ich ciągłości
          iShownVar[0] = 0;

          // Only shown entries add an IndexData, in form order, so the document's index list
          // follows the shown columns.
          for(int i=1;i<variableListForm.length;i++)
          {
            String sName = variableListForm[i].getVarName();
            String sType = variableListForm[i].getVarType();
            IndexData indexData = null;
            String sValue = "";
            boolean bAddIndex = true;

            if ( sName == null || sType == null ) {
              break;
            }
            if ( !( variableListForm[i].VarShow != null && variableListForm[i].VarShow.compareToIgnoreCase("on") == 0 ) ) {
              //this iterates for indices used to filter, but not to display
              if ( StringUtils.isNotBlank(variableListForm[i].VarValue) ) {
                iShownVar[0]++;
              }
              continue;
            }

            // When the first class's list runs out, the entry still gets an IndexData with an
            // empty value, keyed by VarName parsed as a Long.
            if(vDocClassIndecies.size()<=iShownVar[0]) {
              //no index -> adding empty deskryptor
              indexData = new IndexData(new Long(sName),"");
            } else {
              Long indexIdLong = (Long)vDocClassIndecies.get(iShownVar[0]++);
              String indexId = indexIdLong.toString();

              // An index marked FALSE consumes its position but adds no IndexData.
              if ((hmShowIndicesMap.get(indexId)).compareTo("TRUE") == 0) {
                String columnName = sColumnNamePrefix + indexId;
                if (duplicatedAliasses.containsKey(indexIdLong)) {
                  columnName = columnName + "_" + duplicatedAliasses.get(indexIdLong).getAndIncrement();
                }
                Object value = resultRow.get(columnName);
                if (sType.compareToIgnoreCase("float") == 0) {
                  if (value != null) {
                    // Floats print with '.' as separator whatever the locale, with up to 19
                    // decimals and no trailing zeros; for example, 2.50 prints as 2.5.
                    DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(LocaleContextHolder.getLocale());
                    decimalFormatSymbols.setDecimalSeparator('.');
                    DecimalFormat decimalFormat = new DecimalFormat("0.###################", decimalFormatSymbols);
                    sValue = decimalFormat.format(value);
                  } else {
                    sValue = "";
                  }
                } else if (sType.compareToIgnoreCase("integer") == 0) {
                  sValue = value != null ? ((Long) value).toString() : "";
                } else if (sType.compareToIgnoreCase("date") == 0) {
                  sValue = value != null ? sdfsmall.format((Date) value) : "";
                } else if (sType.compareToIgnoreCase("dateTime") == 0) {
                  sValue = value != null ? sdf.format((Date) value) : "";
                } else if (sType.compareToIgnoreCase("boolean") == 0) {
                  // Boolean values go through message lookup, and null stays empty.
                  sValue = value != null ? getLocalizedNativeBooleanValue((Boolean) value) : "";
                } else {
                  sValue = value != null ? (String) value : "";
                }
                indexData = new IndexData(new Long(sName), sValue);
              } else {
                bAddIndex = false;
              }
            }

            if (bAddIndex) {
              (documentData.getAlIndecies()).add(indexData);
            }
          }

          //wiersze po przetworzeniu
          alDocuments.add(documentData);

          // Reset for each row so every row maps the same aliases.
          for (AtomicInteger counter : duplicatedAliasses.values()) {
            counter.set(0);
          }
        }

        CountedResult<DocumentData> documents = new CountedResult<>();
        documents.setData(alDocuments);
        // The total is 0 when the count was skipped, even if rows were returned.
        documents.setTotal(total);

        return documents;
      } else
        return null;
    } else
      return null;
  }

  /**
   * Runs the count SQL on a connection from the static TransactionWrapper and returns the count
   * column of the last row read. A SQLException is logged and yields 0, the same as an empty
   * result.
   */
  private static int executeCountQuery(String countQuerry) {
    return TransactionWrapper.get().doInJdbcConnection(connection -> {
      int count = 0;
      try (Statement statement = connection.createStatement()) {
        ResultSet rs = null;

        log.info("Start querry");

        log.info("Querry: " + countQuerry );

        rs = statement.executeQuery(countQuerry);
        while(rs.next())
        {
          count = rs.getInt("count");
        }

        statement.close();
        rs.close();
      } catch (SQLException e) {
        log.error("Błąd podczas wykonywania zapytania", e);
      }
      return count;
    });
  }

  /**
   * Counts entries after the first that are flagged "on", stopping at the first entry lacking name
   * or type. For example, [linkId, shown, hidden, shown] gives 2, which puts the date column at
   * sort position 5.
   */
  private static int countShownIndices(VariableListForm[] variableListForm) {
    int shown = 0;
    for (int i = 1; i < variableListForm.length; i++) {
      if (variableListForm[i].getVarName() == null || variableListForm[i].getVarType() == null) {
        break;
      }
      if (variableListForm[i].VarShow != null && variableListForm[i].VarShow.compareToIgnoreCase("on") == 0) {
        shown++;
      }
    }
    return shown;
  }

  /**
   * Compares by reference against Boolean.TRUE and Boolean.FALSE and looks up the message for the
   * matching literal key; anything else, including null, gives an empty string.
   */
  private String getLocalizedNativeBooleanValue(Boolean booleanValueToLocalize) {
    if (booleanValueToLocalize == Boolean.TRUE) {
      return MessageHelper.getMessage("Tak");
    } else if (booleanValueToLocalize == Boolean.FALSE) {
      return MessageHelper.getMessage("Nie");
    } else {
      return "";
    }
  }

  /**
   * Carries the count and the page from executeSearch to the public methods; count is 0 when no
   * count was run.
   */
  private record SearchExecution(int count, List<DocumentData> documents) {
  }
}
