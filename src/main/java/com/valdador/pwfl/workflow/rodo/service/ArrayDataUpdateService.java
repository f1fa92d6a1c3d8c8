/*
 * Rewrites semicolon-separated array values held in the variablevaluevchar column of process and
 * activity data rows, using native SQL in the current Hibernate session. Each update reads the
 * stored string, splits it into rows, substitutes a value in one row or in every row through
 * resolveNewValues and replaceValue, then joins the rows and writes the string back. Process
 * updates always write, and they also copy the string into the process index when no row number is
 * given. Activity updates are skipped when the activity has no activitydata rows or when nothing
 * changed. updateValueInPmidx separately asks the synchronization adapter to resync a process.
 */
package com.valdador.pwfl.workflow.rodo.service;

import com.valdador.pwfl.workflow.rodo.exception.ValueForActivityDoesNotExist;
import com.valdador.pwfl.workflow.rodo.meta.ActivityDataUpdateMeta;
import com.valdador.pwfl.workflow.rodo.meta.ProcessDataUpdateMeta;
import com.valdador.pwfl.workflow.variable.type.WorkflowDataColumn;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class ArrayDataUpdateService {

	@Autowired
	private SessionFactory sessionFactory;
	@Autowired
	private WorkflowDataColumnResolver workflowDataColumnResolver;
	@Autowired
	private DataUpdateService dataUpdateService;
	@Autowired
	private PmIdxSynchronizationAdapter synchronizationAdapter;

	@Transactional
	public void updateDataInProcess(ProcessDataUpdateMeta updateMeta, String variableId, String valueToFind, String valueToReplace, Optional<Integer> optionalRowNumber) {
		// The resolved column is used only for its canBeReplaced flag; the read and the write
		// always target variablevaluevchar.
		WorkflowDataColumn workflowDataColumn = workflowDataColumnResolver.resolveWorkflowDataColumn(updateMeta, variableId);
		List<String> currentValues = getArrayValuesFromProcess(variableId, updateMeta.getProcessObjectId());
		List<String> newValues = resolveNewValues(currentValues, valueToFind, valueToReplace, optionalRowNumber, workflowDataColumn);
		// Written even when newValues equals currentValues, unlike the activity path, which
		// compares the lists first.
		updateValueInProcessData(updateMeta, WorkflowDataColumn.variablevaluevchar, variableId, StringUtils.join(newValues, ";"));

		// The index table is only touched for whole-array replacement; a single-row change is left
		// to the caller or to updateValueInPmidx. The index gets the same joined string as the data.
		if(!optionalRowNumber.isPresent()) {
			// Passing "" as the old value makes DataUpdateService build a plain SET with no
			// oldValue filter, so the index column is overwritten outright. Ids that map to a
			// MutableFormalParameter return early there.
			dataUpdateService.updateValueInProcessIdx(updateMeta, WorkflowDataColumn.variablevaluevchar, variableId, "", StringUtils.join(newValues, ";"));
		}
	}

	private List<String> getArrayValuesFromProcess(String variableId, Long processObjectId) {
		String query = "SELECT " + WorkflowDataColumn.variablevaluevchar.name() + " FROM processdata WHERE variabledefinitionid = :variableId AND process = :processObjectId ";

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setString("variableId", variableId);
		sqlQuery.setLong("processObjectId", processObjectId);

		// A missing row yields null, which becomes "", and "" splits into a one-element list [""].
		// uniqueResult throws if more than one row matches.
		String currentResults = StringUtils.defaultString((String)sqlQuery.uniqueResult());
		// A limit of -1 keeps trailing empty entries, so "a;;b;" becomes [a, "", b, ""], and
		// joining that list gives back the same string.
		return new LinkedList<>(Arrays.asList(currentResults.split(";", -1)));
	}

	private void updateValueInProcessData(ProcessDataUpdateMeta updateMeta, WorkflowDataColumn workflowDataColumn, String variableId, String newValue) {
		String query = "UPDATE processdata SET " + workflowDataColumn.name() + " = :newValue " +
				"WHERE process = :processObjectId  AND variabledefinitionid = :variableId";

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setLong("processObjectId", updateMeta.getProcessObjectId());
		sqlQuery.setString("variableId", variableId);
		// Binding of the new value is delegated to the column constant.
		workflowDataColumn.format(sqlQuery, "newValue", newValue);
		sqlQuery.executeUpdate();
	}

	/**
	 * Any exception from synchronization is logged and swallowed, so the caller carries on even
	 * when the resync fails.
	 */
	public void updateValueInPmidx(String processId) {
		try {
			synchronizationAdapter.synchronize(processId);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	@Transactional
	public void updateDataInActivity(ActivityDataUpdateMeta updateMeta, String variableId, String valueToFind, String valueToReplace, Optional<Integer> optionalRowNumber) {
		// This call sits outside the try, so a resolver failure propagates; only
		// ValueForActivityDoesNotExist is swallowed below.
		WorkflowDataColumn workflowDataColumn = workflowDataColumnResolver.resolveWorkflowDataColumn(updateMeta, variableId);
		try {
			List<String> currentValues = getArrayValuesFromActivity(variableId, updateMeta.getActivityObjectId());
			List<String> newValues = resolveNewValues(currentValues, valueToFind, valueToReplace, optionalRowNumber, workflowDataColumn);
			// List equality is element by element, so no UPDATE is issued when the replacement
			// matched nothing.
			if (!currentValues.equals(newValues)) {
				updateValueInActivityData(updateMeta, WorkflowDataColumn.variablevaluevchar, variableId, StringUtils.join(newValues, ";"));
			}
		} catch (ValueForActivityDoesNotExist ex) {
			// An activity without any activitydata rows is ignored silently.
			return;
		}
	}

	private void updateValueInActivityData(ActivityDataUpdateMeta updateMeta, WorkflowDataColumn workflowDataColumn, String variableId, String newValue) {
		String query = "UPDATE activitydata SET " + workflowDataColumn.name() + " = :newValue " +
				"WHERE activity = :activityObjectId  AND variabledefinitionid = :variableId";

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setLong("activityObjectId", updateMeta.getActivityObjectId());
		sqlQuery.setString("variableId", variableId);
		workflowDataColumn.format(sqlQuery, "newValue", newValue);
		sqlQuery.executeUpdate();
	}

	private List<String> getArrayValuesFromActivity(String variableId, Long activityObjectId) {
		// Counts every data row of the activity, not only rows for this variable; an activity with
		// data but no row for variableId reads as [""].
		if (!doesActivityHasData(activityObjectId)) {
			throw new ValueForActivityDoesNotExist();
		}
		String query = "SELECT " + WorkflowDataColumn.variablevaluevchar.name() + " FROM activitydata WHERE variabledefinitionid = :variableId AND activity = :activityObjectId ";

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setString("variableId", variableId);
		sqlQuery.setLong("activityObjectId", activityObjectId);

		String currentResults = StringUtils.defaultString((String)sqlQuery.uniqueResult());
		return new LinkedList<>(Arrays.asList(currentResults.split(";", -1)));
	}

	private boolean doesActivityHasData(Long activityObjectId) {
		String query = "SELECT COUNT(ACTIVITY) as COUNT FROM ACTIVITYDATA WHERE ACTIVITY = :activityObjectId";

		SQLQuery sqlQuery = sessionFactory.getCurrentSession().createSQLQuery(query);
		sqlQuery.setLong("activityObjectId", activityObjectId);
		// The count is parsed through toString because the numeric type of the COUNT result
		// depends on the driver.
		Long count = Long.parseLong(sqlQuery.uniqueResult().toString());

		return count > 0;
	}

	private List<String> resolveNewValues(List<String> values, String valueToFind, String valueToReplace, Optional<Integer> optionalRowNumber, WorkflowDataColumn workflowDataColumn) {
		List<String> newValues = new LinkedList<>(values);
		if (optionalRowNumber.isPresent()) {
			Integer rowNumber = optionalRowNumber.get();
			// A row number equal to or beyond the size leaves the list unchanged; with 3 rows, row
			// 3 changes nothing.
			if (rowNumber < newValues.size()) {
				String newRowValue = replaceValue(newValues.get(rowNumber), valueToFind, valueToReplace, workflowDataColumn.getCanBeReplaced());
				newValues.set(rowNumber, newRowValue);
			}
		} else {
			// Without a row number, the replacement runs on every row independently.
			newValues = newValues.stream().map(rowValue -> replaceValue(rowValue, valueToFind, valueToReplace, workflowDataColumn.getCanBeReplaced())).collect(Collectors.toList());
		}

		return newValues;
	}

	private String replaceValue(String rowValue, String oldValue, String newValue, Boolean canBeReplaced) {
		// An empty find value overwrites the row entirely: row "abc" with find "" and replace "z"
		// gives "z".
		if (StringUtils.isEmpty(oldValue)) {
			return newValue;
		}

		// Replaceable columns substitute every occurrence: "xbcx" with find "bc" and replace "Z"
		// gives "xZx". Otherwise only an exact match "bc" is changed.
		if (canBeReplaced) {
			return rowValue.replace(oldValue, newValue);
		} else {
			return rowValue.equals(oldValue) ? newValue : rowValue;
		}
	}
}
