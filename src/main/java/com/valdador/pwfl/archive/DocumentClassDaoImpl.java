/*
 * Creates, drops and empties the per-class storage of document classes. The index table is created
 * with native statements from the database-specific implementation, run on the session's own JDBC
 * connection, and dropped by the name getIndexTable builds. File versions of a class are removed
 * with a bulk HQL delete.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.SessionFactory;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("documentClassDao")
public class DocumentClassDaoImpl extends HibernateEditableDao<DocumentClass, Long> implements DocumentClassDao {

	private static final Logger log = LoggerFactory.getLogger(DocumentClassDaoImpl.class);

	@Autowired
	private SessionFactory sessionFactory;


	@Override
	public void createDocClassTable(final Long docClassId) {
		log.debug("Tworzenie tabeli pm_idx dla klasy dokumentów o id: {}", docClassId);

		getSession().doWork(
				new Work() {

					public void execute(Connection connection) throws SQLException
					{
						Statement statement = null;
						try{
							statement = connection.createStatement();

							// The create statements come from the database-specific
							// implementation, keyed by the class id as text, so how many
							// statements arrive depends on that implementation.
							String[] batchQueries = NativeDatabase.getImplementation().getCreateDocumentsClassTableQueries(docClassId.toString());

							// several statements are sent as one batch, a single one is executed directly
							if(batchQueries.length > 1){
								for(String createQuery : batchQueries) {
									statement.addBatch(createQuery);
									log.info("Query: "+createQuery);
								}
								statement.executeBatch();
							} else {
								log.info("Query: "+batchQueries[0]);
								// An empty array also lands here, and reading index 0 then throws
								// ArrayIndexOutOfBoundsException before anything runs.
								statement.executeUpdate(batchQueries[0]);
							}
						} finally {
							// Closing in finally releases the statement even when a batch or
							// update throws; it is still null only if createStatement itself
							// failed.
							if (statement != null) {
								statement.close();
							}
						}
					}
				}
		);
	}

	public String getIndexTable(Long docClassId) {
		// The name is the prefix followed by the id digits with no padding, e.g. id 42 gives
		// pm_idx00042 and id 1234 gives pm_idx0001234.
		return "pm_idx000" + docClassId;
	}

	@Override
	public void deleteDocClassTable(Long docClassId) {
		String tableName = getIndexTable(docClassId);
		String query = "drop table " + tableName;
		log.debug("Wykonuje: " + query);
		SQLQuery sql = getSession().createSQLQuery(query);
		sql.executeUpdate();
	}

	public void deleteFiles(Long docClassId) {
		// A bulk HQL delete removes every WfFileVersion whose file belongs to the class in one
		// statement, without loading the entities into the session.
		Query query = sessionFactory.getCurrentSession().createQuery("delete from WfFileVersion as v where v.file.documentClass.id=:docClassId");
		query.setParameter("docClassId", docClassId);
		query.executeUpdate();
	}
}
