/*
 * Runs the actions configured for a document class when a document event occurs, either within a
 * process or in the archive. Actions are selected from the database and, for new versions,
 * stripped of those not meant for them. They are then turned into event handlers and run in order
 * inside the current Shark transaction. An expired-document event also marks the document expired.
 * Process actions receive process and activity ids; archive actions get null for both.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.ActionTable;
import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.talrarex.util.DocumentData;
import com.talrarex.util.documents.DocumentEvent;
import com.talrarex.util.documents.DocumentEventTypes;
import com.talrarex.util.documents.handlers.AddDocToProcess;
import com.talrarex.util.documents.handlers.CreateNewProcess;
import com.talrarex.util.documents.handlers.DeleteDocument;
import com.talrarex.util.documents.handlers.DocumentEventHandler;
import com.talrarex.util.documents.handlers.RewriteIdxFormDocToActivity;
import com.talrarex.util.documents.handlers.RewriteIdxFromActivityToDoc;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.reflection.PluginClassLoaderRegistry;
import com.valdador.pwfl.transaction.InternalSharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.exception.ServiceException;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.api.SharkTransaction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service("documentClassActionService")
@Provides(DocumentClassActionService.class)
public class DocumentClassActionServiceImpl
        extends BaseFinderImpl<DocumentClassAction, Long, DocumentClassActionDao>
        implements DocumentClassActionService {

    @Autowired
    private InternalSharkTransactionManager sharkTxMgr;
    @Autowired
    private DocumentClassActionFinder documentActionService;
    @Autowired
    private PluginClassLoaderRegistry classLoaderRegistry;

    @Override
    @SharkTransactional
    public void executeProcessActions(WfDocument document, DocumentEventTypes type, String processId, String activityId) {
        // Delegates with savedAsNewVersion false, so no action is filtered out.
        executeProcessActions(document, type, processId, activityId, false);
    }

    @SharkTransactional
    public void executeProcessActions(WfDocument document, DocumentEventTypes type, String processId, String activityId,
                                      Boolean savedAsNewVersion) {
        SharkTransaction sharkTransaction = sharkTxMgr.getSharkTransaction();
        List<DocumentClassAction> actions = findActions(document, type, processId);
        // savedAsNewVersion is unboxed here, so it must not be null. Filtering applies only to
        // NEW_DOCUMENT_IN_PROCESS: for that event, actions with invokeForNewVersion false are
        // dropped, and for any other event the list is kept whole.
        if (savedAsNewVersion) {
            actions.removeIf(action -> {
                if (type.equals(DocumentEventTypes.NEW_DOCUMENT_IN_PROCESS)) {
                    return !action.getInvokeForNewVersion();
                }
                return false;
            });
        }
        List<DocumentEventHandler> handlersList = new ArrayList<>();
        handlersList.addAll(getActionHandlers(actions, processId, activityId));
        execute(sharkTransaction, handlersList, document, type, processId, activityId);
    }

    private List<DocumentClassAction> findActions(WfDocument document, DocumentEventTypes type, String processId) {
        // The process is loaded with its definition fetched so that the definition id can be read.
        com.valdador.pwfl.workflow.process.Process process = ServiceFactory.getProcessService().getProcess(processId, new String[]{"processDefinition"});
        String processDefinitionId = process.getProcessDefinition().getProcessDefinitionId();
        DetachedCriteria criteria = DetachedCriteria.forClass(DocumentClassAction.class);
        criteria.add(Restrictions.eq("documentClass.id", document.getDocumentClassId()));
        criteria.add(Restrictions.eq("source", ActionTable.getSourceName(type)));
        // Actions of type runScript match whatever their value is, while all other actions must
        // name this process definition; a runScript action therefore runs for every process of the
        // document class and event.
        criteria.add(Restrictions.disjunction()
                .add(Restrictions.eq("value", processDefinitionId))
                .add(Restrictions.eq("type", "runScript")));
        return documentActionService.findByCriteria(criteria);
    }

    @SharkTransactional
    public void executeArchiveActions(WfDocument document, DocumentEventTypes type) {
        executeArchiveActions(document, type, false);
    }

    @SharkTransactional
    public void executeArchiveActions(WfDocument document, DocumentEventTypes type, Boolean savedAsNewVersion) {
        SharkTransaction transaction = sharkTxMgr.getSharkTransaction();
        // Archive actions are selected by document class and event type only, with no process
        // definition filter.
        List<DocumentClassAction> actions = documentActionService.findByType(document.getDocumentClassId(), type);
        if (savedAsNewVersion) {
            actions.removeIf(action -> {
                if (type.equals(DocumentEventTypes.NEW_DOCUMENT_IN_ARCHIVE)) {
                    return !action.getInvokeForNewVersion();
                }
                return false;
            });
        }
        // Handlers are built without a process or activity id, so rewrite handlers receive null
        // for both.
        List<DocumentEventHandler> handlersList = getActionHandlers(actions);
        execute(transaction, handlersList, document, type, null, null);
    }

    private List<DocumentEventHandler> getActionHandlers(List<DocumentClassAction> actions) {
        return getActionHandlers(actions, null, null);
    }

    private List<DocumentEventHandler> getActionHandlers(List<DocumentClassAction> actions, String processId, String activityId) {
        List<DocumentEventHandler> handlersList = new ArrayList<>();
        for (final DocumentClassAction actionTable : actions) {
            DocumentEventHandler handler;

            // Handlers are built in the order of the actions, which is the order execute runs them
            // in.
            switch (actionTable.getHandlerType()) {
                case CREATE_NEW_PROCESS:
                    handler = new CreateNewProcess(actionTable);
                    break;
                case ADD_DOC_TO_PROCESS:
                    handler = new AddDocToProcess(actionTable);
                    break;
                case REWRITE_IDX_FROM_PROCESS_TO_DOC:
                    handler = new RewriteIdxFromActivityToDoc(activityId, processId, actionTable);
                    break;
                case DELETE_DOCUMENT:
                    handler = new DeleteDocument(actionTable);
                    break;
                case REWRITE_IDX_FROM_DOC_TO_PROCESS:
                    handler = new RewriteIdxFormDocToActivity(activityId, processId, actionTable);
                    break;
                case RUN_SCRIPT:
                    try {
                        // The action value holds a class name that is loaded through the plugin's
                        // loader. The class needs a public constructor taking a String, which
                        // receives the processId, and the instance is wrapped together with its
                        // class loader.
                        ClassLoader classLoader = classLoaderRegistry.findClassLoader(actionTable.getValue());
                        Class<DocumentEventHandler> runScriptClass = (Class<DocumentEventHandler>) classLoader.loadClass(actionTable.getValue());
                        Constructor<DocumentEventHandler> runScriptCnst = runScriptClass.getConstructor(String.class);
                        handler = new DocumentEventHandlerWrapper(classLoader, runScriptCnst.newInstance(processId));
                    } catch (Exception e) {
                        // A script that cannot be loaded or constructed is logged and skipped;
                        // continue moves to the next action, so the other handlers still run.
                        log.error("Wystąpił błąd, skrypt nie zostanie wykonany", e);
                        continue;
                    }
                    break;
                default:
                    // An unknown handler type aborts the whole call before any handler runs.
                    throw new ServiceException("Nieobsługiwany typ handlera dla danego eventu: " + actionTable.getHandlerType());
            }
            handlersList.add(handler);
        }
        return handlersList;
    }

    private void execute(SharkTransaction st, List<DocumentEventHandler> handlersList, WfDocument document, DocumentEventTypes type, String processId, String activityId) {
        log.info("Wykonuje odpowiednie handlery");

        // Both ids are null for archive events.
        DocumentData dd = new DocumentData(document);
        dd.setSProcessId(processId);
        dd.setSActivityId(activityId);
        for (DocumentEventHandler documentEventHandler : handlersList) {
            log.info(documentEventHandler.getClass().toString());
            try {
                // The cast requires the transaction from sharkTxMgr to be a WfActivityTransaction;
                // every handler gets the same DocumentData.
                documentEventHandler.handleEvent((WfActivityTransaction) st, new DocumentEvent(dd, type));
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                // The first failing handler stops the loop: later handlers and the expiration
                // check are skipped, and the failure surfaces as a ServiceException.
                throw new ServiceException(e);
            }
        }

        checkExpiration(document, type);
    }

    private void checkExpiration(WfDocument document, DocumentEventTypes type) {
        if (type == DocumentEventTypes.DOCUMENT_EXPIRED) {
            // Reloads the document's file with no joins; the expired flag is set and the document
            // saved only when the file record exists.
            WfFile wfFile = ServiceFactory.getFileService().getFile(document.getFile().getId(), new String[0]);
            if (wfFile != null) {
                document.setExpired(true);
                ServiceFactory.getDocumentService().updateDocument(document);
            }
        }
    }
}
