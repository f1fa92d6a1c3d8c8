/*
 * Persistence access for ProcessField entities. It lists fields by process definition and activity
 * and finds one field by its variable as well.
 */
package com.valdador.pwfl.administration.processField;

import com.valdador.pwfl.support.EditableDao;
import java.util.List;
import java.util.Optional;

public interface ProcessFieldDao extends EditableDao<ProcessField, Long> {

    Optional<ProcessField> getProcessField(String processDefId, String activityDefId, String variableId);

    List<ProcessField> getProcessFields(String processDefId, String activityDefId);
}
