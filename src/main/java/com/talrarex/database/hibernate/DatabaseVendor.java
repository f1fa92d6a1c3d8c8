/*
 * Resolves which database vendor a Hibernate dialect belongs to. Each constant holds the dialect
 * classes it stands for. At class load, a static index is built from each dialect's fully
 * qualified class name to its constant. getInstance first tries that index for an exact class
 * match. Failing that, it scans the constants in declaration order and takes the first one whose
 * dialect the instance extends. So a dialect subclass that is not listed still resolves, and
 * declaration order breaks ties.
 */
package com.talrarex.database.hibernate;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.compress.utils.Sets;
import org.hibernate.dialect.DB2390Dialect;
import org.hibernate.dialect.DB2400Dialect;
import org.hibernate.dialect.DB2Dialect;
import org.hibernate.dialect.Dialect;
import org.hibernate.dialect.FirebirdDialect;
import org.hibernate.dialect.FrontBaseDialect;
import org.hibernate.dialect.H2Dialect;
import org.hibernate.dialect.HSQLDialect;
import org.hibernate.dialect.InformixDialect;
import org.hibernate.dialect.IngresDialect;
import org.hibernate.dialect.InterbaseDialect;
import org.hibernate.dialect.MckoiDialect;
import org.hibernate.dialect.MySQLDialect;
import org.hibernate.dialect.MySQLInnoDBDialect;
import org.hibernate.dialect.MySQLMyISAMDialect;
import org.hibernate.dialect.Oracle10gDialect;
import org.hibernate.dialect.Oracle9iDialect;
import org.hibernate.dialect.PointbaseDialect;
import org.hibernate.dialect.PostgreSQL82Dialect;
import org.hibernate.dialect.PostgreSQLDialect;
import org.hibernate.dialect.ProgressDialect;
import org.hibernate.dialect.SAPDBDialect;
import org.hibernate.dialect.SQLServer2005Dialect;
import org.hibernate.dialect.SQLServer2008Dialect;
import org.hibernate.dialect.SQLServerDialect;
import org.hibernate.dialect.SybaseAnywhereDialect;

public enum DatabaseVendor {
    DB2(DB2Dialect.class),
    DB2AS400(DB2400Dialect.class),
    DB2OS390(DB2390Dialect.class),
    Firebird(FirebirdDialect.class),
    FrontBase(FrontBaseDialect.class),
    HypersonicSQL(HSQLDialect.class),
    Informix(InformixDialect.class),
    Ingres(IngresDialect.class),
    Interbase(InterbaseDialect.class),
    MckoiSQL(MckoiDialect.class),
    MicrosoftSQLServer(SQLServerDialect.class),
    MicrosoftSQLServer2005(SQLServer2005Dialect.class),
    MicrosoftSQLServer2008(SQLServer2008Dialect.class),
    MySQL(MySQLDialect.class),
    MySQLInnoDB(MySQLInnoDBDialect.class),
    MySQLMyISAM(MySQLMyISAMDialect.class),
    Oracle10g(Oracle10gDialect.class),
    Oracle9i(Oracle9iDialect.class),
    Pointbase(PointbaseDialect.class),
    /**
     * PostgreSQL is the one constant given two dialect classes, so both class names map to it in
     * the lookup.
     */
    PostgreSQL(PostgreSQLDialect.class, PostgreSQL82Dialect.class),
    Progress(ProgressDialect.class),
    SAPDB(SAPDBDialect.class),
    SybaseAnywhere(SybaseAnywhereDialect.class),
    H2(H2Dialect.class);

    /**
     * Filled once by the static block below. In an enum that block runs only after every constant
     * has been constructed, so each constant's dialect set is already populated. If two constants
     * listed the same dialect, the later constant in declaration order would overwrite the earlier
     * one's entry.
     */
    private static final Map<String, DatabaseVendor> lookup;

    static {
        lookup = new HashMap<>(22, 1);
        for (DatabaseVendor databaseVendor : EnumSet.allOf(DatabaseVendor.class)) {
            databaseVendor.getDialects().forEach(dialect -> lookup.put(dialect.getName(), databaseVendor));
        }
    }

    private Set<Class<? extends Dialect>> dialects;

    @SafeVarargs
    DatabaseVendor(Class<? extends Dialect>... dialect) {
        // The varargs array is copied into a set, so a dialect listed twice for one constant is
        // kept once.
        this.dialects = Sets.newHashSet(dialect);
    }

    /**
     * Throws NullPointerException on a null dialect, since getClass is called at once. The map
     * lookup only matches the exact runtime class. The loop catches subclasses: an unlisted class
     * extending a listed dialect matches through isInstance. If it extends dialects of several
     * constants, the earliest declared constant wins. When no constant matches,
     * IllegalStateException is thrown rather than returning null.
     */
    public static DatabaseVendor getInstance(Dialect dialectInstance) {
        final var found = lookup.get(dialectInstance.getClass().getName());
        if (found != null) {
            return found;
        }
        for (var databaseVendor : DatabaseVendor.values()) {
            if (databaseVendor.getDialects().stream().anyMatch(baseDialect -> baseDialect.isInstance(dialectInstance))) {
                return databaseVendor;
            }
        }
        throw new IllegalStateException("Could not resolve database vendor based on dialect %s".formatted(dialectInstance));
    }

    /**
     * Returns the set held by the constant itself. The static lookup read it once at class load,
     * so a later change to the set would not reach getInstance's first step.
     */
    public Set<Class<? extends Dialect>> getDialects() {
        return dialects;
    }

}
