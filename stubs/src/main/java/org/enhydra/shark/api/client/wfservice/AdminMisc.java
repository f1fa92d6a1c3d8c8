// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.api.client.wfservice;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** Details of processes and activities by id. */
public interface AdminMisc {

	String getProcessDefinitionId(SharkTransaction t, String procId) throws BaseException;

	String getProcessMgrProcDefId(SharkTransaction t, String mgrName) throws BaseException;

	String getActivityDefinitionId(SharkTransaction t, String procId, String actId) throws BaseException;

	String[][] getProcessExtendedAttributeNameValuePairs(SharkTransaction t, String procId) throws BaseException;

	String[][] getActivitiesExtendedAttributeNameValuePairs(SharkTransaction t, String procId, String actId) throws BaseException;

	long getProcessCreatedTime(SharkTransaction t, String procId) throws BaseException;

	long getProcessStartedTime(SharkTransaction t, String procId) throws BaseException;

	long getProcessFinishTime(SharkTransaction t, String procId) throws BaseException;

	String getProcessRequesterUsername(SharkTransaction t, String procId) throws BaseException;

	long getActivityCreatedTime(SharkTransaction t, String procId, String actId) throws BaseException;

	long getActivityStartedTime(SharkTransaction t, String procId, String actId) throws BaseException;

	long getActivityFinishTime(SharkTransaction t, String procId, String actId) throws BaseException;

	String getActivityResourceUsername(SharkTransaction t, String procId, String actId) throws BaseException;

	long getActivityCreatedTime(String procId, String actId) throws BaseException;

	long getActivityStartedTime(String procId, String actId) throws BaseException;

	long getActivityFinishTime(String procId, String actId) throws BaseException;

	String getActivityResourceUsername(String procId, String actId) throws BaseException;

	String getActivitiesExtendedAttributeValue(SharkTransaction t, String procId, String actId, String extAttrName) throws BaseException;
}
