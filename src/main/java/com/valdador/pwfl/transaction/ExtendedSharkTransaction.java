/*
 * Shark DODS transaction that also buffers entities to insert and delete, holds a free-form
 * context map and runs registered synchronization callbacks around commit and rollback. Callers
 * add or delete CoreDO entities, which are grouped by exact class. write first delegates to the
 * superclass, then inserts every buffered addition and deletes every buffered deletion on the
 * underlying DBTransaction, flushing it again if a deletion was queued. commit and rollback call
 * synchronizations in registration order, and release runs the handler given at construction even
 * when the superclass release fails.
 */
package com.valdador.pwfl.transaction;

import com.lutris.appserver.server.sql.CoreDO;
import com.lutris.appserver.server.sql.DBTransaction;
import com.talrarex.enhydra.shark.transaction.WfActivityTransaction;
import com.valdador.pwfl.shark.ActivityDocumentDo;
import com.valdador.pwfl.shark.ActivityDocumentDoSynchronization;
import com.valdador.pwfl.transaction.support.SharkTransactionSynchronization;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;

import org.apache.commons.collections.CollectionUtils;
import org.enhydra.shark.api.TransactionException;
import org.enhydra.shark.transaction.SharkDODSTransaction;
import org.glowroot.agent.api.Instrumentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Rozszerzona tranzakcja shark'a - {@link SharkDODSTransaction}
 */
public class ExtendedSharkTransaction extends SharkDODSTransaction implements WfActivityTransaction {
    
    private static final Logger logger = LoggerFactory.getLogger(ExtendedSharkTransaction.class);
    
    /**
     * LinkedMultiValueMap keeps insertion order within and across keys, which is the order write
     * inserts entities.
     */
    private final MultiValueMap<String, CoreDO> addedEntities = new LinkedMultiValueMap<>();
    private final MultiValueMap<String, CoreDO> deletedEntities = new LinkedMultiValueMap<>();
    
    /**
     * HashMap permits null values, so containsContextProperty can tell a stored null from a
     * missing key.
     */
    private final Map<String, Object> transactionContext = new HashMap<>();
    /**
     * LinkedHashSet keeps registration order and ignores a synchronization equal to one already
     * registered.
     */
    private final Set<SharkTransactionSynchronization> synchronizations = new LinkedHashSet<>();
    /**
     * May be null; release then only performs the superclass release.
     */
    private final ReleaseHandler releaseHandler;

    @Getter
    private final String transactionDatabaseId;

    public ExtendedSharkTransaction(DBTransaction transaction, ReleaseHandler releaseHandler) {
        super(transaction);
        this.releaseHandler = releaseHandler;
        // A random UUID, independent of the DODS transaction, so each wrapper gets its own id.
        this.transactionDatabaseId = UUID.randomUUID().toString();
    }

    /**
     * Dodaj zmienną kontekstu
     */
    public void addContextProperty(String key, Object value) {
        // Spring's Assert throws IllegalArgumentException for a null, empty or blank key; an
        // existing value under the key is overwritten.
        Assert.hasText(key, "Property key must not be null");
        transactionContext.put(key, value);
    }

    /**
     * Zwróć wartość dla danej zmiennej dla wybranego klucza
     */
    @SuppressWarnings("unchecked")
    public <T> T getContextProperty(String key) {
        // Unchecked cast: a wrong T surfaces only as a ClassCastException where the caller uses
        // the value; an absent key yields null.
        return (T) transactionContext.get(key);
    }
    
    
    /**
     * Sprawdź czy zmienna kontekstu istnieje
     */
    public boolean containsContextProperty(String key) {
        return transactionContext.containsKey(key);
    }

    /**
     * Zarejestruj funkcję zwrotu dla tej tranzakcji
     * 
     * - {@link SharkTransactionSynchronization#beforeCommit(ExtendedSharkTransaction)}
     * - {@link SharkTransactionSynchronization#afterCommit()}
     * - {@link SharkTransactionSynchronization#beforeRollback()}
     * - {@link SharkTransactionSynchronization#afterRollback()}
     */
    public void addTransactionSynchronization(SharkTransactionSynchronization synchronization) {
        Assert.notNull(synchronization, "Shark transaction synchronization must not be null");
        // Duplicate registrations are absorbed by the set, so each distinct callback runs once per
        // phase.
        synchronizations.add(synchronization);
    }

    /**
     * Zatwierdź transakcję, wywołując zarejestrowane synchronizacje przed i po zatwierdzeniu
     * (lub po błędzie zatwierdzenia).
     */
    @Override
    @Instrumentation.TraceEntry(timer = "Committing shark transaction", message = "Committing shark transaction [{{this.internalTransactionId}}]")
    public void commit() throws TransactionException {
        try {
            logger.trace("Invoking beforeCommit synchronizations");
            // A TransactionException from any beforeCommit skips the commit and triggers
            // afterCommitError; a RuntimeException bypasses the catch and propagates without it.
            for (SharkTransactionSynchronization sync : synchronizations) {
                sync.beforeCommit(this);
            }
            super.commit();
            logger.trace("Invoking afterCommit synchronizations");
            for (SharkTransactionSynchronization sync : synchronizations) {
                sync.afterCommit();
            }            
        } catch (TransactionException e) {
            logger.trace("Invoking afterCommitError synchronizations");
            for (SharkTransactionSynchronization sync : synchronizations) {
                // Each afterCommitError is isolated, so one failing callback neither stops the
                // others nor replaces the exception rethrown below.
                try {
                    sync.afterCommitError(e);
                } catch (RuntimeException re) {
                    logger.error("Shark transaction synchronization {} threw exception", sync.getClass().getName(), re);
                }
            }
            throw e;
        }
    }

    @Override
    @Instrumentation.TraceEntry(timer = "Rollback shark transaction", message = "Rollback shark transaction [{{this.internalTransactionId}}]")
    public void rollback() throws TransactionException {
        // The finally guarantees the real rollback even if a beforeRollback callback throws; that
        // exception then propagates and the afterRollback callbacks are skipped.
        try {
            logger.trace("Invoking beforeRollback synchronizations");
            for (SharkTransactionSynchronization sync : synchronizations) {
                sync.beforeRollback();
            }
        } finally {
            super.rollback();
        }
        logger.trace("Invoking afterRollback synchronizations");
        // Reached only after a successful rollback; runtime failures are logged so every callback
        // still runs.
        for (SharkTransactionSynchronization sync : synchronizations) {
            try {
                sync.afterRollback();
            } catch (RuntimeException e) {
                logger.error("Shark transaction synchronization {} threw exception after rollback", sync.getClass().getName(), e);
            }
        }
    }

    @Override
    @Instrumentation.TraceEntry(timer = "Release shark transaction", message = "Release shark transaction [{{this.internalTransactionId}}]")
    public void release() throws TransactionException {
        // The finally runs the handler even when the superclass release throws, so the factory's
        // handler still gives back its pool slot.
        try {
            super.release();
        } finally {
            if (releaseHandler != null) {
                releaseHandler.released(this);
            }
        }
    }

    /**
     * Dodaj encję do transakcji.
     * 
     * Przy dodawaniu encji {@link ActivityDocumentDo} (poza symulacją) rejestrowana jest
     * synchronizacja {@link ActivityDocumentDoSynchronization}.
     */
    public void addEntity(CoreDO entity) {
        ensureWritable();
        Assert.notNull(entity, "Entity must not be null");
        
        // Matches the exact class only, so subclasses get no synchronization. Registration happens
        // before the duplicate check below, so adding the same document twice registers again
        // unless the two synchronizations are equal.
        if (!SimulationUtils.isInSimulation() && entity.getClass().equals(ActivityDocumentDo.class)) {
            ActivityDocumentDo activityDocumentDo = (ActivityDocumentDo) entity;
            Long fileId = activityDocumentDo.getFileId();
            ActivityDocumentDoSynchronization synchronization = new ActivityDocumentDoSynchronization(fileId);
            addTransactionSynchronization(synchronization);
        }
        
        
        String type = entityType(entity);
        
        // The first entity of a type creates the list; later ones are appended only if not already
        // present by equals, so a repeated add is inserted once.
        List<CoreDO> entities = addedEntities.get(type);
        if (entities == null) {
            addedEntities.add(type, entity);
        } else if (!entities.contains(entity)) {
            entities.add(entity);
        }
    }

    /**
     * Usun encję z transakcji.
     * 
     * Encja jest usuwana z kolekcji dodanych encji, a jeśli jest już zapisana w bazie,
     * zostaje oznaczona do usunięcia.
     */
    public void deleteEntity(CoreDO entity) {
        ensureWritable();
        // A null entity is ignored.
        if (entity != null) {
            String type = entityType(entity);

            // An entity that was never written is simply dropped from the pending inserts; a
            // persistent one is also queued for deletion, and deleting it twice queues it twice.
            List<CoreDO> entities = addedEntities.get(type);
            if (!CollectionUtils.isEmpty(entities)) {
                entities.remove(entity);
            }
            
            if (entity.isPersistent()) {
                deletedEntities.add(type, entity);
            }
        }
    }

    /**
     * Pobierz zbiór encji dodanych do transakcji.
     */
    @SuppressWarnings("unchecked")
    public <T extends CoreDO> List<T> getEntities(Class<T> entityClass) {
        // Combines what the superclass already tracks for this type (iterator4type) with the
        // entities buffered here, into a fresh list; an entity present in both sources appears
        // twice.
        Assert.notNull(entityClass, "Entity class must not be null");
        String type = entityType(entityClass);
        
        List<T> entities = new ArrayList<>();
        Iterator<T> iterator = iterator4type(type);
        CollectionUtils.addAll(entities, iterator);
        
        // The cast holds because additions are keyed by their exact class, and entityClass maps to
        // that same key.
        List<T> customEntities = (List<T>) addedEntities.get(type);
        if (!CollectionUtils.isEmpty(customEntities)) {
            entities.addAll(customEntities);
        }

        return entities;
    }

    private String entityType(CoreDO entity) {
        return entityType(entity.getClass());
    }

    private String entityType(Class<? extends CoreDO> entityClass) {
        // Key is Class.toString, identical for all instances of one exact class, so each subclass
        // forms its own group.
        return entityClass.toString();
    }

    private void ensureWritable() {
        if (isReadOnly()) {
            throw new IllegalStateException("Can't add entity into READ-ONLY transaction");
        }
    }

    @Override
    @Instrumentation.TraceEntry(timer = "Writing shark transaction", message = "Writing shark transaction [{{this.internalTransactionId}}]")
    public void write() throws TransactionException {
        // The superclass writes its own objects first; buffered inserts follow in insertion order,
        // then the deletes.
        super.write();
        DBTransaction transaction = getDODSTransaction();

        for (String type : addedEntities.keySet()) {
            logger.trace("Inserting entities of type [{}]", type);
            for (CoreDO entity : addedEntities.get(type)) {
                transaction.insert(entity);
            }
        }

        // Only queued deletions trigger this extra flush; buffered inserts alone do not.
        boolean write = false;
        for (String type : deletedEntities.keySet()) {
            logger.trace("Deleting entities of type [{}]", type);
            for (CoreDO entity : deletedEntities.get(type)) {
                transaction.delete(entity);
                write = true;
            }
        }

        if (write) {
            try {
                transaction.write();
            } catch (SQLException e) {
                // SQLException from the flush is wrapped to fit the method's TransactionException
                // contract.
                throw new TransactionException(e);
            }
        }
    }
    
    public String getTransactionInternalId() {
        // The hashCode of the DODS transaction, the same value the factory logs as the transaction
        // id; the string "null" is returned when no DODS transaction is attached.
        return Optional.ofNullable(getDODSTransaction()).map(Object::hashCode).map(String::valueOf).orElse("null");
    }
    
    /**
     * Package-private callback run after release; the factory uses it to give back a pool slot.
     */
    interface ReleaseHandler {
        void released(ExtendedSharkTransaction transaction);
    }
}
