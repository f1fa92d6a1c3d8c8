package com.valdador.pwfl.persistence.support.hibernate;

import org.hibernate.transform.BasicTransformerAdapter;

/**
 * Turns each result row into the value of one of its aliases, so a query that must select more
 * columns (e.g. the ORDER BY column of a SELECT DISTINCT) still lists only that value.
 */
public class SingleAliasTransformer extends BasicTransformerAdapter {

    private static final long serialVersionUID = 1L;

    private final String alias;

    public SingleAliasTransformer(String alias) {
        this.alias = alias;
    }

    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {
        for (int i = 0; i < aliases.length; i++) {
            if (alias.equals(aliases[i])) {
                return tuple[i];
            }
        }
        throw new IllegalArgumentException("Alias [" + alias + "] not found in the result row");
    }
}
