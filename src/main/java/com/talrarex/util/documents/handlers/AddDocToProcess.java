/*
 * Attaches an archived document to one or more workflow processes, and for open processes accepts
 * activities that carry NEW_DOCUMENT_ACCEPT. The target processes come from the single id given to
 * the constructor. When the handler is built from a DocumentClassAction, they come instead from a
 * lookup that matches the document's index values against process variables through the action's
 * reverse mapping. handleEvent first settles procIds, then walks each process's not-started and
 * running activities, and then its completed ones when includeClosed is set. The three-argument
 * handleEvent is a separate path: it saves a given process's variables and then attaches the
 * document to it.
 */
package com.talrarex.util.documents.handlers;

import com.talrarex.enhydra.shark.WfActivityManager;
import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.CoreTools;
import com.talrarex.util.DocumentData;
import com.talrarex.util.IndexData;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.documents.DocumentEvent;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.archive.DocumentClassAction;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessFinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfActivity;
import org.enhydra.shark.api.client.wfmodel.WfActivityIterator;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.AdminMisc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddDocToProcess implements DocumentEventHandler
{
	private static final Logger log = LoggerFactory.getLogger(AddDocToProcess.class);
	/**
	 * Target process ids, null until handleEvent resolves them for the action-based constructor.
	 * Once set it is kept, so later calls on the same instance reuse the first lookup.
	 */
	private List<String> procIds;
	/**
	 * Only the action-based path sets this, from the action's include-closed flag. The single-id
	 * constructor leaves it false, so completed activities are skipped there.
	 */
	private boolean includeClosed = false;
	
	private DocumentClassAction at; 
	
	/**
	 * at stays null here, which works because handleEvent reads at only while procIds is null.
	 */
	public AddDocToProcess(String processId)
	{
		procIds = new ArrayList<>();
		procIds.add(processId);
	}
	
	/**
	 * Leaves procIds null so that handleEvent derives the targets from the document indexes.
	 */
	public AddDocToProcess(DocumentClassAction at)
	{		
		this.at=at;		
	}
	
	@Override
	public void handleEvent(WfActivityTransaction st, DocumentEvent de) throws Exception
	{
		if (procIds == null) //jesli nie ma przekazanego id to znajdź procesy po indeksach dokumentu
		{
			includeClosed = BooleanUtils.isTrue(at.getIncludeClosed());
			
			List<IndexData> documentContext = de.getDocument().getAlIndecies();
			// Keys are document index ids as strings; values are the process variable names they
			// are matched against.
			HashMap<String, String> mappingsDocToProc = CoreTools.getReverseMappingForAction(at.getValue2());
			
			HashMap<String, Object> queryHashMap= new HashMap<>();
			String queryKey;
			String queryValue;
			
			// Builds variable-name to value criteria. For example, index 12 = "INV/7" mapped to
			// "invoiceNo" gives {invoiceNo=INV/7}; unmapped indexes are skipped.
			for (IndexData index : documentContext) {

				queryKey = mappingsDocToProc.get(String.valueOf(index.getId()));
				if (StringUtils.isBlank(queryKey)) continue;
				
				queryValue = index.getValue();
				if (StringUtils.isBlank(queryValue))	
				{ //pusty zmapowany indeks - nie szukamy procesow
					// Clearing discards the criteria gathered so far, so one blank mapped index
					// means no lookup at all rather than a search on the remaining indexes.
					queryHashMap.clear();
					break;
				}
				else
				{				
					queryHashMap.put(queryKey, queryValue);
				}
			}
		
			// With no mapped, non-blank index the criteria stay empty and procIds stays null, so
			// nothing is attached.
			if (queryHashMap.size() > 0)
			{
				ProcessFinder pf = FinderFactory.getProcessFinder();
				procIds = pf.findProcessIdsByIndexes(at.getValue(), queryHashMap);
			}
			
		}
		
		// Not-started activities are handled before running ones. The closed pass only attaches,
		// through the closed-process variant, and accepts nothing.
		if (procIds != null && procIds.size() > 0) {
		
			executeAddDocumentToOpenProcess(st, de.getDocument(), "open.not_running.not_started");
			executeAddDocumentToOpenProcess(st, de.getDocument(), "open.running");
			
			if (includeClosed) {
				executeAddDocumentToClosedProcess(st, de.getDocument(), "closed.completed");
			}
		}
	}
	
	/**
	 * Saves the given process's variable values to the database before attaching the document
	 * under the admin user. Unlike the state-based paths, it attaches once and accepts no
	 * activity.
	 */
	public void handleEvent(SharkTransaction sharkTransaction, DocumentEvent de, WfProcess process) throws Exception
	{
		org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager()
				.getPackageByWfProcess(sharkTransaction, process);

		CoreTools.SaveVariableValuesToDB(sharkTransaction, pack, process, null);
		
		DocumentService ds = ServiceFactory.getDocumentService();
		WfDocument doc = ds.getDocument(de.getDocument().getLDocumentId(), de.getDocument().getLDocClassId());
		String processId = process.key(sharkTransaction);
		ds.attachDocumentToProcess(doc, "admin", processId, null);
	}

	/**
	 * For each target process, lists the activities in sActivityState and keeps those whose
	 * container key equals the process key. Each kept activity triggers its own attach call, so a
	 * process with two matching activities gets two calls.
	 */
	private void executeAddDocumentToOpenProcess(SharkTransaction sharkTransaction, DocumentData documentData,
			String sActivityState) throws Exception {
		
		for (String processId : procIds) {
		
			WfProcess process = SharkFunctions.getWfProcess(sharkTransaction, processId);
			
			WfActivityIterator wfActivityIterator = process.get_activities_in_state(sharkTransaction, sActivityState);
			int iCnt = wfActivityIterator.how_many(sharkTransaction);
	
			log.info("Liczba zadan do podłączenia dokumentów: " + iCnt);
			
			for(int z = 0; z < iCnt; z++) {
				
				WfActivity wfActivity = wfActivityIterator.get_next_object(sharkTransaction);
				
				if(wfActivity.container(sharkTransaction).key(sharkTransaction)
						.compareTo(process.key(sharkTransaction)) == 0) {
		
					log.info("Podłączanie do zadania: " + wfActivity.key(sharkTransaction));
									
					// Read before attaching and handed to the activity manager that performs the
					// acceptance.
					Map<String, Object> mapProcessCotext = wfActivity.container(sharkTransaction)
							.process_context(sharkTransaction);
								
					attachToOpenProcess(documentData, processId);
					
					try {
						AdminMisc adminMisc = Shark.getInstance().getAdminInterface().getAdminMisc();
						// The returned value is ignored. The call only tests for the attribute: a
						// missing one raises BaseException, which the outer catch turns into a log
						// line.
						adminMisc.getActivitiesExtendedAttributeValue(sharkTransaction, process.key(sharkTransaction), wfActivity.key(sharkTransaction), "NEW_DOCUMENT_ACCEPT");
						
						// zadanie z atrybutem NEW_DOCUMENT_ACCEPT jest akceptowane po dolaczeniu dokumentu
						try {
							String buforUsername = SystemProperties.getString(DefinedSystemParameter.BUFOR_USERNAME);
								
							WfActivityManager wfActivityManager = new WfActivityManager(wfActivity.key(sharkTransaction), 
										process.key(sharkTransaction), buforUsername, null, false, mapProcessCotext);
							
							wfActivityManager.setAdministratorMode(true);
							wfActivityManager.acceptActivitySequentially(sharkTransaction);
							
						} catch (Throwable e) {
							// Wrapped as a plain Exception, which the BaseException catch below
							// does not match, so an acceptance failure propagates out of
							// handleEvent.
							throw new Exception(e);
						}
					} catch (BaseException be) {
						log.info("Brak atrybutu NEW_DOCUMENT_ACCEPT");
					}
				}
			}
		}
	}
	
	/**
	 * Attaches under the admin user; a blank process id is only logged.
	 */
	private void attachToOpenProcess(DocumentData documentData, String processId) {
		log.info("Dołączanie dokumentu do otwartego procesu");
		
		Long docId = documentData.getLDocumentId();
		Long docClassId = documentData.getLDocClassId();
		log.info("DocId: {} DocClassId {} ProcessId {}", docId, docClassId, processId);
	
		DocumentService ds = ServiceFactory.getDocumentService();
		WfDocument doc = ds.getDocument(docId, docClassId);
		
		if (StringUtils.isNotBlank(processId))
		{
			ds.attachDocumentToProcess(doc, "admin", processId, null);
		}else{
			log.info("Brak processId. Nie podłączam dokumentu");
		}
		
	}
	
	/**
	 * Same activity walk as the open variant, but it only attaches, with no attribute check or
	 * acceptance.
	 */
	private void executeAddDocumentToClosedProcess(SharkTransaction sharkTransaction, DocumentData documentData,
			String sActivityState) throws Exception {
		
		for (String processId : procIds) {
		
			WfProcess process = SharkFunctions.getWfProcess(sharkTransaction, processId);
			
			WfActivityIterator wfActivityIterator = process.get_activities_in_state(sharkTransaction, sActivityState);
			int iCnt = wfActivityIterator.how_many(sharkTransaction);
	
			log.info("Liczba zadan do podłączenia dokumentów: " + iCnt);
			
			for(int z = 0; z < iCnt; z++){
				WfActivity wfActivity = wfActivityIterator.get_next_object(sharkTransaction);
				
				if(wfActivity.container(sharkTransaction).key(sharkTransaction)
						.compareTo(process.key(sharkTransaction)) == 0) {
		
					log.info("Podłączanie do zadania: " + wfActivity.key(sharkTransaction));
					
					attachToClosedProcess(documentData, processId);
				}
			}
		}
	}

	private void attachToClosedProcess(DocumentData documentData, String processId) {
		log.info("Dołączanie dokumentu do zamkniętego procesu");
		
		Long docId = documentData.getLDocumentId();
		Long docClassId = documentData.getLDocClassId();
		
		log.info("DocId: {} DocClassId {} ProcessId {}", docId, docClassId, processId);
	
		DocumentService ds = ServiceFactory.getDocumentService();
		WfDocument doc = ds.getDocument(docId, docClassId);
		
		if (StringUtils.isNotBlank(processId)) {
			// The trailing true is the one difference from the open-process attach call.
			ds.attachDocumentToProcess(doc, "admin", processId, null, true);
		} else {
			log.info("Brak processId. Nie podłączam dokumentu");
		}
	}
}
