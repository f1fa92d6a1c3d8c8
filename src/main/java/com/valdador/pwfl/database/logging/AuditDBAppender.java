/*
 * Log4j2 plugin whose factory builds a standard JdbcAppender that writes audit entries into the
 * configured table. Most columns are filled from thread-context keys through %X patterns, plus the
 * thread name through %t. The set of columns and their bound types depend on the
 * connection.db.type system property, which is compared with the driver class names of Oracle and
 * MSSQL.
 */
package com.valdador.pwfl.database.logging;

import com.valdador.pwfl.database.DatabaseType;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.db.ColumnMapping;
import org.apache.logging.log4j.core.appender.db.jdbc.ColumnConfig;
import org.apache.logging.log4j.core.appender.db.jdbc.ConnectionSource;
import org.apache.logging.log4j.core.appender.db.jdbc.JdbcAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;

@Plugin(name = "AuditDBAppender", category = "Core", elementType = "appender")
public class AuditDBAppender extends AbstractAppender {

    /**
     * Passes its arguments straight to AbstractAppender; the plugin factory below does not call
     * it.
     */
    protected AuditDBAppender(String name, Filter filter, Layout<? extends Serializable> layout, boolean ignoreExceptions, Property[] properties) {
        super(name, filter, layout, ignoreExceptions, properties);
    }

    @PluginFactory
    public static JdbcAppender createAppender(@PluginAttribute("name") String name,
                                              @PluginAttribute("tableName") String tableName,
                                              @PluginElement("ConnectionFactory") ConnectionSource connectionSource){

        List<ColumnConfig> columnConfigs = new LinkedList<>();
        List<ColumnMapping> columnMappings = new LinkedList<>();

        // When the property is absent both flags are false, which gives the default layout: id is
        // included and auditsuccess is bound as boolean.
        String dbType = System.getProperty("connection.db.type");
        boolean isOracle = dbType != null && dbType.equals(DatabaseType.Oracle.driverClassName());
        boolean isMssql = dbType != null && dbType.equals(DatabaseType.MSSQL.driverClassName());

        columnConfigs.add(generateColumnConfig("userid", "%X{userId}"));
        columnConfigs.add(generateColumnConfig("ipaddress", "%X{userip}"));
        columnConfigs.add(generateColumnConfig("threadid", "%t"));
        columnConfigs.add(generateColumnConfig("audittype", "%X{auditType}"));
        // Only on Oracle is auditparams bound as a CLOB; elsewhere it is an ordinary string
        // column.
        columnConfigs.add(generateColumnConfig("auditparams", "%X{auditParams}", isOracle));

        // On MSSQL no id mapping is added, so the insert does not supply the id column.
        if (!isMssql) {
            columnMappings.add(generateColumnMapping("id", "%X{auditId}", long.class));
        }
        columnMappings.add(generateColumnMapping("auditstarted", "%X{auditStarted}", long.class));
        columnMappings.add(generateColumnMapping("auditstopped", "%X{auditStopped}", long.class));
        columnMappings.add(generateColumnMapping("auditduration", "%X{auditDuration}", long.class));
        // Oracle and MSSQL get the success flag as a byte, other databases as a boolean.
        columnMappings.add(generateColumnMapping("auditsuccess", "%X{auditSuccess}", isMssql || isOracle ? byte.class : boolean.class));

        return JdbcAppender.newBuilder()
                .setName(name)
                .setTableName(tableName)
                .setColumnConfigs(columnConfigs.toArray(new ColumnConfig[0]))
                .setColumnMappings(columnMappings.toArray(new ColumnMapping[0]))
                .setConnectionSource(connectionSource)
                .build();
    }

    @Override
    public void append(LogEvent event) {

    }

    private static ColumnConfig generateColumnConfig(String name, String pattern) {
        return generateColumnConfig(name, pattern, false);
    }

    /**
     * Columns are never marked unicode; isClob alone decides whether the value is bound as a CLOB.
     */
    private static ColumnConfig generateColumnConfig(String name, String pattern, boolean isClob) {
        return new ColumnConfig.Builder()
                .setName(name)
                .setPattern(pattern)
                .setUnicode(false)
                .setClob(isClob)
                .build();
    }

    /**
     * The type tells the JDBC appender which Java type to convert the pattern's text into before
     * binding it.
     */
    private static ColumnMapping generateColumnMapping(String name, String pattern, Class<?> type) {
        return new ColumnMapping.Builder()
                .setName(name)
                .setPattern(pattern)
                .setType(type)
                .build();
    }
}
