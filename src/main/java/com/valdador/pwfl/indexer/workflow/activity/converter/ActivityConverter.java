/*
 * Declares how a workflow activity becomes an ActivityModel for indexing, either from a live
 * Activity or from raw database metadata rows together with an explicit indexing id and date.
 */
package com.valdador.pwfl.indexer.workflow.activity.converter;

import com.talrarex.database.workflow.activities.ActivityAssignmentMeta;
import com.talrarex.database.workflow.activities.ActivityDataMeta;
import com.talrarex.database.workflow.activities.ActivityDeadlineMeta;
import com.talrarex.database.workflow.activities.ActivityMeta;
import com.talrarex.database.workflow.processes.ProcessMeta;
import com.valdador.pwfl.indexer.converter.AbstractConverter;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;
import com.valdador.pwfl.workflow.activity.Activity;

import java.util.Date;
import java.util.List;

public interface ActivityConverter extends AbstractConverter<Activity, ActivityModel> {

    ActivityModel convertFromMeta(ActivityMeta activity, ProcessMeta process, List<ActivityDataMeta> variablesMeta, List<ActivityDeadlineMeta> activityDeadlineMeta,
                                  List<ActivityAssignmentMeta> activityAssignmentsMeta, String indexingId, Date indexingDate);

    /**
     * changeStatus asks the implementation to let the current runtime status override the
     * activity's stored state.
     */
    ActivityModel convert(Activity activity, boolean changeStatus);

}
