/*
 * Runs advanced searches by turning a search form into an Elasticsearch model and then querying
 * either the activity index or the process index. The model's activity-search flag picks the
 * repository, and only that one repository is called for a given search. Both paging styles,
 * offset and search-after, follow the same path: convert the form, run a counted repository
 * search, then wrap the hits and the total in a result object. If the form converter throws
 * OmitWhenEmptyException, no query is run and an empty result with a zero count is returned
 * instead.
 */
package com.valdador.pwfl.search.elastic;

import co.elastic.clients.elasticsearch._types.FieldValue;

import com.talrarex.util.OmitWhenEmptyException;
import com.valdador.pwfl.elastic.search.ElasticValueSearchModelConverter;
import com.valdador.pwfl.elastic.search.model.ElasticSearchModel;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.indexer.workflow.activity.repository.ActivitySearchRepository;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.indexer.workflow.process.repository.ProcessSearchRepository;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.web.search.model.SearchFormModelDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ElasticAdvanceProcessSearchServiceImpl implements ElasticAdvanceProcessSearchService {

    @Autowired
    private ElasticValueSearchModelConverter elasticValueSearchModelConverter;

    @Autowired
    private ProcessSearchRepository processSearchRepository;

    @Autowired
    private ActivitySearchRepository activitySearchRepository;

    /**
     * The two conditions are exact opposites, so exactly one of the two CountedResult values is
     * non-null.
     */
    @Override
    public ElasticAdvanceProcessSearchResults search(ElasticSearchModel elasticSearchModel, int from, int size) {
        CountedResult<ActivityModel> countedActivities = elasticSearchModel.isActivitySearch()
                ? activitySearchRepository.searchCounted(elasticSearchModel, from, size)
                : null;
        CountedResult<ProcessModel> countedProcesses = !elasticSearchModel.isActivitySearch()
                ? processSearchRepository.searchCounted(elasticSearchModel, from, size)
                : null;
        return prepareResults(countedActivities, countedProcesses);
    }

    /**
     * Search-after variant: searchAfterSorters carries the previous page's last sort values and
     * takes the place of an offset.
     */
    @Override
    public ElasticAdvanceProcessSearchResults search(ElasticSearchModel elasticSearchModel,
                                                     List<FieldValue> searchAfterSorters,
                                                     int size) {
        CountedResult<ActivityModel> countedActivities = elasticSearchModel.isActivitySearch()
                ? activitySearchRepository.searchCounted(elasticSearchModel, searchAfterSorters, size)
                : null;
        CountedResult<ProcessModel> countedProcesses = !elasticSearchModel.isActivitySearch()
                ? processSearchRepository.searchCounted(elasticSearchModel, searchAfterSorters, size)
                : null;
        return prepareResults(countedActivities, countedProcesses);
    }

    /**
     * Precondition: exactly one argument is non-null. If countedActivities is null,
     * countedProcesses is read without a check. The list for the type that was not searched stays
     * empty rather than null.
     */
    private ElasticAdvanceProcessSearchResults prepareResults(CountedResult<ActivityModel> countedActivities,
                                                              CountedResult<ProcessModel> countedProcesses) {
        List<ActivityModel> activityModels = new ArrayList<>();
        List<ProcessModel> processModels = new ArrayList<>();
        long count;
        // Which argument is non-null decides both where the total comes from and the
        // isActivitySearch flag passed to the result.
        if (Objects.nonNull(countedActivities)) {
            count = countedActivities.getTotal();
            activityModels = countedActivities.getData();
        } else {
            count = countedProcesses.getTotal();
            processModels = countedProcesses.getData();
        }
        log.debug("Search query hits: " + count);
        return new ElasticAdvanceProcessSearchResults(activityModels, processModels, count, Objects.nonNull(countedActivities));
    }

    @Override
    public long getCount (ElasticSearchModel elasticSearchModel) {
        return elasticSearchModel.isActivitySearch()
                ? activitySearchRepository.count(elasticSearchModel)
                : processSearchRepository.count(elasticSearchModel);
    }

    @Override
    public ElasticAdvanceProcessSearchResults search(SearchFormModelDto searchForm,
                                                     int from,
                                                     int size,
                                                     String viewResultSortVariable,
                                                     String viewResultSortOrder) {
        // The converter applies the view's sort variable and order while it builds the model.
        ElasticSearchModel elasticSearchModel;
        try {
            elasticSearchModel = elasticValueSearchModelConverter.fromSearchModel(
                    searchForm,
                    viewResultSortVariable,
                    viewResultSortOrder);
        } catch (OmitWhenEmptyException e) {
            // An OmitWhenEmptyException from conversion skips the query entirely and returns empty
            // lists, a count of 0 and the process-search flag.
            return new ElasticAdvanceProcessSearchResults(new ArrayList<>(), new ArrayList<>(), 0, false);
        }
        // Delegates to the model-based offset search, which picks the repository.
        return this.search(elasticSearchModel, from, size);
    }

    @Override
    public ElasticAdvanceProcessSearchResults search(SearchFormModelDto searchForm,
                                                     List<FieldValue> searchAfterSorters,
                                                     int size,
                                                     String viewResultSortVariable,
                                                     String viewResultSortOrder) {
        ElasticSearchModel elasticSearchModel;
        try {
            elasticSearchModel = elasticValueSearchModelConverter.fromSearchModel(
                    searchForm,
                    viewResultSortVariable,
                    viewResultSortOrder);
        } catch (OmitWhenEmptyException e) {
            // Same fallback as the offset variant: the conversion failure yields an empty,
            // zero-count process result.
            return new ElasticAdvanceProcessSearchResults(new ArrayList<>(), new ArrayList<>(), 0, false);
        }
        // Passes the search-after sort values through unchanged to the model-based search.
        return this.search(elasticSearchModel, searchAfterSorters, size);
    }
}
