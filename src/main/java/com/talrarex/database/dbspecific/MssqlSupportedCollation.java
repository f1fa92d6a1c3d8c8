/*
 * Collation names that getDatabaseCollationSettings accepts, matched exactly by constant name.
 */
package com.talrarex.database.dbspecific;

public enum MssqlSupportedCollation {
    Polish_CI_AI,
    Polish_100_CI_AI,
    Polish_100_CI_AI_SC,
    Polish_100_CI_AI_SC_UTF8
}
