/*
 * Stores, changes, deletes and reads string values keyed by process id, activity id and variable
 * id, kept as VariableSetTable rows through Hibernate. Each operation comes in two forms. One
 * takes the caller's Session and only does the work, so several operations can share one
 * transaction. The other opens a session from HibernateUtil, begins a transaction, delegates to
 * the session form and commits. On a HibernateException it rolls back if a transaction was
 * started, logs any rollback failure, and rethrows the original exception.
 */
package com.talrarex.database.variableSet;

import com.talrarex.database.hibernate.HibernateUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public class VariableSetManager {

    public static Logger log = Logger.getLogger( VariableSetManager.class );

    /**
     * Builds the three-part key and a new row and passes it to session.save. Nothing is committed
     * here; the caller's transaction decides whether the row persists.
     */
    public static void addVariableSetValue( Session session, String sProcessId, String sActivityId, String sVariableId, String sVariableValue ) throws HibernateException{

        log.trace( "*** addVariableSetValue( Session session, String sProcessId, String sActivityId, String sVariableId, String sVariableValue ) ***" );

        VariableSetPrimaryKey variableSetPrimaryKey = new VariableSetPrimaryKey( sProcessId, sActivityId, sVariableId );
        VariableSetTable variableSetTable = new VariableSetTable( variableSetPrimaryKey, sVariableValue );
        session.save( variableSetTable );
    }

    /**
     * Runs the session form in a transaction of its own, so the single row is committed or rolled
     * back alone.
     */
    public static void addVariableSetValue( String sProcessId, String sActivityId, String sVariableId, String sVariableValue ) throws HibernateException{

        log.trace( "*** addVariableSetValue( String sProcessId, String sActivityId, String sVariableId, String sVariableValue ) ***" );

        Session session = null;
        Transaction transaction = null;

        try{
            session = HibernateUtil.getSession();
            // If getSession throws, transaction is still null, so the catch block skips the
            // rollback and rethrows the original HibernateException.
            transaction = session.beginTransaction();

            addVariableSetValue( session, sProcessId, sActivityId, sVariableId, sVariableValue );

            transaction.commit();
        }
        catch( HibernateException he ){
            try{
                if( transaction != null ){
                    transaction.rollback();
                }
            }
            catch(HibernateException he1){
                // The rollback failure is only logged, under the original message, so the caller
                // receives the first exception rather than the rollback one.
                log.error( he.getMessage(), he1 );
            }
            throw he;
        }

    }

    /**
     * Each map entry becomes one saved row under the same process and activity; for example
     * {"a":"1","b":"2"} with process P and activity A saves (P,A,a)="1" and (P,A,b)="2". Values
     * are cast to String, so a non-String value throws ClassCastException partway through the
     * loop. An empty map saves nothing.
     */
    public static void addVariableSetValues( Session session, String sProcessId, String sActivityId, Map<String, Object> mVariableValues ) throws HibernateException{

        log.trace( "*** addVariableSetValues( Session session, String sProcessId, String sActivityId, Map<String, Object> mVariableValues ) ***" );

        for( String sVariableId : mVariableValues.keySet() ){
            addVariableSetValue( session, sProcessId, sActivityId, sVariableId, (String)mVariableValues.get( sVariableId ) );
        }
    }

    /**
     * Rows saved before a failing entry belong to this one transaction, so a rollback discards the
     * whole batch rather than leaving part of the map stored.
     */
    public static void addVariableSetValues( String sProcessId, String sActivityId, Map<String, Object> mVariableValues ) throws HibernateException{

        log.trace( "*** addVariableSetValues( String sProcessId, String sActivityId, Map<String, Object> mVariableValues ) ***" );

        Session session = null;
        Transaction transaction = null;

        try{
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();

            addVariableSetValues( session, sProcessId, sActivityId, mVariableValues );

            transaction.commit();
        }
        catch( HibernateException he ){
            try{
                if( transaction != null ){
                    transaction.rollback();
                }
            }
            catch(HibernateException he1){
                log.error( he.getMessage(), he1 );
            }
            throw he;
        }
        catch( RuntimeException re ){
            try{
                if( transaction != null ){
                    transaction.rollback();
                }
            }
            catch(HibernateException he1){
                log.error( re.getMessage(), he1 );
            }
            throw re;
        }
    }

    /**
     * Schedules an update of the row whose key matches the object's key; the SQL runs when the
     * session flushes, at the latest on commit.
     */
    public static void changeVariableSetValue(Session session, VariableSetTable variableSetTable ) throws HibernateException{

        log.trace( "*** changeVariableSetValue( Session session, VariableSetTable variableSetTable ) ***" );

        session.update( variableSetTable );
    }

    public static void changeVariableSetValue( VariableSetTable variableSetTable ) throws HibernateException{

        log.trace( "*** changeVariableSetValue( VariableSetTable variableSetTable ) ***" );

        Session session = null;
        Transaction transaction = null;

        try{
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();

            changeVariableSetValue( session, variableSetTable );

            transaction.commit();
        }
        catch( HibernateException he ){
            try{
                if( transaction != null ){
                    transaction.rollback();
                }
            }
            catch( HibernateException he1 ){
                log.error( he.getMessage(), he1 );
            }
            throw he;
        }
    }

    /**
     * Builds a fresh VariableSetTable for every entry instead of loading stored rows, so each
     * value overwrites the stored one for its key without a prior read. The same String cast as in
     * the add form applies to map values.
     */
    public static void changeVariableSetValues( Session session, String sProcessId, String sActivityId, Map<String, Object> mVariableValues ) throws HibernateException{

        log.trace( "*** changeVariableSetValues( Session session, String sProcessId, String sActivityId, Map<String, Object> mVariableValues ) ***" );

        for( String sVariableId : mVariableValues.keySet() ){
            VariableSetPrimaryKey variableSetPrimaryKey = new VariableSetPrimaryKey( sProcessId, sActivityId, sVariableId );
            VariableSetTable variableSetTable = new VariableSetTable( variableSetPrimaryKey, (String)mVariableValues.get( sVariableId ) );

            changeVariableSetValue( session, variableSetTable );
        }

    }

    /**
     * Commits all changes from the map together, or rolls them all back on a HibernateException.
     */
    public static void changeVariableSetValues( String sProcessId, String sActivityId, Map<String, Object> mVariableValues ) throws HibernateException{

        log.trace( "*** changeVariableSetValues( String sProcessId, String sActivityId, Map<String, Object> mVariableValues ) ***" );

        Session session = null;
        Transaction transaction = null;

        try{
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();

            changeVariableSetValues( session, sProcessId, sActivityId, mVariableValues );

            transaction.commit();
        }
        catch( HibernateException he ){
            try{
                if( transaction != null ){
                    transaction.rollback();
                }
            }
            catch( HibernateException he1 ){
                log.error( he.getMessage(), he1 );
            }
            throw he;
        }
    }

    /**
     * Runs a bulk HQL delete matching all three key parts and returns the executeUpdate count,
     * which is 0 when no row matched.
     */
    public static int deleteVariableSetValue( Session session, VariableSetPrimaryKey variableSetPrimaryKey ) throws HibernateException{

        log.trace( "*** deleteVariableSetValue( Session session, VariableSetPrimaryKey variableSetPrimaryKey ) ***" );

        String sHql =   "delete VariableSetTable " +
                        "where primaryKey.SProcessId = :processId " +
                        "and primaryKey.SActivityId = :activityId " +
                        "and primaryKey.SVariableId = :variableId";

        Query query = session.createQuery( sHql );
        query.setString( "processId", variableSetPrimaryKey.getSProcessId() );
        query.setString( "activityId", variableSetPrimaryKey.getSActivityId() );
        query.setString( "variableId", variableSetPrimaryKey.getSVariableId() );

        int nDeletedEntities = query.executeUpdate();

        return nDeletedEntities;
    }

    public static int deleteVariableSetValue( VariableSetPrimaryKey variableSetPrimaryKey ) throws HibernateException{

        log.trace( "*** deleteVariableSetValue( VariableSetPrimaryKey variableSetPrimaryKey ) ***" );

        // The -1 start value is never returned: success returns the real count, and failure
        // rethrows.
        int nDeletedEntities = -1;
        Session session = null;
        Transaction transaction = null;

        try{
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();

            nDeletedEntities = deleteVariableSetValue( session, variableSetPrimaryKey );

            transaction.commit();

            return nDeletedEntities;
        }
        catch( HibernateException he ){
            try{
                if( transaction != null ){
                    transaction.rollback();
                }
            }
            catch( HibernateException he1 ){
                log.error( he.getMessage(), he1 );
            }
            throw he;
        }
    }

    /**
     * When sVariableIds is null or empty the in-clause is left out, so every row for the process
     * and activity is deleted. Otherwise only the listed variable ids are removed, and the count
     * of deleted rows is returned.
     */
    public static int deleteVariableSetValues( Session session, String sProcessId, String sActivityId, String[] sVariableIds ) throws HibernateException{

        log.trace( "*** deleteVariableSetValues( Session session, String sProcessId, String sActivityId, String[] sVariableIds ) ***" );

        StringBuilder sbHql = new StringBuilder();

        sbHql.append( "delete VariableSetTable " );
        sbHql.append( "where primaryKey.SProcessId = :processId " );
        sbHql.append( "and primaryKey.SActivityId = :activityId" );

        if( sVariableIds != null && sVariableIds.length > 0 ){
            sbHql.append( " and primaryKey.SVariableId in (" );

            // One named placeholder per id; ids {"x","y"} append ":sVariableId_0,:sVariableId_1,"
            // before the comma is trimmed.
            for(int i=0; i < sVariableIds.length; i++){
                sbHql.append( ":sVariableId_" );
                sbHql.append( i );
                sbHql.append( "," );
            }

            // Runs only when at least one placeholder was appended, so the removed character is
            // always the trailing comma.
            sbHql.deleteCharAt( sbHql.length() - 1 );

            sbHql.append( ")" );
        }

        Query query = session.createQuery( sbHql.toString() );
        query.setString( "processId", sProcessId );
        query.setString( "activityId", sActivityId );

        // Uses the same guard as the builder, so every placeholder in the text gets a binding and
        // none are bound when the clause is absent.
        if( sVariableIds !=  null && sVariableIds.length > 0 ){

            for(int i=0; i < sVariableIds.length; i++){
                query.setString( "sVariableId_" + i, sVariableIds[i] );
            }
        }

        // Logs the query text with placeholders; bound values do not appear in it.
        log.info( "Zapytanie hql: " + query.getQueryString() );

        int nDeletedEntities = query.executeUpdate();

        return nDeletedEntities;
    }

    public static int deleteVariableSetValues( String sProcessId, String sActivityId, String[] sVariableIds ) throws HibernateException{

        log.trace( "*** deleteVariableSetValues( String sProcessId, String sActivityId, String[] sVariableIds ) ***" );

        int nDeletedEntities = -1;
        Session session = null;
        Transaction transaction = null;

        try{
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();

            nDeletedEntities = deleteVariableSetValues( session, sProcessId, sActivityId, sVariableIds );

            transaction.commit();

            return nDeletedEntities;
        }
        catch( HibernateException he ){
            try{
                if( transaction != null ){
                    transaction.rollback();
                }
            }
            catch( HibernateException he1 ){
                log.error( he.getMessage(), he1 );
            }
            throw he;
        }
    }

    /**
     * session.get returns null when no row has this key.
     */
    public static VariableSetTable getVariableSetValue( Session session, VariableSetPrimaryKey variableSetPrimaryKey ) throws HibernateException{

        log.trace( "*** getVariableSetValue( Session session, VariableSetPrimaryKey variableSetPrimaryKey ) ***" );

        VariableSetTable variableSetTable = session.get( VariableSetTable.class, variableSetPrimaryKey );

        return variableSetTable;

    }

    /**
     * Returns null when no row matches; the read happens inside a transaction committed before
     * returning.
     */
    public static VariableSetTable getVariableSetValue( VariableSetPrimaryKey variableSetPrimaryKey ) throws HibernateException{

        log.trace( "*** getVariableSetValue( VariableSetPrimaryKey variableSetPrimaryKey ) ***" );

        VariableSetTable variableSetTable = null;
        Session session = null;
        Transaction transaction = null;

        try{
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();

            variableSetTable = getVariableSetValue( session, variableSetPrimaryKey );

            transaction.commit();

            return variableSetTable;

        }
        catch( HibernateException he ){
            try{
                if( transaction != null ){
                    transaction.rollback();
                }
            }
            catch( HibernateException he1 ){
                log.error( he.getMessage(), he1 );
            }
            throw he;
        }
    }

    /**
     * Has no guard like the delete form: sVariableIds must be non-null and hold at least one id.
     * Placeholders are built and bound the same way as in deleteVariableSetValues.
     */
    public static Map<String, Object> getVariableSetValues( Session session, String sProcessId, String sActivityId, String[] sVariableIds ) throws HibernateException{

        log.trace( "*** getVariableSetValues( Session session, String sProcessId, String sActivityId, String[] sVariableIds ) ***" );

        StringBuilder sbHql = new StringBuilder();

        sbHql.append( "from VariableSetTable where primaryKey.SProcessId = :processId and primaryKey.SActivityId = :activityId and primaryKey.SVariableId in (" );

        for( int i=0; i < sVariableIds.length; i++ ){
            sbHql.append( ":sVariableId_" );
            sbHql.append( i );
            sbHql.append( "," );
        }

        sbHql.deleteCharAt( sbHql.length() - 1 );
        sbHql.append( ")" );

        Query query = session.createQuery( sbHql.toString() );
        query.setString( "processId", sProcessId );
        query.setString( "activityId", sActivityId );

        for( int i=0; i < sVariableIds.length; i++ ){
            query.setString( "sVariableId_" + i, sVariableIds[i] );
        }

        log.info( "Zapytanie hql: " + query.getQueryString() );

        // The query selects VariableSetTable entities, which is what makes this unchecked cast
        // hold.
        List<VariableSetTable> lVariableSetTables = (List<VariableSetTable>)query.list();

        // Keys are variable ids, so an id with no stored row is absent from the map rather than
        // mapped to null. For example, ids {"a","b"} with only a stored give {"a": its value}.
        Map<String, Object> mVariableSetValues = new HashMap<String, Object>( lVariableSetTables.size() );

        for( VariableSetTable variableSetTable : lVariableSetTables ){
            mVariableSetValues.put( variableSetTable.getPrimaryKey().getSVariableId(), variableSetTable.getSVariableValue() );
        }

        return mVariableSetValues;
    }

    /**
     * Reads inside its own transaction and returns the map built by the session form.
     */
    public static Map<String, Object> getVariableSetValues( String sProcessId, String sActivityId, String[] sVariableIds ) throws HibernateException {

        log.trace( "*** getVariableSetValues( String sProcessId, String sActivityId, String[] sVariableIds ) ***" );

        Map<String, Object> mVariableSetValues = null;
        Session session = null;
        Transaction transaction = null;

        try{
            session = HibernateUtil.getSession();
            transaction = session.beginTransaction();

            mVariableSetValues = getVariableSetValues( session, sProcessId, sActivityId, sVariableIds );

            transaction.commit();

            return mVariableSetValues;
        }
        catch(HibernateException he){
            try{
                if( transaction != null ){
                    transaction.rollback();
                }
            }
            catch( HibernateException he1 ){
                log.error( he.getMessage(), he1 );
            }
            throw he;
        }
    }
}
