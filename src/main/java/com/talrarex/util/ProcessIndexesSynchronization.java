package com.talrarex.util;

import com.valdador.pwfl.transaction.ExtendedSharkTransaction;
import com.valdador.pwfl.transaction.support.SharkTransactionCallbackWithoutResult;
import com.valdador.pwfl.transaction.support.SharkTransactionSynchronization;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.enhydra.shark.api.SharkTransaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;
import org.springframework.util.Assert;

/**
 * Sprawdza czy po zatwierdzeniu transakcji dane indeksowanego procesu są 
 * spójne z jego indeksami.
 * 
 * Wywołuje zarówno synchronizację z bazą archiwum jak i procesu wpisując na bieżąco dane do tabeli indeksacji
 */
public class ProcessIndexesSynchronization implements SharkTransactionSynchronization {

	/**
	 * Klucz pola transakcji w jakim przechowywana jest nazwa ostatnio wykonanej 
	 * aktywnosci procesu.
	 */
	public static final String LAST_CHANGED_ACTIVITY = ProcessIndexesSynchronization.class.getName() + ".CHANGED_ACTIVITY";
	/**
	 * Logger klasy.
	 */
	private static final Logger logger = LoggerFactory.getLogger(ProcessIndexesSynchronization.class);
	/**
	 * Identyfikator procesu ktory aktualizujemy
	 */
	private final String processId;
	/**
	 * Nazwa ostatniej zmienionej aktywnosci dla procesu
	 */
	private String lastChangedActivity;

	/**
	 * Konstruktor
	 * @param processKey identyfikator procesu.
	 */
	public ProcessIndexesSynchronization(String processKey) {
		// The process id drives equals and hashCode, so it must be non-blank; registering a second
		// synchronization for the same process is then treated as a duplicate.
		Assert.hasText(processKey, "Process key must not be null");
		this.processId = processKey;
	}
	
	@Override
	public void beforeCommit(ExtendedSharkTransaction transaction) {
		// W kontekscie obecnej transakcji powinna znajdowac sie nazwa ostatnio zmienionej aktywnosci aby zaktualizowac zmienne z niej wynikajace
		lastChangedActivity = (String) transaction.getContextProperty(LAST_CHANGED_ACTIVITY + processId);
	}
	
	@Override
	public void afterCommit() {
		SharkTransactionTemplate template = new SharkTransactionTemplate();
		try{
			// Synchronization runs in a new Shark transaction after the outer one has committed,
			// so the index update sees committed data and its failure cannot undo the commit.
			template.execute(new SharkTransactionCallbackWithoutResult() {
				
				@Override
				public void doInSharkTransactionWithoutResult(SharkTransaction transaction, TransactionStatus status) throws Exception {
					logger.info("Synchronizing process [{}] index table with activity [{}] data.", processId, lastChangedActivity);
					HashMap<String, Object> context = new HashMap<String,Object>();
					// Without a known activity the full process context is loaded; otherwise an
					// empty map is passed and only that activity's variables are synchronized.
					if(lastChangedActivity == null) {
						// Jesli nie mamy kontekstu powinnismy pobrac wszystkie zmienne procesu
						context.putAll(ServiceFactory.getProcessService().getProcessContext(processId));
					}
					CoreTools.synchronizeArchiveAndProcessVariable(transaction, processId, lastChangedActivity, context);
				}
			});
		} catch(Exception e){
			logger.error("Error synchronizing process [{}] index table with activity [{}] data.", processId, lastChangedActivity, e);
		}
	}

	@Override
	public void beforeRollback() {
	}

	@Override
	public void afterRollback() {
	}

	@Override
	public void afterCommitError(Throwable e) {
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == this) { 
			return true;
		} else if (obj instanceof ProcessIndexesSynchronization) {
			ProcessIndexesSynchronization other = (ProcessIndexesSynchronization) obj;
		  
			return processId.equals(other.processId);
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(processId).toHashCode();
	}
}
