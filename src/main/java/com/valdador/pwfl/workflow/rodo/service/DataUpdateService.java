/*
 * Changes one variable's value for a process or an activity with native SQL in the current
 * Hibernate session. The process path writes the index table pm_idx_<processDefId>, then
 * processdata, then the processes row. The activity path writes activitydata, then the activities
 * row. The column comes from WorkflowDataColumnResolver. Its canBeReplaced flag and whether
 * oldValue is empty choose between three forms: REPLACE(column, old, new) for substrings,
 * overwrite only where the value equals oldValue, or plain overwrite. createSetStatement and the
 * two additional-where builders keep these forms consistent.
 */
package com.valdador.pwfl.workflow.rodo.service;

import com.valdador.pwfl.workflow.rodo.meta.ActivityDataUpdateMeta;
import com.valdador.pwfl.workflow.rodo.meta.MutableFormalParameter;
import com.valdador.pwfl.workflow.rodo.meta.ProcessDataUpdateMeta;
import com.valdador.pwfl.workflow.variable.type.WorkflowDataColumn;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DataUpdateService {

	@Autowired
	private SessionFactory sessionFactory;
	@Autowired
	private WorkflowDataColumnResolver workflowDataColumnResolver;

	@Transactional
	public void updateDataInProcess(ProcessDataUpdateMeta updateMeta, String variableId, String oldValue, String newValue) {
		WorkflowDataColumn workflowDataColumn = workflowDataColumnResolver.resolveWorkflowDataColumn(updateMeta, variableId);

		// All three writes join this method's transaction, so a failure in a later one rolls back
		// the earlier ones.
		updateValueInProcessIdx(updateMeta, workflowDataColumn, variableId, oldValue, newValue);
		updateValueInProcessData(updateMeta, workflowDataColumn, variableId, oldValue, newValue);
		updateProcess(updateMeta, workflowDataColumn, variableId, oldValue, newValue);
	}

	/**
	 * If oldValue is passed and the column can be replaced, occurrences of oldValue are replaced with newValue.
	 * If oldValue is passed and the column cannot be replaced, the value is overwritten only where it equals oldValue.
	 * If oldValue is not passed, the value is overwritten.
	 */
	@Transactional
	public void updateValueInProcessIdx(ProcessDataUpdateMeta updateMeta, WorkflowDataColumn workflowDataColumn, String variableId, String oldValue, String newValue) {
		// Ids recognised as MutableFormalParameter are not written to the index table.
		if(MutableFormalParameter.fromId(variableId).isPresent()) {
			return;
		}

		// variableId serves as the index column name. Example: definition "p1", oldValue "x",
		// column not replaceable gives "UPDATE pm_idx_p1 SET col = :newValue WHERE processid =
		// :processId AND var = :oldValue", where col is the constant's name only if variableId
		// equals it.
		String query = "UPDATE pm_idx_" + updateMeta.getProcessDefId() + createSetStatement(variableId, oldValue, workflowDataColumn) + " WHERE processid = :processId" + createPmIdxAdditionalWhereStatement(workflowDataColumn, variableId, oldValue);

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setString("processId", updateMeta.getProcessId());
		workflowDataColumn.format(sqlQuery, "newValue", newValue);
		// oldValue is bound only when non-empty, which matches exactly the cases in which the
		// built SQL contains :oldValue.
		if(StringUtils.isNotEmpty(oldValue)) {
			workflowDataColumn.format(sqlQuery, "oldValue", oldValue);
		}
		sqlQuery.executeUpdate();
	}

	@Transactional
	protected void updateValueInProcessData(ProcessDataUpdateMeta updateMeta, WorkflowDataColumn workflowDataColumn, String variableId, String oldValue, String newValue) {
		// The enum constant's name is the processdata column, so the resolved type decides which
		// column changes.
		String query = "UPDATE processdata" + createSetStatement(oldValue, workflowDataColumn)
						+ " WHERE process = :processObjectId  AND variabledefinitionid = :variableId"
						+ createWorkflowDataAdditionalWhereStatement(workflowDataColumn, oldValue);

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setLong("processObjectId", updateMeta.getProcessObjectId());
		sqlQuery.setString("variableId", variableId);
		workflowDataColumn.format(sqlQuery, "newValue", newValue);
		if (StringUtils.isNotEmpty(oldValue)) {
			workflowDataColumn.format(sqlQuery, "oldValue", oldValue);
		}
		sqlQuery.executeUpdate();
	}

	/**
	 * Among the formal parameters, only INITIATOR touches the processes table, through
	 * resourcerequesterid; any other parameter is a no-op here.
	 */
	private void updateProcess(ProcessDataUpdateMeta updateMeta, WorkflowDataColumn workflowDataColumn, String variableId, String oldValue, String newValue) {
		Optional<MutableFormalParameter> mutableFormalParameter = MutableFormalParameter.fromId(variableId);
		if(!mutableFormalParameter.isPresent()) {
			return;
		}

		MutableFormalParameter formalParameter = mutableFormalParameter.get();
		if(formalParameter.equals(MutableFormalParameter.INITIATOR)) {
			String query = "UPDATE processes" + createSetStatement("resourcerequesterid", oldValue, workflowDataColumn) + " WHERE id = :processId";

			SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
			sqlQuery.setString("processId", updateMeta.getProcessId());
			workflowDataColumn.format(sqlQuery, "newValue", newValue);
			if (StringUtils.isNotEmpty(oldValue)) {
				workflowDataColumn.format(sqlQuery, "oldValue", oldValue);
			}
			sqlQuery.executeUpdate();
		}
	}

	@Transactional
	public void updateDataInActivity(ActivityDataUpdateMeta updateMeta, String variableId, String oldValue, String newValue) {
		WorkflowDataColumn workflowDataColumn = workflowDataColumnResolver.resolveWorkflowDataColumn(updateMeta, variableId);

		updateDataInActivityData(updateMeta, workflowDataColumn, variableId, oldValue, newValue);
		updateActivity(updateMeta, workflowDataColumn, variableId, oldValue, newValue);
	}

	private void updateDataInActivityData(ActivityDataUpdateMeta updateMeta, WorkflowDataColumn workflowDataColumn, String variableId, String oldValue, String newValue) {
		String query = "UPDATE activitydata" + createSetStatement(oldValue, workflowDataColumn)
				+ " WHERE activity = :activityObjectId  AND variabledefinitionid = :variableId"
				+ createWorkflowDataAdditionalWhereStatement(workflowDataColumn, oldValue);

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setLong("activityObjectId", updateMeta.getActivityObjectId());
		sqlQuery.setString("variableId", variableId);
		workflowDataColumn.format(sqlQuery, "newValue", newValue);
		if (StringUtils.isNotEmpty(oldValue)) {
			workflowDataColumn.format(sqlQuery, "oldValue", oldValue);
		}
		sqlQuery.executeUpdate();
	}

	private void updateActivity(ActivityDataUpdateMeta updateMeta, WorkflowDataColumn workflowDataColumn, String variableId, String oldValue, String newValue) {
		Optional<MutableFormalParameter> mutableFormalParameter = MutableFormalParameter.fromId(variableId);
		if(!mutableFormalParameter.isPresent()) {
			return;
		}

		MutableFormalParameter formalParameter = mutableFormalParameter.get();
		if(formalParameter.equals(MutableFormalParameter.INITIATOR)) {
			// For INITIATOR the activity's resourceid is rewritten with the same SET rules as the
			// data column.
			String query = "UPDATE activities" + createSetStatement("resourceid", oldValue, workflowDataColumn) + " WHERE id = :activityId";

			SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
			sqlQuery.setString("activityId", updateMeta.getActivityId());
			workflowDataColumn.format(sqlQuery, "newValue", newValue);
			if (StringUtils.isNotEmpty(oldValue)) {
				workflowDataColumn.format(sqlQuery, "oldValue", oldValue);
			}
			sqlQuery.executeUpdate();
		}
	}

	/**
	 * With a replaceable column and oldValue "a", this gives " SET col = REPLACE(col, :oldValue,
	 * :newValue)". An empty oldValue overrides either form to " SET col = :newValue".
	 */
	private String createSetStatement(String columnName, String oldValue, WorkflowDataColumn workflowDataColumn) {
		String innerSetStatement = ":newValue";
		if(workflowDataColumn.getCanBeReplaced()) {
			innerSetStatement = "REPLACE(" + columnName + ", :oldValue, :newValue)";
		}

		String setStatement = " SET " + columnName + " = " + innerSetStatement;
		if (StringUtils.isEmpty(oldValue)) {
			setStatement = " SET " + columnName + " = :newValue";
		}

		return setStatement;
	}

	private String createSetStatement(String oldValue, WorkflowDataColumn workflowDataColumn) {
		String columnName = workflowDataColumn.name();

		return createSetStatement(columnName, oldValue, workflowDataColumn);
	}

	/**
	 * The equality filter is added only when oldValue is given and the column is not replaceable.
	 * REPLACE already leaves non-matching values as they are, and an empty oldValue means an
	 * unconditional overwrite.
	 */
	private String createPmIdxAdditionalWhereStatement(WorkflowDataColumn workflowDataColumn, String variableId, String oldValue) {
		if (StringUtils.isEmpty(oldValue)) {
			return "";
		}

		if(workflowDataColumn.getCanBeReplaced()) {
			return "";
		}

		return ( " AND " + variableId + " = :oldValue");
	}

	private String createWorkflowDataAdditionalWhereStatement(WorkflowDataColumn workflowDataColumn, String oldValue) {
		if (StringUtils.isEmpty(oldValue)) {
			return "";
		}

		if(workflowDataColumn.getCanBeReplaced()) {
			return "";
		}

		// Unlike the index variant, the filter uses the type column's name rather than variableId.
		return (" AND " + workflowDataColumn.name() + " = :oldValue");
	}

}
