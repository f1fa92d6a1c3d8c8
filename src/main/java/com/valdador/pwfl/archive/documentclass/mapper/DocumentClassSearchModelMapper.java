/*
 * Turns a DocumentClassSearchModel into a flat criteria map of strings, plus a "lines" entry that
 * holds a VariableListForm array. fromSearchModel calls the other public builders and merges their
 * maps. The index methods look up each filter by name among the indexes that
 * documentClassIndexFinder returns for the class id. Flags become "on" or an empty string,
 * multi-value filters become semicolon-joined strings, and date values pass through
 * DBUtils.validateFormDate before they are stored.
 */
package com.valdador.pwfl.archive.documentclass.mapper;

import com.talrarex.struts.form.VariableListForm;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.documentclass.model.DocumentClassSearchModel;
import com.valdador.pwfl.archive.documentclass.model.DocumentSearchVariableSearchModel;
import com.valdador.pwfl.database.DBUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor = @__({@Autowired}))
public class DocumentClassSearchModelMapper {

    // Supplies the index definitions of a document class; each index-filter method queries it once
    // per call.
    private final DocumentClassIndexFinder documentClassIndexFinder;
    private final SystemPropertiesBean systemPropertiesBean;

    // The addToArchiveDate, owner and both list fields must be non-null, since each is
    // dereferenced. Additional filters are merged last, so a filter whose id matches an earlier
    // key, such as author, replaces that entry.
    public Map<String, Object> fromSearchModel(Long id, DocumentClassSearchModel documentClassSearchModel) {
        Map<String, Object> searchCriteria = new HashMap<>();
        searchCriteria.put("lines", getIndexFiltersCriteria(id, documentClassSearchModel.indexFilters()));
        DocumentSearchVariableSearchModel addToArchiveDate = documentClassSearchModel.addToArchiveDate();
        searchCriteria.putAll(getDateFilters(addToArchiveDate));
        DocumentSearchVariableSearchModel owner = documentClassSearchModel.owner();
        searchCriteria.putAll(getAuthorFilters(owner));
        // Both keys are always present and always empty in maps built here.
        searchCriteria.put("searchPhrase", "");
        searchCriteria.put("showBestFragments", "");
        searchCriteria.putAll(getAdditionalFilters(documentClassSearchModel.additionalFilters()));
        return searchCriteria;
    }

    // Completes minute-precision bounds before validation so the range covers its whole last
    // minute. A to value ending 14:30 becomes 14:30:59, and a from value ending 14:30 becomes
    // 14:30:00.
    public Map<String, Object> getDateFilters(DocumentSearchVariableSearchModel addToArchiveDate) {
        Map<String, Object> dateFilters = new HashMap<>();
        String to = appendSecondsIfMissing(addToArchiveDate.value().getTo(), "59");
        String from = appendSecondsIfMissing(addToArchiveDate.value().getFrom(), "00");
        DBUtils.validateFormDate(from);
        DBUtils.validateFormDate(to);
        dateFilters.put("dateFinish", to);
        dateFilters.put("dateStart", from);
        dateFilters.put("showDate", toStringBoolean(addToArchiveDate.value().getExtraValueSearchModel().isShowColumn()));
        return dateFilters;
    }

    // Completes a "yyyy-MM-dd HH:mm" value with the given seconds; any other value is returned unchanged.
    private String appendSecondsIfMissing(String dateStr, String seconds) {
        // Null and blank values come back as they are, so validation receives them untouched.
        if (StringUtils.isBlank(dateStr)) return dateStr;
        try {
            // The parse result is discarded because the parse only tests the exact pattern; a
            // value with seconds such as 14:30:15 throws and reaches the catch.
            LocalDateTime.parse(dateStr, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
            return dateStr + ":" + seconds;
        } catch (DateTimeParseException e) {
            return dateStr;
        }
    }

    public Map<String, Object> getAuthorFilters(DocumentSearchVariableSearchModel owner) {
        Map<String, Object> authorFilters = new HashMap<>();
        // An empty values array yields an empty string; two owners a and b yield "a;b".
        authorFilters.put("author", StringUtils.join(owner.value().getValues(), ";"));
        authorFilters.put("showAuthor", toStringBoolean(owner.value().getExtraValueSearchModel().isShowColumn()));
        return authorFilters;
    }

    // Keys each entry by its id, not its name. A non-range entry with id status produces status
    // and showStatus. A range entry with id checkoutDate produces checkoutDateTo, checkoutDateFrom
    // and showCheckoutDate. Entries sharing an id overwrite earlier ones.
    public Map<String, Object> getAdditionalFilters(List<DocumentSearchVariableSearchModel> variableSearchModels) {
        Map<String, Object> searchCriteria = new HashMap<>();
        for (DocumentSearchVariableSearchModel additionalFilter : variableSearchModels) {
            String name = additionalFilter.id();
            // showAllVersions carries only its column flag, stored under its own name with no
            // show-prefixed key.
            if ("showAllVersions".equals(name)) {
                searchCriteria.put(
                        name,
                        toStringBoolean(additionalFilter.value().getExtraValueSearchModel().isShowColumn())
                );
                continue;
            }

            if (additionalFilter.value().isRangeActive()) {
                String from = StringUtils.defaultString(additionalFilter.value().getFrom(), "");
                String to = StringUtils.defaultString(additionalFilter.value().getTo(), "");
                // Only checkoutDate bounds are validated as dates; other range ids are stored as
                // given, with null bounds turned into empty strings.
                if ("checkoutDate".equals(name)) {
                    DBUtils.validateFormDate(from);
                    DBUtils.validateFormDate(to);
                }
                searchCriteria.put(name + "To", to);
                searchCriteria.put(name + "From", from);
            } else {
                // A non-blank single value wins over the list; otherwise the values are joined
                // with semicolons.
                String value = StringUtils.isNotBlank(additionalFilter.value().getValue())
                        ? additionalFilter.value().getValue()
                        : StringUtils.join(additionalFilter.value().getValues(), ";");
                searchCriteria.put(
                        name,
                        value
                );
            }
            searchCriteria.put(
                    "show" + StringUtils.capitalize(name),
                    toStringBoolean(additionalFilter.value().getExtraValueSearchModel().isShowColumn())
            );
        }
        return searchCriteria;
    }

    // Returns one more row than there are index filters: row 0 names the document class and row
    // i+1 holds filter i in request order. Each filter must match an index of the class by name,
    // or Optional.get throws NoSuchElementException. Each filter's type must be non-null because
    // it is lowercased.
    public VariableListForm[] getIndexFiltersCriteria(Long id, List<DocumentSearchVariableSearchModel> indexFilters) {
        List<VariableListForm> lines = new ArrayList<>();
        VariableListForm docclassId = new VariableListForm();
        docclassId.setVarName("DocClassId");
        docclassId.setVarValue(String.valueOf(id));
        docclassId.setVarType("String");

        lines.add(0, docclassId);
        List<DocumentClassIndex> documentClassIndices = documentClassIndexFinder.findByDocumentClass(id);
        for (int i = 0; i < indexFilters.size(); i++) {
            DocumentSearchVariableSearchModel indexFilter = indexFilters.get(i);
            DocumentClassIndex documentClassIndex = documentClassIndices.stream()
                    .filter(filter -> filter.getName().equals(indexFilter.name()))
                    .findFirst()
                    .get();
            VariableListForm index = new VariableListForm();
            index.setSearchMode(indexFilter.value().isRangeActive() ? "range" : "single");
            // Both the name and the id of the row carry the index's numeric id, not its display
            // name.
            index.setVarName(String.valueOf(documentClassIndex.getId()));
            index.setVarID(String.valueOf(documentClassIndex.getId()));
            index.setVarType(indexFilter.value().getType().toLowerCase());
            // Unlike the criteria-map flags, a hidden column is null here rather than an empty
            // string.
            index.setVarShow(indexFilter.value().getExtraValueSearchModel().isShowColumn() ? "on" : null);
            index.setVarOperator(indexFilter.value().getOperation());
            if (indexFilter.value().isRangeActive()) {
                // Range rows use both value slots; single rows leave varValue2 unset and put a
                // list into varValue as a semicolon-joined string.
                index.setVarValue(indexFilter.value().getFrom());
                index.setVarValue2(indexFilter.value().getTo());
            } else if (StringUtils.isNotBlank(indexFilter.value().getValue())) {
                index.setVarValue(indexFilter.value().getValue());
            } else {
                index.setVarValue(StringUtils.join(indexFilter.value().getValues(), ";"));
            }
            // Runs after varType has been lowercased, so a dateTime filter arrives here as
            // datetime.
            validateIndexDateValues(index);
            lines.add(i + 1, index);
        }
        return lines.toArray(new VariableListForm[]{});
    }

    private void validateIndexDateValues(VariableListForm index) {
        String type = index.getVarType();
        if (type == null) {
            return;
        }
        // The case-insensitive check admits date and datetime rows in any case; other types skip
        // validation, and for date rows both slots are checked even when varValue2 was never set.
        if (!type.equalsIgnoreCase("date") && !type.equalsIgnoreCase("dateTime")) {
            return;
        }
        DBUtils.validateFormDate(index.getVarValue());
        DBUtils.validateFormDate(index.getVarValue2());
    }

    // Maps each index name to a readable filter value, with the same lookup and the same
    // NoSuchElementException on an unmatched name. A range from 1 to 10 is stored as "1 - 10", and
    // null bounds print as "null". When filters share a name, only the last value is kept.
    public Map<String, Object> getIndexFiltersAsMap(Long id, List<DocumentSearchVariableSearchModel> indexFilters) {
        Map<String, Object> auditParams = new HashMap<>();
        List<DocumentClassIndex> documentClassIndices = documentClassIndexFinder.findByDocumentClass(id);
        for (DocumentSearchVariableSearchModel indexFilter : indexFilters) {
            DocumentClassIndex documentClassIndex = documentClassIndices.stream()
                    .filter(filter -> filter.getName().equals(indexFilter.name()))
                    .findFirst()
                    .get();
            if (indexFilter.value().isRangeActive()) {
                auditParams.put(
                        documentClassIndex.getName(),
                        String.format("%s - %s", indexFilter.value().getFrom(), indexFilter.value().getTo())
                );
            } else if (StringUtils.isNotBlank(indexFilter.value().getValue())) {
                auditParams.put(documentClassIndex.getName(), indexFilter.value().getValue());
            } else {
                auditParams.put(documentClassIndex.getName(), StringUtils.join(indexFilter.value().getValues(), ";"));
            }
        }
        return auditParams;
    }

    // Criteria-map flags are "on" for true and an empty string for false.
    private String toStringBoolean(boolean value) {
        return value ? "on" : "";
    }

}
