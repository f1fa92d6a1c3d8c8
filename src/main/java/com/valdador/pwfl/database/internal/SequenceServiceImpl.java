/*
 * Runs database sequence operations through SQL supplied by the active NativeSql dialect and
 * executed with the injected QueryExecutor. Reading the next value takes one of two paths: a
 * scalar query, or, when the dialect reports a procedure call, a JDBC CallableStatement run inside
 * the Hibernate session through the inner NextSequenceWork. On Oracle10g, creating or dropping a
 * sequence whose name is 30 characters or longer also inserts or deletes a PM_SEQUENCE_MAP row
 * that links the given name to the name used in the create statement. The class-level
 * @Transactional makes each public method run in a Spring transaction.
 */
package com.valdador.pwfl.database.internal;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.dbspecific.NativeSql;
import com.talrarex.database.dbspecific.Oracle10g;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.util.QueryExecutor;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.jdbc.Work;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@Provides(SequenceService.class)
public class SequenceServiceImpl implements SequenceService {

    /**
     * Source of Hibernate SQL queries and of the session that the procedure-call path borrows a
     * connection from.
     */
    @Autowired
    private QueryExecutor ex;

    /**
     * Fetches the dialect on every call instead of caching it, so each operation uses whatever
     * implementation is current at that moment.
     */
    NativeSql getNativeImpl() {
        return NativeDatabase.getImplementation();
    }

    public Long getCurrentSequenceValue(String seqName) {
        String query = this.getNativeImpl().getCurrentSequenceValueQuery(seqName);
        SQLQuery sql = ex.createSQLQuery(query);
        // The dialect's query must return a column aliased currval; uniqueResult gives null when
        // no row comes back and throws when more than one does.
        sql.addScalar("currval", StandardBasicTypes.LONG);
        return (Long) sql.uniqueResult();
    }

    public Long getNextSequenceValue(String seqName) {
        // Picks the path from the dialect: a plain select reading a nextval column, or a
        // stored-procedure style call that needs an out parameter.
        if (!NativeDatabase.getImplementation().isNextSequenceValueQueryAProcedureCall()) {
            String query = this.getNativeImpl().getNextSequenceValueQuery(seqName);
            SQLQuery sql = ex.createSQLQuery(query);
            sql.addScalar("nextval", StandardBasicTypes.LONG);
            return (Long) sql.uniqueResult();
        } else {
            // doWork runs the work synchronously on the session's connection, so the value is set
            // by the time getValue is read.
            NextSequenceWork work = new NextSequenceWork(seqName);
            ex.getSession().doWork(work);
            return work.getValue();
        }
    }

    @Override
    public void createSequence(String seqName, int initialValue, int incrementValue) {
        String query = this.getNativeImpl().getCreateSequenceQuery(seqName, initialValue, incrementValue);
        ex.createSQLQuery(query).executeUpdate();
        // The mapping row is written only after the create statement succeeds, so a failed create
        // leaves no association behind; a name of exactly 30 characters already counts as too
        // long.
        if (isDatabaseOracle() && isSeqNameTooLong(seqName)) {
            // the third token of the create query is the (hashed) sequence name actually used
            String hashedQueryName = query.split(" ")[2];
            createSequenceNameAssociation(seqName, hashedQueryName);
        }
    }

    public void deleteSequence(String seqName) {
        String query = this.getNativeImpl().getDropSequenceQuery(seqName);
        ex.createSQLQuery(query).executeUpdate();
        // The association is looked up by the original name, not the hashed one, mirroring what
        // createSequenceNameAssociation stored.
        if (isDatabaseOracle() && isSeqNameTooLong(seqName)) {
            deleteSequenceNameAssociation(seqName);
        }
    }

    private boolean isDatabaseOracle() {
        return this.getNativeImpl() instanceof Oracle10g;
    }

    private boolean isSeqNameTooLong(String sequenceName) {
        return sequenceName.length() >= 30;
    }

    private void createSequenceNameAssociation(String sequenceName, String hashedSequenceName) {
        String query = "INSERT INTO PM_SEQUENCE_MAP(SEQUENCE_HASHED_NAME, SEQUENCE_NAME) "
                + " VALUES(:hashedSequenceName, :sequenceName)";
        // Both names are bound as named parameters rather than concatenated into the SQL text.
        ex.createSQLQuery(query)
                .setParameter("hashedSequenceName", hashedSequenceName)
                .setParameter("sequenceName", sequenceName)
                .executeUpdate();
    }

    private void deleteSequenceNameAssociation(String sequenceName) {
        String query = "DELETE FROM PM_SEQUENCE_MAP WHERE SEQUENCE_NAME = :sequenceName";
        ex.createSQLQuery(query).setParameter("sequenceName", sequenceName).executeUpdate();
    }

    public void resetSequence(String seqName) {
        String query = this.getNativeImpl().getResetSequenceValueQuery(seqName);
        // Some dialects reset with an update statement and others with a query that returns rows;
        // list() runs the latter and its rows are discarded.
        if (this.getNativeImpl().isResetSequenceValueQueryAnUpdate()) {
            ex.createSQLQuery(query).executeUpdate();
        } else {
            ex.createSQLQuery(query).list();
        }
    }

    @Override
    public boolean sequenceExist(String seqName) {
        String query = this.getNativeImpl().getSequenceExistsQuery(seqName);
        // Any returned row counts as existence; the row contents are not inspected.
        List<?> list = ex.createSQLQuery(query).list();
        if (!list.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * An inner (non-static) class so execute can reach the enclosing service's getNativeImpl.
     */
    private class NextSequenceWork implements Work {

        /**
         * Stays null until execute completes without an exception.
         */
        private Long value;
        private String seqName;

        NextSequenceWork(String seqName) {
            this.seqName = seqName;
        }

        @Override
        public void execute(Connection connection) throws SQLException {
            String query = getNativeImpl().getNextSequenceValueQuery(seqName);
            CallableStatement callableStatement = connection.prepareCall(query);
            try {
                // Parameter 1 of the dialect's call must be an out parameter; it is registered as
                // BIGINT and read back after execution.
                callableStatement.registerOutParameter(1, Types.BIGINT);
                callableStatement.executeUpdate();

                // getLong returns 0 for an SQL NULL, which is then autoboxed into the stored Long.
                setValue(callableStatement.getLong(1));
            } finally {
                // Closing in finally releases the statement even when execution throws; the
                // SQLException still propagates out of doWork.
                callableStatement.close();
            }
        }

        public Long getValue() {
            return value;
        }

        public void setValue(Long value) {
            this.value = value;
        }
    }
}
