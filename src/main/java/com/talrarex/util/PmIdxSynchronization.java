/*
 * Scheduled task that deletes rows from the per-definition index tables named pm_idx_ plus the
 * process definition id whose processid has no matching row in the processes table. The whole run
 * happens in one Hibernate transaction. For every process type it first checks that the table
 * exists using a database-specific query, then issues a native DELETE and logs how many rows each
 * table lost.
 */
package com.talrarex.util;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.valdador.pwfl.transaction.TransactionManagerFactory;
import com.valdador.pwfl.util.ComponentFactory;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.ProcessType;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class PmIdxSynchronization {
	
	private static final String PM_IDX_PREFIX = "pm_idx_";
	private static final Logger log = Logger.getLogger(PmIdxSynchronization.class);

	private ProcessService processService = ServiceFactory.getProcessService();
	
	/**
	 * Usuwanie danych pm_idx_ processu ktorego proces nie istnieje w kolejce
	 */
	@AdvancedTask(
            name = "Usuwanie_danych_z_pm_idx_bez_procesu",
            description = "Usuwanie_danych_z_pm_idx_bez_procesu_desc",
            category = "System",
            cancelable = false,
            translator = AdvancedTask.Translator.I18N
    )
	public void deletePmIdxDataWithNoProcess() {
		// All tables are cleaned in a single transaction, so a runtime exception on any table
		// rolls back the deletions made in the earlier ones.
		TransactionTemplate template = new TransactionTemplate(TransactionManagerFactory.getHibernateTransactionManager());
		template.execute(new TransactionCallbackWithoutResult() {

	        @Override
	        protected void doInTransactionWithoutResult(TransactionStatus status) {
	        	removeUnrelatedPmIdxData();
	        }

	    });
	}
	
	private void removeUnrelatedPmIdxData() {
		
		List<ProcessType> processTypes = processService.getAllProcessTypes(true);
		
		for (ProcessType processType : processTypes) {
			String procDefId = processType.getProcessDefId();
			// For example, a definition id "invoice" gives the table pm_idx_invoice.
			String table = PM_IDX_PREFIX + procDefId;
			
			// operujemy tylko na tabelach pm_idx ktore istnieja
			if (tableExist(table)) {
				int deleted = removeUnrelatedPmIdxDataFrom(table);
				log.info("Liczba usunietych wierszy z tabeli " + table + ": " + deleted);
			}
		}
	}
	
	private boolean tableExist(String tableName) {
		
		SimpleQuery tableExistsQuery = new SimpleQuery(NativeDatabase.getImplementation().getTableExistsQuery(tableName));
	    
	    Object teqResult = tableExistsQuery.uniqueResult();
	    
	    // Any non-null single result counts as existence, and no row means the table is skipped.
	    return teqResult != null;
	}
	
	private int removeUnrelatedPmIdxDataFrom(String table) { 
		// The subquery left-joins the index table to processes and keeps the ids for which no
		// process row matched. Rows whose processid is NULL are not removed, because IN never
		// matches NULL.
		String sql = "DELETE FROM "+ table + " " +
		        "WHERE processid IN " +
		        "(SELECT DISTINCT idx.processid FROM " +
		        table + " idx LEFT OUTER JOIN processes p ON idx.processid = p.id " +
		        "WHERE p.id IS NULL)";
		
		QueryExecutor qe = ComponentFactory.getQueryExecutor();
			
		SQLQuery sqlQuery = qe.createSQLQuery(sql);
		
		// Returns the affected row count, which the caller logs.
		return sqlQuery.executeUpdate();
	}
}
