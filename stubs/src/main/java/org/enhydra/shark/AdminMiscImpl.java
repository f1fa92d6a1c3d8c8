// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import java.util.Map;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;

/** Details of instances by id. */
public class AdminMiscImpl implements AdminMisc {

	public String getProcessDefinitionId(SharkTransaction t, String procId) throws BaseException {
		return WfEngine.str(WfEngine.processRow(t, procId).get("pdefid"));
	}

	public String getProcessMgrProcDefId(SharkTransaction t, String mgrName) throws BaseException {
		return SharkUtilities.getProcessMgrProcDefId(mgrName);
	}

	public String getActivityDefinitionId(SharkTransaction t, String procId, String actId) throws BaseException {
		return WfEngine.str(WfEngine.activityRow(t, procId, actId).get("activitydefinitionid"));
	}

	public String[][] getProcessExtendedAttributeNameValuePairs(SharkTransaction t, String procId) throws BaseException {
		Map<String, Object> p = WfEngine.processRow(t, procId);
		return pairs(WfEngine.processDefinition(WfEngine.str(p.get("pkgid")), WfEngine.str(p.get("pkgver")), WfEngine.str(p.get("pdefid"))).getExtendedAttributes());
	}

	public String[][] getActivitiesExtendedAttributeNameValuePairs(SharkTransaction t, String procId, String actId) throws BaseException {
		Activity def = WfEngine.activityDefinition(t, procId, getActivityDefinitionId(t, procId, actId));
		return pairs(def.getExtendedAttributes());
	}

	private static String[][] pairs(ExtendedAttributes eas) {
		String[][] r = new String[eas.size()][2];
		for (int i = 0; i < eas.size(); i++) {
			ExtendedAttribute ea = (ExtendedAttribute) eas.get(i);
			r[i][0] = ea.getName();
			r[i][1] = ea.getVValue();
		}
		return r;
	}

	public long getProcessCreatedTime(SharkTransaction t, String procId) throws BaseException {
		return WfEngine.lng(WfEngine.processRow(t, procId).get("created"));
	}

	public long getProcessStartedTime(SharkTransaction t, String procId) throws BaseException {
		return WfEngine.lng(WfEngine.processRow(t, procId).get("started"));
	}

	/** The time the process closed (its last state change), or -1 while it is open. */
	public long getProcessFinishTime(SharkTransaction t, String procId) throws BaseException {
		Map<String, Object> p = WfEngine.processRow(t, procId);
		return WfEngine.stateName(WfEngine.lng(p.get("state"))).startsWith("closed") ? WfEngine.lng(p.get("laststatetime")) : -1;
	}

	public String getProcessRequesterUsername(SharkTransaction t, String procId) throws BaseException {
		return WfEngine.str(WfEngine.processRow(t, procId).get("resourcerequesterid"));
	}

	public long getActivityCreatedTime(SharkTransaction t, String procId, String actId) throws BaseException {
		return WfEngine.lng(WfEngine.activityRow(t, procId, actId).get("activated"));
	}

	/** The time the activity was accepted (0 while nobody accepted it). */
	public long getActivityStartedTime(SharkTransaction t, String procId, String actId) throws BaseException {
		return WfEngine.lng(WfEngine.activityRow(t, procId, actId).get("accepted"));
	}

	/** The time the activity closed (its last state change), or -1 while it is open. */
	public long getActivityFinishTime(SharkTransaction t, String procId, String actId) throws BaseException {
		Map<String, Object> a = WfEngine.activityRow(t, procId, actId);
		return WfEngine.stateName(WfEngine.lng(a.get("state"))).startsWith("closed") ? WfEngine.lng(a.get("laststatetime")) : -1;
	}

	public String getActivityResourceUsername(SharkTransaction t, String procId, String actId) throws BaseException {
		return WfEngine.str(WfEngine.activityRow(t, procId, actId).get("resourceid"));
	}

	public long getActivityCreatedTime(String procId, String actId) throws BaseException {
		return Tx.read(t -> getActivityCreatedTime(t, procId, actId));
	}

	public long getActivityStartedTime(String procId, String actId) throws BaseException {
		return Tx.read(t -> getActivityStartedTime(t, procId, actId));
	}

	public long getActivityFinishTime(String procId, String actId) throws BaseException {
		return Tx.read(t -> getActivityFinishTime(t, procId, actId));
	}

	public String getActivityResourceUsername(String procId, String actId) throws BaseException {
		return Tx.read(t -> getActivityResourceUsername(t, procId, actId));
	}

	/** The value of the first extended attribute of that name of the activity's definition, or null. */
	public String getActivitiesExtendedAttributeValue(SharkTransaction t, String procId, String actId, String extAttrName) throws BaseException {
		Activity def = WfEngine.activityDefinition(t, procId, getActivityDefinitionId(t, procId, actId));
		ExtendedAttribute ea = def.getExtendedAttributes().getFirstExtendedAttributeForName(extAttrName);
		return ea == null ? null : ea.getVValue();
	}
}
