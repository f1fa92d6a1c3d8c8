/*
 * Starts a new workflow process for a document event. It creates the process with SYSTEM as
 * initiator, copies the document's mapped index values into it, attaches the document, starts the
 * process and then runs CHANGE_PROCESS_DATA actions for every document attached to it. Any failure
 * after creation rolls back the process index data before the exception is rethrown.
 */
package com.talrarex.util.documents.handlers;

import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.CoreTools;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEvent;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.locale.ProcessLocale;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.shark.ProcessCreateContext;
import com.valdador.pwfl.util.CoreServiceFactory;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.Sneaky;

import java.util.HashMap;
import java.util.List;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;

public class CreateNewProcess implements DocumentEventHandler
{
	
	/**
	 * Process definition id, taken from the action's value.
	 */
	String processDefId;
	HashMap<String, String> idxs;
	/**
	 * The default instance is replaced by the constructor's argument, which is passed on to the
	 * index rewrite.
	 */
	DocumentClassAction dca = new DocumentClassAction();
	
	
	
	public CreateNewProcess(DocumentClassAction actionTable)
	{
		processDefId = actionTable.getValue();
		idxs = CoreTools.getReverseMappingForAction(actionTable.getValue2());
		dca = actionTable;
	}

	@Override
	public void handleEvent(WfActivityTransaction st, DocumentEvent de)
			throws BaseException, Exception
	{
		WfProcess wfProcess = null;
		String processId = null;
		
		try
		{
			String packId = SharkFunctions.getPackageManager().getPackageIdByProcessDefinitionId(processDefId);
			wfProcess = createNewProcess(st, packId, processDefId);
			processId = wfProcess.key(st);
			
			RewriteIdxFormDocToProcess RIToProcess = new RewriteIdxFormDocToProcess(processId, dca);
			RIToProcess.handleEvent(st, de);
			
			switch (de.getEventType())
	        {
				//nie podlaczamy do procesów dokumentów usunietych
	        	case DELETE_DOCUMENT_FROM_ARCHIVE: break;
	        	default:
	        	{
	        		AddDocToProcess addDocToProcess = new AddDocToProcess(processId);
	    		    addDocToProcess.handleEvent(st, de, wfProcess);
	    		    
	        	}
	        }
			// Started only after the indexes are written and the document is attached, so the
			// process begins with those values in its context.
			wfProcess.start(st);
			// Runs after start, for all documents found on the process, not just the triggering
			// one.
			handleChangeProcessDataEvents(processId);
			
		} catch (Exception e)
		{
			// Rollback needs a created process; if creation itself failed, nothing is undone. The
			// index table is looked up by process definition id.
			if (wfProcess != null)
			{				
				String pmIdxTable = CoreTools.GetProcessTypesTable(processDefId);
				CoreTools.rollbackPmIdxData(processId, pmIdxTable);				
			}				
			throw e;
			
		} 
	}

	private void handleChangeProcessDataEvents(String processId) {
		DocumentFinder documentFinder = FinderFactory.getDocumentFinder();
		List<WfDocument> documents = documentFinder.getDocumentsFromProcess(processId);
		DocumentClassActionService dcas = CoreServiceFactory.getDocumentClassActionService();

		for (WfDocument document : documents) {
			dcas.executeProcessActions(document, DocumentEventTypes.CHANGE_PROCESS_DATA, processId, null);
		}
	}

	/**
	 * Creates the process inside a fresh ProcessCreateContext whose target initiator is SYSTEM;
	 * Sneaky.throwing lets createProcess's checked exceptions pass through the lambda. A process
	 * locale record and the initial variable values are stored before returning.
	 */
	public WfProcess createNewProcess(SharkTransaction st,
			String packageId, String procDefId) throws Exception
	{
		WfProcess wp = ProcessCreateContext.LOCAL
				.withNewContext(	ProcessCreateContext
										.builder()
										.targetInitiator("SYSTEM")
										.build())
				.execute(context -> {
						return Sneaky.throwing(() -> SharkUtils.getSharkConnection().createProcess(st, packageId, procDefId)); });
		
		org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions
				.getPackageManager().getPackage(packageId);

		ProcessLocale.createProcessLocale(wp.key(st), wp.name(st), procDefId);

		CoreTools.SaveVariableValuesToDB(st, pack, wp, null);
				
		return wp;
	}

}
