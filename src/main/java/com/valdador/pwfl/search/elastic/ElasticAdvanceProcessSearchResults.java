/*
 * Immutable result of an advanced search: a list of activity hits, a list of process hits, the
 * total hit count, and a flag telling which of the two lists the search filled.
 */
package com.valdador.pwfl.search.elastic;

import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;

import java.util.List;

import lombok.Value;

@Value
public class ElasticAdvanceProcessSearchResults {
    List<ActivityModel> activityDetails;
    List<ProcessModel> processDetails;
    long count;
    boolean isActivitySearch;
}
