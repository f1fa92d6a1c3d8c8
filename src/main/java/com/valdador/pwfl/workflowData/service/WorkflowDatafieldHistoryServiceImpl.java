/*
 * Spring service that saves history rows through the caller's session. It also makes random
 * 11-letter lowercase column names, drawing again until the database reports that no column by
 * that name exists in the table.
 */
package com.valdador.pwfl.workflowData.service;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.valdador.pwfl.workflowData.domain.DatafieldHistory;

import java.security.SecureRandom;
import java.util.Random;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.Session;
import org.springframework.stereotype.Service;

@Slf4j
@Service("workflowDatafieldHistoryService")
public class WorkflowDatafieldHistoryServiceImpl implements WorkflowDatafieldHistoryService {

    private static final Integer MAX_COLUMN_NAME_LENGTH = 11;
    /**
     * 25 letters, so each name has one of 25^11 possible values.
     */
    private static final String CHARSET_RANGE = "abcdefghijklmnopqrstuwxyz";

    @Override
    public void save(DatafieldHistory entity, Session session) {
        // Session.save assigns the id and schedules the insert; flushing and committing happen
        // outside this method.
        session.save(entity);
        log.info("Pmidx history saved: {}", entity.toString());
    }

    @Override
    public String generateRandomColumnName(String tableName, Session session) {
        String col;
        // Each pass runs one existence query, and the loop ends only when a candidate is free.
        do {
            col = generateRandomString(MAX_COLUMN_NAME_LENGTH);
        } while (checkIfColumnExists(tableName, col, session));
        return col;
    }

    private String generateRandomString(int length) {
        Random rand = new SecureRandom();
        final StringBuilder builder = new StringBuilder();
        for (int n = 0; n < length; n++) {
            int index = rand.nextInt(CHARSET_RANGE.length());
            builder.append(CHARSET_RANGE.charAt(index));
        }
        return builder.toString();
    }

    /**
     * Checks if column exists already in the given table
     *
     * @param tableName
     * @param columnName
     * @param session
     * @return true if the column exists
     */
    private boolean checkIfColumnExists(String tableName, String columnName, Session session) {
        // The query text is specific to the active database; a non-null unique result means it
        // found the column.
        SimpleQuery query = new SimpleQuery(NativeDatabase.getImplementation().getColumnExistsQuery(tableName, columnName));
        return query.uniqueResult(session) != null;
    }
}
