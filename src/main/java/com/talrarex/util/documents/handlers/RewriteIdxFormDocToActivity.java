/*
 * Copies a document's index values into the context of one activity, using the action's reverse
 * mapping from index id to variable id, and writes the updated context back to that activity.
 */
package com.talrarex.util.documents.handlers;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.CoreTools;
import com.talrarex.util.IndexData;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEvent;
import com.valdador.pwfl.archive.DocumentClassAction;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class RewriteIdxFormDocToActivity implements DocumentEventHandler
{

	String processId;
	String activityId;
	HashMap<String, String> idxs;

	public RewriteIdxFormDocToActivity(String activityId, String processId,
			DocumentClassAction at)
	{
		this.activityId = activityId;
		this.processId = processId;
		// Keys are document index ids as strings; values are the variable ids they fill.
		idxs = CoreTools.getReverseMappingForAction(at.getValue2());
	}

	private static Logger log = Logger.getLogger(RewriteIdxFormDocToActivity.class);

	@Override
	public void handleEvent(WfActivityTransaction st, DocumentEvent de)
			throws BaseException, Exception
	{
		log.info("Rozpoczynam przepisywanie indeksów z dokumentu do procesu: "
		                + de);

	    WfActivity wfActivity = SharkFunctions.getWfActivity(st, processId, activityId);
	    org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByWfProcess(st, wfActivity.container(st));
	    // Variable definitions come from the process definition, so putContextValue gets the data
	    // field declared for each variable id.
	    WorkflowProcess wp = pack.getWorkflowProcess(SharkFunctions.getProcessDefId(st, processId));
	    // The current context is loaded, only mapped variables are overwritten, and the rest are
	    // written back unchanged.
	    HashMap<String, Object> activityContext = (HashMap<String, Object>)SharkFunctions.GetActivityContext(st, wfActivity);

		List<IndexData> documentContext = de.getDocument()
				.getAlIndecies();
		for(IndexData indexData: documentContext)
		{
			log.info("ID: " + indexData.getId() + " VALUE: " + indexData.getValue());
			if (idxs.containsKey(String.valueOf(indexData.getId())))
			{
				// Values pass as they are, null included. Unlike the process variant, there is no
				// empty-string substitution and no database save afterwards.
				String variableValue = indexData.getValue();
				String variableId = idxs.get(String.valueOf(indexData.getId()));
				CoreTools.putContextValue(activityContext, variableId, variableValue,
				        wp.getDataField(variableId));
			}
		}

		SharkFunctions.setActivityContext(st, processId, activityId, activityContext);

		log.info("Zakończono");
	}
	
	

}
