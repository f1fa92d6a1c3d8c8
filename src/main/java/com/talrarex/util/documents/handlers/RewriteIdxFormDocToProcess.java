/*
 * Copies a document's mapped index values into a process's context and persists them. Each mapped
 * index overwrites its variable, the context is written back to the process, and the variable
 * values are then saved to the database.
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

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

public class RewriteIdxFormDocToProcess implements DocumentEventHandler
{
	
	String processId;
	/**
	 * Document index id as a string, mapped to the process variable name.
	 */
	HashMap<String, String> idxs;
	
	public RewriteIdxFormDocToProcess(String procId, DocumentClassAction at)
	{
		processId = procId;
		idxs = CoreTools.getReverseMappingForAction(at.getValue2());
	}

	private static Logger log = Logger.getLogger(RewriteIdxFormDocToProcess.class);
	
	@Override
	public void handleEvent(WfActivityTransaction st, DocumentEvent de)
			throws Exception
	{
		log.info("Rozpoczynam przepisywanie indeksów z dokumentu do procesu: "
				+ de);
		
		WfProcess wfProcess = SharkFunctions.getWfProcess(st, processId);
		WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessById(st, processId);
		HashMap<String, Object> processContext = (HashMap<String, Object>)SharkFunctions.GetProcessContext(st, wfProcess);
		
		List<IndexData> documentContext = de.getDocument()
				.getAlIndecies();
		
		for(IndexData indexData: documentContext)
		{
			log.info("ID: " + indexData.getId() + " VALUE: " + indexData.getValue());
			if (idxs.containsKey(String.valueOf(indexData.getId())))
			{
				updateContext(processContext, indexData, workflowProcess);
			}
		}
		
		// Writes the whole context back, including unmapped variables as they were read; the
		// database save follows this write.
		SharkFunctions.SetProcessContext(st, wfProcess, processContext);
		
		org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackageByWfProcess(st, wfProcess);
		CoreTools.SaveVariableValuesToDB(st, pack, wfProcess, null);
				
		log.info("Zakończono");
	}	
	
	/**
	 * Null and empty values both become "". For example, index 7 with no value mapped to variable
	 * ref stores ref = "". The variable's declared data field goes along to putContextValue.
	 */
	public void updateContext(HashMap<String, Object> processContext, IndexData indexData, WorkflowProcess workflowProcess) {
		String variableValue = indexData.getValue();
		String variableName = idxs.get(String.valueOf(indexData.getId()));
		
		if (StringUtils.isEmpty(variableValue)) {
			variableValue = "";
		}
		
		CoreTools.putContextValue(processContext, variableName,	variableValue, workflowProcess.getDataField(variableName));
	}
}
