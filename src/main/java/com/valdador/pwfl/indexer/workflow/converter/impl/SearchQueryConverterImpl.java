/*
 * Translates a search model into one Elasticsearch bool query whose required clauses come from the
 * model's process, activity and variable value lists. Each value becomes either a range query or,
 * through resolveNoneRangeQuery, a tree of term, match, wildcard and exists queries built per term
 * by resolveSingleTerm. Nested values are grouped by nested path into nested queries with inner
 * hits. Negated-only values get extra clauses so that they also match when the field is absent.
 * Non-nested values joined with OR share a single should clause, and system parameters supply the
 * keyword suffix and the inner-hit size.
 */
package com.valdador.pwfl.indexer.workflow.converter.impl;

import co.elastic.clients.elasticsearch._types.FieldValue;
import co.elastic.clients.elasticsearch._types.query_dsl.Operator;
import co.elastic.clients.elasticsearch._types.query_dsl.Query;
import co.elastic.clients.elasticsearch._types.query_dsl.QueryBuilders;
import co.elastic.clients.json.JsonData;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;
import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.elastic.search.model.ElasticSearchOperator;
import com.valdador.pwfl.elastic.search.model.ElasticSearchSingleTerm;
import com.valdador.pwfl.elastic.search.model.ElasticSearchType;
import com.valdador.pwfl.elastic.search.model.ElasticValueSearchModel;
import com.valdador.pwfl.indexer.workflow.converter.SearchQueryConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SearchQueryConverterImpl implements SearchQueryConverter {

    @Autowired
    private SystemPropertiesBean systemProperties;

    /**
     * Replaces keyword suffixes when ignoreCase is set, and its presence in a resolved field name
     * turns off the caseInsensitive flag on term and wildcard queries.
     */
    private static final String NORMALIZED = ".normalized";

    /**
     * Suffix appended to bare field names, read from the system parameter on each call rather than
     * cached here.
     */
    private String getKeywordField() {
        return systemProperties.getBoolean(DefinedSystemParameter.ELASTIC_USE_KEYWORD_EXTRA_FIELD)
                ? ".keyword_extra" : ".keyword";
    }

    @Override
    public Query convert(ElasticSearchModel elasticSearchModel) {
        // Each collected clause becomes a must, so every process, activity and variable condition
        // has to hold. An empty model yields a bool with no clauses, which Elasticsearch treats as
        // matching all documents.
        return createAndQuery(getQueries(elasticSearchModel));
    }

    private List<Query> getQueries(ElasticSearchModel elasticSearchModel) {
        // Read once per conversion and narrowed from long to int; it becomes the inner-hit size of
        // every nested query built below.
        int maxInnerParam = SystemProperties.getLong(DefinedSystemParameter.ELASTIC_MAX_INNER_RESULT_WINDOW).intValue();
        List<Query> queries = new ArrayList<>();
        // Process, activity and variable values append to the same list in this order, all with
        // the same response fields.
        resolveValuesModel(elasticSearchModel.getProcess(), queries, maxInnerParam,
                elasticSearchModel.getResponseFields());
        resolveValuesModel(elasticSearchModel.getActivity(), queries, maxInnerParam,
                elasticSearchModel.getResponseFields());
        resolveValuesModel(elasticSearchModel.getVariables(), queries, maxInnerParam,
                elasticSearchModel.getResponseFields());
        return queries;
    }

    /**
     * Appends clauses for one value list, and a null or empty list adds nothing. Nested values go
     * first, then one OR clause for non-nested values joined with OR, then one clause for each
     * remaining non-nested value.
     */
    public void resolveValuesModel(List<ElasticValueSearchModel> values, List<Query> queries,
            int maxInnerParam, List<String> responseFields) {
        if (CollectionUtils.isEmpty(values)) {
            return;
        }
        List<ElasticValueSearchModel> nestedValues = values.stream().filter(ElasticValueSearchModel::isNested)
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(nestedValues)) {
            // Grouping by nested path puts all conditions on one path into a shared nested query
            // where possible, so a single nested row has to satisfy them together.
            Map<String, List<ElasticValueSearchModel>> nestedValuesMap = nestedValues.stream()
                    .collect(Collectors.groupingBy(ElasticValueSearchModel::getNestedPath,
                            Collectors.mapping(nestedValue -> nestedValue, Collectors.toList())));

            nestedValuesMap.forEach((nestedValuePath, nestedValuesList) -> {
                List<Query> nestedQueries = new LinkedList<>();
                List<ElasticValueSearchModel> negatedOnlyValues = new ArrayList<>();

                for (ElasticValueSearchModel nestedValue : nestedValuesList) {
                    // A value is negated-only when it has negated terms, no positive terms and is
                    // not a range. Such values need the field-missing alternatives built below.
                    boolean isOnlyNegation = CollectionUtils.isNotEmpty(nestedValue.getNegatedTerms())
                            && CollectionUtils.isEmpty(nestedValue.getTerms())
                            && !nestedValue.isRange();
                    if (isOnlyNegation) {
                        negatedOnlyValues.add(nestedValue);
                    } else {
                        nestedQueries.add(nestedValue.isRange()
                                ? resolveRangeQuery(nestedValue.getName(), nestedValue.getTerms())
                                : resolveNoneRangeQuery(nestedValue));
                    }
                }

                if (!nestedQueries.isEmpty()) {
                    // a negated-only field matches when its value is negated or the field is missing
                    for (ElasticValueSearchModel negatedValue : negatedOnlyValues) {
                        Query negationQuery = resolveNoneRangeQuery(negatedValue);
                        String fieldName = negatedValue.getName();
                        // Inside one nested row the negation is required only when the row has the
                        // field. With the notExists alternative, a row without the field still
                        // passes, e.g. a "status is not X" value accepts a row with no status.
                        Query existsAndNegation = QueryBuilders.bool()
                                .must(negationQuery)
                                .filter(QueryBuilders.exists().field(fieldName).build()._toQuery())
                                .build()._toQuery();
                        Query notExists = QueryBuilders.bool()
                                .mustNot(QueryBuilders.exists().field(fieldName).build()._toQuery())
                                .build()._toQuery();
                        nestedQueries.add(QueryBuilders.bool()
                                .should(existsAndNegation, notExists)
                                .build()._toQuery());
                    }
                    // Positive and negated conditions are ANDed in one nested query, so one row
                    // must meet them all. Inner hits report the matching rows.
                    Query nestedQuery = buildNestedQuery(nestedValuePath,
                            createAndQuery(nestedQueries), maxInnerParam, responseFields);
                    // This filter is the exact complement of the negated-only test, so it keeps
                    // the values whose queries were added in the loop above.
                    List<ElasticValueSearchModel> positiveNestedValues = nestedValuesList.stream()
                            .filter(nestedValue -> CollectionUtils.isEmpty(nestedValue.getNegatedTerms())
                                    || CollectionUtils.isNotEmpty(nestedValue.getTerms())
                                    || nestedValue.isRange())
                            .collect(Collectors.toList());
                    queries.add(wrapNestedEmptyValueQueryIfNeeded(nestedValuePath,
                            positiveNestedValues, negatedOnlyValues.isEmpty(), nestedQuery));

                } else if (negatedOnlyValues.size() == 1) {
                    // One negated-only value and no positive ones. The document matches if some
                    // row has the field and the negation holds there (this nested query), or if no
                    // row has the field at all (fieldNotExists below).
                    ElasticValueSearchModel negatedValue = negatedOnlyValues.get(0);
                    nestedQueries.add(resolveNoneRangeQuery(negatedValue));
                    nestedQueries.add(QueryBuilders.exists().field(negatedValue.getName()).build()._toQuery());
                    Query nestedQuery = buildNestedQuery(nestedValuePath,
                            createAndQuery(nestedQueries), maxInnerParam, responseFields);

                    Query fieldNotExists = QueryBuilders.bool()
                            .mustNot(QueryBuilders.nested()
                                    .path(nestedValuePath)
                                    .query(QueryBuilders.exists().field(negatedValue.getName()).build()._toQuery())
                                    .build()._toQuery())
                            .build()._toQuery();
                    queries.add(QueryBuilders.bool()
                            .should(nestedQuery, fieldNotExists)
                            .build()._toQuery());

                } else {
                    // Reached with two or more negated-only values, because each grouped value
                    // lands in one of the two lists. First, a single row must satisfy all
                    // negations together; this clause has no exists check and carries the inner
                    // hits.
                    List<Query> innerNestedQueries = new LinkedList<>();
                    for (ElasticValueSearchModel negatedValue : negatedOnlyValues) {
                        innerNestedQueries.add(resolveNoneRangeQuery(negatedValue));
                    }
                    queries.add(buildNestedQuery(nestedValuePath,
                            createAndQuery(innerNestedQueries), maxInnerParam, responseFields));

                    // Then, for each value, a separate required clause: some row has the field and
                    // the negation holds, or no row has the field.
                    for (ElasticValueSearchModel negatedValue : negatedOnlyValues) {
                        String fieldName = negatedValue.getName();
                        Query negWithExists = QueryBuilders.nested()
                                .path(nestedValuePath)
                                .query(QueryBuilders.bool()
                                        .must(resolveNoneRangeQuery(negatedValue))
                                        .filter(QueryBuilders.exists().field(fieldName).build()._toQuery())
                                        .build()._toQuery())
                                .build()._toQuery();
                        Query fieldNotExists = QueryBuilders.bool()
                                .mustNot(QueryBuilders.nested()
                                        .path(nestedValuePath)
                                        .query(QueryBuilders.exists().field(fieldName).build()._toQuery())
                                        .build()._toQuery())
                                .build()._toQuery();
                        queries.add(QueryBuilders.bool()
                                .should(negWithExists, fieldNotExists)
                                .build()._toQuery());
                    }
                }
            });
        }
        // Values joined with OR form one bool with only should clauses, so at least one of them
        // must match. Null entries are skipped here and in the loop below.
        List<Query> orQueries = values.stream().filter(Objects::nonNull)
                .filter(elasticValueSearchModel -> !elasticValueSearchModel.isNested())
                .filter(ElasticValueSearchModel::isJoinWithOr)
                .map(value -> value.isRange()
                        ? resolveRangeQuery(value.getName(), value.getTerms())
                        : resolveNoneRangeQuery(value))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(orQueries)) {
            queries.add(createOrQuery(orQueries));
        }
        // Each remaining non-nested value adds its own required clause.
        values.stream().filter(Objects::nonNull)
                .filter(elasticValueSearchModel -> !elasticValueSearchModel.isNested())
                .filter(elasticValueSearchModel -> !elasticValueSearchModel.isJoinWithOr())
                .forEach(value -> queries.add(value.isRange()
                        ? resolveRangeQuery(value.getName(), value.getTerms())
                        : resolveNoneRangeQuery(value)));
    }

    /**
     * Inner hits return up to maxInnerParam matching rows, with their source limited to the
     * response fields that start with "variableSetVariables.".
     */
    private Query buildNestedQuery(String path, Query query, int maxInnerParam, List<String> responseFields) {
        List<String> variablesFields = responseFields.stream()
                .filter(field -> field.startsWith("variableSetVariables."))
                .collect(Collectors.toList());
        return QueryBuilders.nested()
                .path(path)
                .query(query)
                .innerHits(innerHitsBuilder -> innerHitsBuilder
                        .size(maxInnerParam)
                        .source(sourceBuilder -> sourceBuilder
                                .filter(filterBuilder -> filterBuilder
                                        .includes(variablesFields))))
                .build()._toQuery();
    }

    /**
     * With two terms, the GT term gives the lower bound and the LT term the upper, both inclusive.
     * Example: [LT "20", GT "10"] gives 10 ≤ field ≤ 20, since each bound is looked up by operator
     * and term order does not matter. Two GT terms throw when no LT is found, as do zero or more
     * than two terms.
     */
    public Query resolveRangeQuery(String fieldName, List<ElasticSearchSingleTerm> terms) {
        if (terms.size() == 2) {
            return QueryBuilders.range()
                    .field(fieldName)
                    .gte(JsonData.of(getRangeQueryValue(terms, ElasticSearchOperator.GT)))
                    .lte(JsonData.of(getRangeQueryValue(terms, ElasticSearchOperator.LT)))
                    .build()._toQuery();
        } else if (terms.size() == 1) {
            // A single term gives a one-sided inclusive bound; operators other than GT and LT
            // throw.
            ElasticSearchSingleTerm term = terms.get(0);
            ElasticSearchOperator searchOperator = term.getElasticSearchOperator();
            if (searchOperator.equals(ElasticSearchOperator.GT)) {
                return QueryBuilders.range()
                        .field(fieldName)
                        .gte(JsonData.of(term.getValue()))
                        .build()._toQuery();
            } else if (searchOperator.equals(ElasticSearchOperator.LT)) {
                return QueryBuilders.range()
                        .field(fieldName)
                        .lte(JsonData.of(term.getValue()))
                        .build()._toQuery();
            } else {
                throw new IllegalArgumentException(
                        "Unsupported elastic range query operator: " + searchOperator.toString()
                );
            }
        } else {
            throw new IllegalArgumentException(
                    "Unsupported elastic range query number of terms: " + terms.size()
            );
        }
    }

    /**
     * Combines positive and negated terms with AND. It returns null when both lists are null or
     * empty, because neither orQuery nor andQuery gets set.
     */
    private Query resolveNoneRangeQuery(ElasticValueSearchModel value) {
        List<ElasticSearchSingleTerm> terms = value.getTerms();
        List<ElasticSearchSingleTerm> negatedTerms = value.getNegatedTerms();
        Query orQuery = null;
        Query andQuery = null;
        if (CollectionUtils.isNotEmpty(terms)) {
            // Plain terms are alternatives. Separate-words terms sharing a termNumber must all
            // match, and those groups are alternatives too. Example: plain "a" plus words {1:
            // "x","y"} gives (x AND y) OR a.
            List<ElasticSearchSingleTerm> orTerms = terms.stream()
                    .filter(term -> !term.isSeparateWords())
                    .collect(Collectors.toList());
            List<Query> orTermsQueries = orTerms.stream()
                    .map(term -> resolveSingleTerm(value.getName(), value.isIgnoreCase(), term))
                    .collect(Collectors.toList());

            List<ElasticSearchSingleTerm> andTerms = terms.stream()
                    .filter(ElasticSearchSingleTerm::isSeparateWords)
                    .collect(Collectors.toList());

            List<Query> andTermsQueries = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(andTerms)) {
                Map<Integer, List<Query>> dividedAndTermsQueries = andTerms.stream()
                        .collect(Collectors.groupingBy(ElasticSearchSingleTerm::getTermNumber,
                                Collectors.mapping(term -> resolveSingleTerm(value.getName(), value.isIgnoreCase(), term),
                                        Collectors.toList())));
                dividedAndTermsQueries.forEach((number, queries) ->
                        andTermsQueries.add(returnFirstOrCreateAndQuery(queries)));
            }

            List<Query> termsQueries = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(andTermsQueries)) {
                termsQueries.add(returnFirstOrCreateOrQuery(andTermsQueries));
            }
            termsQueries.addAll(orTermsQueries);
            // With one term, termsQueries holds exactly one query, kept as andQuery so the
            // negation is ANDed onto it directly. With more, the alternatives form orQuery, which
            // is ANDed with the negation at the end.
            if (terms.size() == 1) {
                andQuery = returnFirstOrCreateAndQuery(termsQueries);
            } else {
                orQuery = returnFirstOrCreateOrQuery(termsQueries);
            }
        }

        if (CollectionUtils.isNotEmpty(negatedTerms)) {
            // Plain negations must all hold. Separate-words negations are grouped by termNumber
            // and ORed within a group (NOT x OR NOT y), so only the whole phrase is excluded, and
            // the groups are then ANDed.
            List<Query> negationAndQueries = negatedTerms.stream()
                    .filter(term -> !term.isSeparateWords())
                    .map(term -> resolveNegation(value.getName(), value.isIgnoreCase(), term))
                    .collect(Collectors.toList());
            List<ElasticSearchSingleTerm> negationOrTerms = negatedTerms.stream()
                    .filter(ElasticSearchSingleTerm::isSeparateWords)
                    .collect(Collectors.toList());

            List<Query> negationOrQueries = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(negationOrTerms)) {
                Map<Integer, List<Query>> dividedNegationOrQueries = negationOrTerms.stream()
                        .collect(Collectors.groupingBy(ElasticSearchSingleTerm::getTermNumber,
                                Collectors.mapping(term -> resolveNegation(value.getName(), value.isIgnoreCase(), term),
                                        Collectors.toList())));

                dividedNegationOrQueries.forEach((number, queries) ->
                        negationOrQueries.add(returnFirstOrCreateOrQuery(queries)));
            }
            Query negationAndQuery = negationAndQueries.isEmpty()
                    ? null
                    : returnFirstOrCreateAndQuery(negationAndQueries);
            // The groups built above are combined with AND here, despite the list's name.
            Query negationOrQuery = negationOrQueries.isEmpty()
                    ? null
                    : returnFirstOrCreateAndQuery(negationOrQueries);

            Query negationQuery;
            // Either part may be null when all negated terms are of one kind, so only a non-null
            // part is used alone.
            if (negationAndQuery != null && negationOrQuery != null) {
                negationQuery = createAndQuery(Arrays.asList(negationAndQuery, negationOrQuery));
            } else {
                negationQuery = negationAndQuery == null ? negationOrQuery : negationAndQuery;
            }
            if (Objects.nonNull(andQuery)) {
                andQuery = createAndQuery(Arrays.asList(andQuery, negationQuery));
            } else {
                andQuery = negationQuery;
            }
        }
        // Positive alternatives and the combined AND part must both hold when both exist.
        if (Objects.nonNull(orQuery) && Objects.nonNull(andQuery)) {
            return createAndQuery(Arrays.asList(orQuery, andQuery));
        } else {
            return Objects.nonNull(orQuery) ? orQuery : andQuery;
        }
    }


    /**
     * Avoids wrapping a lone clause in an extra bool; a list of two or more becomes a must bool.
     */
    private Query returnFirstOrCreateAndQuery(List<Query> queries) {
        return queries.size() == 1 ? queries.get(0) : createAndQuery(queries);
    }

    private Query returnFirstOrCreateOrQuery(List<Query> queries) {
        return queries.size() == 1 ? queries.get(0) : createOrQuery(queries);
    }

    private Query createAndQuery(List<Query> queries) {
        return QueryBuilders.bool().must(queries).build()._toQuery();
    }

    /**
     * A bool with only should clauses requires at least one of them to match.
     */
    private Query createOrQuery(List<Query> queries) {
        return QueryBuilders.bool().should(queries).build()._toQuery();
    }

    /**
     * Takes the value of the first term whose operator matches and throws if there is none.
     */
    private String getRangeQueryValue(List<ElasticSearchSingleTerm> terms, ElasticSearchOperator searchOperator) {
        ElasticSearchSingleTerm rangeQueryTerm = terms.stream()
                .filter(term -> term.getElasticSearchOperator().equals(searchOperator))
                .findFirst()
                .orElseThrow(() ->
                        new IllegalArgumentException("Unsupported elastic range query operator: " + searchOperator)
                );
        return rangeQueryTerm.getValue();
    }

    /**
     * A NOT_EXISTS term is returned exactly as resolveSingleTerm builds it; every other type is
     * wrapped in must_not.
     */
    private Query resolveNegation(String fieldName, boolean ignoreCase, ElasticSearchSingleTerm term) {
        if (ElasticSearchType.NOT_EXISTS.equals(term.getElasticSearchType())) {
            return resolveSingleTerm(fieldName, ignoreCase, term);
        } else {
            return QueryBuilders.bool()
                    .mustNot(resolveSingleTerm(fieldName, ignoreCase, term))
                    .build()._toQuery();
        }
    }

    /**
     * Builds the query for one term by its search type; any type not listed throws.
     */
    public Query resolveSingleTerm(String fieldName, boolean ignoreCase, ElasticSearchSingleTerm term) {
        ElasticSearchType searchType = term.getElasticSearchType();
        switch (searchType) {
            case EXACT:
                // Routes to a term query on keyword fields or an analyzed match query on all
                // others.
                return resolveMatchOrTermQuery(fieldName, term.getValue(), ignoreCase);
            case REGEXP:
                return QueryBuilders.term()
                        .field(resolveFieldNameWithKeyword(fieldName))
                        .value(FieldValue.of(""))
                        .build()._toQuery();
            case REGEXP_EXISTS:
                // The field must exist, checked on the name without keyword suffix, and its
                // keyword subfield must not equal the empty string.
                return QueryBuilders.bool()
                        .must(QueryBuilders.exists().field(resolveFieldNameForExists(fieldName)).build()._toQuery())
                        .mustNot(QueryBuilders.term()
                                .field(resolveFieldNameWithKeyword(fieldName))
                                .value(FieldValue.of(""))
                                .build()._toQuery())
                        .build()._toQuery();
            // Matches a field that is missing or equal to the empty string.
            case NOT_EXISTS:
                Query emptyStringQuery = QueryBuilders.term()
                        .field(resolveFieldNameWithKeyword(fieldName))
                        .value(FieldValue.of(""))
                        .build()._toQuery();
                // For "variableSetVariables." fields, only the empty-string check is used, without
                // the missing-field alternative.
                if (isNestedVariableField(fieldName)) {
                    return emptyStringQuery;
                }
                return QueryBuilders.bool()
                        .should(QueryBuilders.bool()
                                        .mustNot(QueryBuilders.exists().field(resolveFieldNameForExists(fieldName)).build()._toQuery())
                                        .build()._toQuery(),
                                emptyStringQuery)
                        .build()._toQuery();
            case WILDCARD:
                // Example: "title" with ignoreCase and the extra-field parameter off becomes
                // "title.keyword", then "title.normalized", and pattern "ab*" is sent as "AB*".
                String resolvedFieldName = resolveFieldNameWithReplaceToNormalized(
                        resolveFieldNameWithKeyword(fieldName),
                        ignoreCase
                );
                return QueryBuilders.wildcard()
                        .field(resolvedFieldName)
                        .caseInsensitive(!resolvedFieldName.contains(NORMALIZED) && ignoreCase)
                        .wildcard(ignoreCase ? term.getValue().toUpperCase() : term.getValue())
                        .build()._toQuery();
            default:
                throw new IllegalArgumentException("Unsupported elastic search type " + searchType);
        }
    }

    /**
     * Names containing ".keyword" get an exact term query. With ignoreCase, the name moves to
     * .normalized and the value is upper-cased, e.g. "name.keyword","abc" gives name.normalized =
     * "ABC". Other names get a match query with operator AND, so every analyzed token of the value
     * must be present.
     */
    private Query resolveMatchOrTermQuery(String fieldName, String fieldValue, boolean ignoreCase) {
        if (fieldName.contains(".keyword")) {
            String resolvedFieldName = resolveFieldNameWithReplaceToNormalized(fieldName, ignoreCase);
            return QueryBuilders.term().field(resolvedFieldName)
                    .value(ignoreCase ? fieldValue.toUpperCase() : fieldValue)
                    .caseInsensitive(!resolvedFieldName.contains(NORMALIZED) && ignoreCase)
                    .build()._toQuery();
        }
        return QueryBuilders.match()
                .field(fieldName)
                .query(FieldValue.of(fieldValue))
                .operator(Operator.And)
                .build()._toQuery();
    }

    private String resolveFieldNameWithKeyword(String fieldName) {
        // Names already holding ".keyword_extra" also contain ".keyword", so they are left
        // unchanged.
        return !fieldName.contains(".keyword") ? fieldName + getKeywordField() : fieldName;
    }

    private String resolveFieldNameForExists(String fieldName) {
        // ".keyword_extra" is checked first because removing ".keyword" from it would leave
        // "_extra" behind. Example: "a.keyword_extra" becomes "a".
        if (fieldName.contains(".keyword_extra")) {
            return fieldName.replace(".keyword_extra", "");
        } else if (fieldName.contains(".keyword")) {
            return fieldName.replace(".keyword", "");
        }
        return fieldName;
    }

    private boolean isNestedVariableField(String fieldName) {
        return fieldName.startsWith("variableSetVariables.");
    }

    /**
     * Adds the alternative only with no negated-only values and exactly one positive value holding
     * a NOT_EXISTS term. A nested query needs at least one matching row, so documents where no row
     * has the field would otherwise never match.
     */
    private Query wrapNestedEmptyValueQueryIfNeeded(String nestedPath, List<ElasticValueSearchModel> positiveNestedValues,
                                                     boolean noNegatedOnlyValues, Query nestedQuery) {
        if (noNegatedOnlyValues && positiveNestedValues.size() == 1
                && containsEmptyValueNotExistsTerm(positiveNestedValues.get(0))) {
            String fieldName = resolveFieldNameForExists(positiveNestedValues.get(0).getName());
            Query fieldAbsentInAllRows = QueryBuilders.bool()
                    .mustNot(QueryBuilders.nested()
                            .path(nestedPath)
                            .query(QueryBuilders.exists().field(fieldName).build()._toQuery())
                            .build()._toQuery())
                    .build()._toQuery();
            return QueryBuilders.bool()
                    .should(nestedQuery, fieldAbsentInAllRows)
                    .build()._toQuery();
        }
        return nestedQuery;
    }

    private boolean containsEmptyValueNotExistsTerm(ElasticValueSearchModel value) {
        // Only positive terms are checked; negated terms of type NOT_EXISTS do not count.
        return CollectionUtils.isNotEmpty(value.getTerms())
                && value.getTerms().stream().anyMatch(term ->
                ElasticSearchType.NOT_EXISTS.equals(term.getElasticSearchType()));
    }

    private String resolveFieldNameWithReplaceToNormalized(String fieldName, boolean ignoreCase) {
        // ".keyword_extra" is replaced before ".keyword", so "a.keyword_extra" becomes
        // "a.normalized" and not "a.normalized_extra". Without ignoreCase the name is returned
        // unchanged.
        return ignoreCase ? fieldName.replace(".keyword_extra", NORMALIZED).replace(".keyword", NORMALIZED) : fieldName;
    }

}
