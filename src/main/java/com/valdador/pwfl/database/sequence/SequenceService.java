package com.valdador.pwfl.database.sequence;

/**
 * Database sequences in the dialect of the database in use.
 */
public interface SequenceService {

    void createSequence(String seqName, int initialValue, int incrementValue);

    boolean sequenceExist(String seqName);
}
