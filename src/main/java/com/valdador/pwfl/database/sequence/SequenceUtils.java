/*
 * Fetches the next value of a named database sequence and creates the sequence first when the
 * database reports it absent. The `NativeSql` implementation's procedure-call flag picks one of
 * two paths. One runs plain SQL through a Hibernate session inside `TransactionWrapper`. The other
 * uses a raw JDBC connection with manual commit and reads the value from a callable statement's
 * out parameter. On both paths the existence check, any creation and the fetch run inside that
 * path's transaction. `nextValue` turns failures into `RuntimeException`, while
 * `getNextSequenceValue` repeats the same steps with start and increment 1 and returns -1 when the
 * procedure path fails.
 */
package com.valdador.pwfl.database.sequence;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.dbspecific.NativeSql;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.ServiceFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.hibernate.SQLQuery;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SequenceUtils {

    public static Logger log = LoggerFactory.getLogger(SequenceUtils.class);

    /**
     * Method returning next sequence value for specified sequence name.
     * If sequence does not exists, method creates new sequence with default startValue=1 and
     * incrementValue=1.
     *
     * @param sequenceName sequence name
     * @return next sequence value
     * @throws RuntimeException on database query error
     */
    public static long nextValue(String sequenceName) {
        // Delegates with start value 1 and increment 1; these only matter when the sequence has to
        // be created, never for an existing one.
        return nextValue(sequenceName, 1, 1);
    }

    /**
     * Method returning next sequence value for specified sequence name.
     * If sequence does not exists, method creates new sequence with given startValue and
     * incrementValue.
     *
     * @param sequenceName   sequence name
     * @param startValue     new sequence (for non existing) start value
     * @param incrementValue new sequence (for non existing) increment value
     * @return next sequence value
     * @throws RuntimeException on database query error
     */
    public static long nextValue(String sequenceName, int startValue, int incrementValue) {
        long res;
        // The implementation is looked up on every call, so the path choice follows whatever
        // `NativeDatabase` returns at that moment.
        NativeSql database = NativeDatabase.getImplementation();
        if (!database.isNextSequenceValueQueryAProcedureCall()) {
            log.info("Getting sequence [{}] next value (standard call)", sequenceName);
            res = statementSequenceValue(sequenceName, startValue, incrementValue, database);
        } else {
            log.info("Getting sequence [{}] next value (procedure call)", sequenceName);
            res = procedureSequenceValue(sequenceName, startValue, incrementValue, database);
        }
        log.info("Sequencer [{}] value is: {}", sequenceName, res);
        return res;
    }


    /**
     * Method notifies db by executing sql statements returning proper sequence value
     */
    private static long statementSequenceValue(String sequenceName, int startValue, int incrementValue, NativeSql database) {
        // The lambda runs in a Hibernate transaction, so the existence check, the creation through
        // `SequenceService` and the value query share one unit of work; any exception escapes to
        // the caller with no catch here.
        return (Long) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> {
            // A null unique result is read as "sequence missing"; any non-null row, whatever its
            // content, counts as existing.
            Object sequenceExists = session.createSQLQuery(database.getSequenceExistsQuery(sequenceName)).uniqueResult();
            // sequence does not exists - creating sequence
            if (sequenceExists == null) {
                log.info("Sequence [{}] does not exists. Creating new with [startValue: {}, incrementValue: {}]", sequenceName, startValue, incrementValue);
                SequenceService ss = ServiceFactory.getSequenceService();
                ss.createSequence(sequenceName, startValue, incrementValue);
            }

            SQLQuery valueQuery = session.createSQLQuery(database.getNextSequenceValueQuery(sequenceName));
            // The next-value query must return a column aliased `nextval`; the scalar mapping
            // forces it to `Long` so the cast below holds on every database.
            valueQuery.addScalar("nextval", StandardBasicTypes.LONG);
            return (Long) valueQuery.uniqueResult();
        });
    }


    /**
     * Method notifies db by procedure sql calls returning proper sequence value
     */
    private static long procedureSequenceValue(String sequenceName, int startValue, int incrementValue, NativeSql database) {
        // Starts false and is overwritten with the connection's real setting, which the finally
        // block restores so the pooled connection goes back as it came.
        boolean autoCommit = false;
        Statement statement = null;
        CallableStatement callableStatement = null;
        Connection connection = DBUtils.connectToDB();
        try {
            autoCommit = connection.getAutoCommit();
            // Manual commit keeps sequence creation and the value fetch in one transaction that
            // the catch blocks can roll back together.
            connection.setAutoCommit(false);

            statement = connection.createStatement();
            ResultSet sequenceExists = statement.executeQuery(database.getSequenceExistsQuery(sequenceName));
            // sequence does not exists - creating sequence
            if (!sequenceExists.next()) {
                log.info("Sequence [{}] does not exists. Creating new with [startValue: {}, incrementValue: {}]", sequenceName, startValue, incrementValue);
                // Reusing the same `Statement` for the DDL closes the earlier result set under
                // JDBC rules, which is fine because that result set was already read.
                statement.executeUpdate(database.getCreateSequenceQuery(sequenceName, startValue, incrementValue));
            }

            callableStatement = connection.prepareCall(database.getNextSequenceValueQuery(sequenceName));
            // The next-value text is expected to be a call with its result in out parameter 1,
            // read as BIGINT after execution.
            callableStatement.registerOutParameter(1, Types.BIGINT);

            //get next value from sequence
            callableStatement.executeUpdate();
            long value = callableStatement.getLong(1);

            connection.commit();
            return value;

        } catch (RuntimeException e) {
            rollbackConnection(connection);
            throw e;
        } catch (Error e) {
            rollbackConnection(connection);
            throw e;
        } catch (Exception e) {
            rollbackConnection(connection);
            throw new RuntimeException(e);
        } finally {
            // Each cleanup step has its own try, so a failure restoring auto-commit or closing one
            // statement is logged and does not skip closing the others or the connection.
            try {
                connection.setAutoCommit(autoCommit);
            } catch (SQLException sqle) {
                log.error("", sqle);
            }
            try {
                if (statement != null) statement.close();
            } catch (Exception e) {
                log.error("", e);
            }
            try {
                if (callableStatement != null) callableStatement.close();
            } catch (Exception e) {
                log.error("", e);
            }

            DBUtils.closeConnection(connection);
        }
    }

    /**
     * Catches `Throwable` so a failed rollback is only logged and never replaces the exception the
     * caller is about to rethrow.
     */
    private static void rollbackConnection(Connection connection) {
        try {
            connection.rollback();
        } catch (Throwable t) {
            log.error("Exception occured during connection rollback", t);
        }
    }


    /**
     * Same steps as `nextValue(name)` with a fixed start and increment of 1, but queries go
     * through `SimpleQuery` and nothing is logged at info level. On the procedure path any
     * exception is logged, rolled back and reported as -1, so callers must check for -1 rather
     * than catch. On the Hibernate path exceptions are not caught here.
     */
    public static long getNextSequenceValue(String sequenceName) {

        if (!NativeDatabase.getImplementation().isNextSequenceValueQueryAProcedureCall()) {
            return (Long) TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateCallable) session -> {

                SimpleQuery simpleQuery = new SimpleQuery(NativeDatabase.getImplementation().getSequenceExistsQuery(sequenceName));
                Object sequenceExistsResult = simpleQuery.uniqueResult(session);
                if (sequenceExistsResult == null) {
                    SequenceService ss = ServiceFactory.getSequenceService();
                    ss.createSequence(sequenceName, 1, 1);
                }

                // The single scalar entry maps the `nextval` column to `LONG`, matching the
                // mapping in `statementSequenceValue`.
                Object[][] scalars = {{"nextval", StandardBasicTypes.LONG}};
                simpleQuery = new SimpleQuery(NativeDatabase.getImplementation().getNextSequenceValueQuery(sequenceName), scalars);
                return (Long) simpleQuery.uniqueResult(session);

            });
        } else {
            Connection connection = null;
            Statement statement = null;
            CallableStatement callableStatement = null;
            try {
                // If connectToDB throws, connection stays null and the catch and finally blocks
                // skip the connection steps.
                connection = DBUtils.connectToDB();
                connection.setAutoCommit(false);

                statement = connection.createStatement();
                ResultSet sequenceExists = statement.executeQuery(NativeDatabase.getImplementation().getSequenceExistsQuery(sequenceName));
                // sequence does not exists - creating sequence
                if (!sequenceExists.next()) {
                    statement.executeUpdate(NativeDatabase.getImplementation().getCreateSequenceQuery(sequenceName, 1, 1));
                }

                callableStatement = connection.prepareCall(NativeDatabase.getImplementation().getNextSequenceValueQuery(sequenceName));
                callableStatement.registerOutParameter(1, Types.BIGINT);

                //get next value from sequence
                callableStatement.executeUpdate();
                long nextVal = callableStatement.getLong(1);

                connection.commit();
                return nextVal;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                try {
                    if (connection != null) connection.rollback();
                } catch (SQLException sqle) {
                    log.error(sqle.getMessage(), sqle);
                }
                return -1;
            } finally {
                try {
                    // Sets auto-commit to true instead of restoring a saved value, unlike
                    // `procedureSequenceValue`.
                    if (connection != null) connection.setAutoCommit(true);
                } catch (SQLException sqle) {
                    log.error(sqle.getMessage(), sqle);
                }
                try {
                    if (statement != null) statement.close();
                } catch (SQLException sqle) {
                    log.error(sqle.getMessage(), sqle);
                }
                try {
                    if (callableStatement != null) callableStatement.close();
                } catch (SQLException sqle) {
                    log.error(sqle.getMessage(), sqle);
                }
                DBUtils.closeConnection(connection);
            }
        }
    }

}
