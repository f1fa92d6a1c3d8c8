/*
 * Builds search-form variable definitions from a workflow process definition and fetches the
 * distinct stored values of one variable column. Definitions are read from the process's data
 * fields inside a Shark transaction. Each field becomes a DTO whose type, subtype, combo values,
 * localized name and extended type are filled in turn by the extract helpers, and the list is then
 * sorted by name, ignoring case. Distinct values are read inside a Hibernate transaction with a
 * native SQL query, built for the current database type, against the process's variable table. An
 * unknown process, field or column gives an empty list rather than an error.
 */
package com.valdador.pwfl.process.variables;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.query.SimpleQuery;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.workflowData.XpdlTools;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.DateType;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.database.DatabaseType;
import com.valdador.pwfl.database.NativeSqlUtils;
import com.valdador.pwfl.experimental.Experimental;
import com.valdador.pwfl.experimental.ExperimentalFeature;
import com.valdador.pwfl.search.AdvanceSearchVariableTypeResolver;
import com.valdador.pwfl.search.results.AdvanceSearchVariableType;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.web.search.model.SearchFormVariableDefinitionDto;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;
import com.valdador.pwfl.workflow.variable.type.ExtAttrUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.hibernate.type.StandardBasicTypes;
import org.hibernate.type.Type;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ProcessVariableServiceImpl implements ProcessVariableService {

    @Autowired
    private TransactionWrapper transactionWrapper;

    @Autowired
    private VariableTypeResolver variableTypeResolver;

    @Autowired
    private AdvanceSearchVariableTypeResolver advanceSearchVariableTypeResolver;

    /**
     * Feature switch checked only when a field has no SUBTYPE attribute, to decide whether a
     * DATA_CHOOSER attribute becomes the subtype.
     */
    @Autowired
    private Experimental experimental;

    @Override
    public List<SearchFormVariableDefinitionDto> getVariablesForProcessDefinition(String processDefId) {
        // The process lookup and every field read run inside one Shark transaction, and an unknown
        // definition id yields an empty list.
        return transactionWrapper.doInSharkTransaction(t -> {
            WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefId);
            if (workflowProcess == null) {
                return Collections.<SearchFormVariableDefinitionDto>emptyList();
            }
            // Keys are variable ids cast to String. Keys without a matching DataField map to null
            // and are dropped. The sort uses the localized name, so beta comes before Gamma
            // whatever the case of the letters.
            return (List<SearchFormVariableDefinitionDto>) workflowProcess.getAllVariables()
                    .keySet()
                    .stream()
                    .map(key -> toVariableDefinitionDto(workflowProcess, processDefId, (String) key))
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparing(SearchFormVariableDefinitionDto::getName, String.CASE_INSENSITIVE_ORDER))
                    .collect(Collectors.toList());
        });
    }

    @Override
    public List<String> getDistinctDataChooserValues(String processDefId, String variableId, String value) {
        // Both ids are needed to find the table and the column. A blank value filter is allowed
        // and means no LIKE condition.
        if (StringUtils.isBlank(processDefId) || StringUtils.isBlank(variableId)) {
            return Collections.emptyList();
        }
        WorkflowProcess workflowProcess = SharkFunctions.getWorkflowProcessByDefId(processDefId);
        // The variable must be declared as a data field of this process, otherwise no query is
        // run.
        if (workflowProcess == null || workflowProcess.getDataField(variableId) == null) {
            return Collections.emptyList();
        }

        final String tableName = XpdlTools.getTableName(processDefId);

        return transactionWrapper.doInHibernateTransaction(session -> {
            // A declared field may still have no column in the table, and in that case the result
            // is empty instead of a SQL error.
            if (!XpdlTools.checkColumnExists(tableName, variableId, session)) {
                return Collections.emptyList();
            }
            String query = getDistinctValuesQuery(variableId, value, tableName);
            // The native query aliases its single column as value, and this scalar mapping returns
            // it as a String whatever the column's SQL type.
            Map<String, Type> scalars = new HashMap<>();
            scalars.put("value", StandardBasicTypes.STRING);
            SimpleQuery simpleQuery = new SimpleQuery(query, scalars);
            List<Map<String, Object>> rows = simpleQuery.list(session, 0, 0);
            // Null and blank values are dropped. The result keeps the database's ORDER BY and is
            // an unmodifiable list.
            return rows.stream()
                    .map(row -> row.get("value"))
                    .filter(Objects::nonNull)
                    .map(Object::toString)
                    .filter(StringUtils::isNotBlank)
                    .toList();
        });
    }

    /**
     * SQL Server gets a wrapped query so that a case-sensitive collation can be applied, and every
     * other database uses the plain form.
     */
    private String getDistinctValuesQuery(String variableId, String value, String tableName) {
        boolean isMSSQL = NativeSqlUtils.getDatabaseType().equals(DatabaseType.MSSQL);
        return isMSSQL ? getDistinctValuesMssqlQuery(variableId, value, tableName) : getDistinctValuesGeneralQuery(variableId, value, tableName);
    }

    /**
     * Example with variableId CITY and value ber: SELECT DISTINCT CITY as value FROM <table> WHERE
     * <not-null-or-empty clause> AND UPPER( CITY ) LIKE UPPER( '<ber after valueForLike>') ORDER
     * BY CITY.
     */
    private String getDistinctValuesGeneralQuery(String variableId, String value, String tableName) {
        StringBuilder queryBuilder = new StringBuilder("SELECT DISTINCT ")
                .append(variableId)
                .append(" as value FROM ")
                .append(tableName)
                .append(" WHERE ")
                .append(NativeDatabase.getImplementation().getNotNullOrEmptyWhereClause(variableId));
        // Uppercasing both sides makes the match ignore case. The filter text goes through
        // DBUtils.valueForLike before it is quoted.
        if (StringUtils.isNotBlank(value)) {
            queryBuilder.append(" AND ").append("UPPER( ").append(variableId).append(" )").append(" LIKE ").append("UPPER( '")
                    .append(DBUtils.valueForLike(value, false))
                    .append("') ");
        }
        queryBuilder.append(" ORDER BY ").append(variableId);
        return queryBuilder.toString();
    }

    private String getDistinctValuesMssqlQuery(String variableId, String value, String tableName) {
        // The inner select casts the column to the case- and accent-sensitive
        // SQL_Latin1_General_CP1_CS_AS collation. As a result the outer DISTINCT keeps values that
        // differ only in letter case, such as Berlin and BERLIN, as separate rows.
        StringBuilder queryBuilder = new StringBuilder("SELECT DISTINCT value FROM ( SELECT ")
                .append(variableId)
                .append(" COLLATE SQL_Latin1_General_CP1_CS_AS as value FROM ")
                .append(tableName)
                .append(" WHERE ")
                .append(NativeDatabase.getImplementation().getNotNullOrEmptyWhereClause(variableId));
        if (StringUtils.isNotBlank(value)) {
            // The filter sits in the inner WHERE and compares the original column, so it still
            // ignores case through UPPER.
            queryBuilder.append(" AND ").append("UPPER( ").append(variableId).append(" )").append(" LIKE ").append("UPPER( '")
                    .append(DBUtils.valueForLike(value, false))
                    .append("') ");
        }
        // The derived table is given the alias value, and the outer query sorts by the collated
        // value column.
        queryBuilder.append(" ) value ORDER BY value");
        return queryBuilder.toString();
    }

    /**
     * Returns null when the key has no DataField, and the caller filters these out.
     */
    private SearchFormVariableDefinitionDto toVariableDefinitionDto(WorkflowProcess workflowProcess,
                                                                    String processDefinitionId,
                                                                    String rawVariableName) {
        DataField dataField = workflowProcess.getDataField(rawVariableName);
        if (dataField == null) {
            return null;
        }
        SearchFormVariableDefinitionDto variableDefinitionDto = new SearchFormVariableDefinitionDto();
        variableDefinitionDto.setId(dataField.getId());
        DataType dataType = dataField.getDataType();
        // The raw type starts as the XPDL basic type, such as STRING. extractSubtype may replace
        // it with DATE.
        variableDefinitionDto.setRawType(dataType.getDataTypes().getBasicType().getType());

        ExtendedAttributes variableExtendedAttributes = dataField.getExtendedAttributes();

        // Order matters: extractComboValues runs after extractSubtype and may reset to null the
        // subtype set here.
        extractSubtype(variableDefinitionDto, variableExtendedAttributes, dataField, dataType);
        extractComboValues(variableDefinitionDto, variableExtendedAttributes);
        extractName(variableDefinitionDto, processDefinitionId, rawVariableName);
        // Resolved by the field id set above, not by the raw map key.
        AdvanceSearchVariableType extendedType = advanceSearchVariableTypeResolver.resolveVariableExtendedType(processDefinitionId, variableDefinitionDto.getId());
        variableDefinitionDto.setExtendedType(extendedType);

        return variableDefinitionDto;
    }

    private void extractSubtype(SearchFormVariableDefinitionDto variableDefinitionDto, ExtendedAttributes variableExtendedAttributes, DataField dataField, DataType dataType) {
        variableDefinitionDto.setIsArray(variableTypeResolver.isArrayType(dataField));
        // A SUBTYPE attribute takes precedence over the DATA_CHOOSER and string-array checks
        // below.
        if (variableExtendedAttributes.containsElement("SUBTYPE")) {
            ExtendedAttribute attribute = variableExtendedAttributes.getFirstExtendedAttributeForName("SUBTYPE");
            // A DATE subtype becomes the raw type only when the resolver also sees a date type,
            // and the subtype then stays unset. Otherwise the attribute value, DATE included, is
            // kept as the subtype.
            if (attribute.getVValue().equals("DATE") && variableTypeResolver.guessType(dataField) instanceof DateType) {
                variableDefinitionDto.setRawType("DATE");
                return;
            }
            variableDefinitionDto.setRawSubType(attribute.getVValue());
        } else if (experimental.hasFeature(ExperimentalFeature.DATA_CHOOSER_SEARCH_VARIABLE) && ExtAttrUtils.hasExtAttr(variableExtendedAttributes, "DATA_CHOOSER")) {
            variableDefinitionDto.setRawSubType("DATA_CHOOSER");
        } else if (dataType.getDataTypes().getBasicType().getType().equals("STRING") && variableTypeResolver.guessType(dataField) instanceof ArrayType) {
            variableDefinitionDto.setRawSubType("STRING");
        }
    }

    private void extractComboValues(SearchFormVariableDefinitionDto variableDefinitionDto, ExtendedAttributes variableExtendedAttributes) {
        if (variableExtendedAttributes.containsElement("VALUES")) {
            ExtendedAttribute attribute = variableExtendedAttributes.getFirstExtendedAttributeForName("VALUES");
            String values = attribute.getVValue();
            // Each single quote is escaped with a backslash and the text is split on newlines. For
            // example, it's, a newline, then none gives the two values it\'s and none.
            String[] valuesArray = values.replaceAll("'", "\\\\'").split("\n");
            variableDefinitionDto.setComboValues(Arrays.asList(valuesArray));
            variableDefinitionDto.setIsComboType(true);

            // Text that starts with < and whose first > is its last character, such as <query>, is
            // not a combo: the flag and the subtype are cleared, while comboValues keeps the split
            // text. With <a>b> the first > is at index 2, not 4, so it stays a combo.
            if ((values.indexOf('<') == 0 && values.indexOf('>') == values.length() - 1)) {
                variableDefinitionDto.setIsComboType(false);
                variableDefinitionDto.setRawSubType(null);
            }
        }
    }

    private void extractName(SearchFormVariableDefinitionDto variableDefinitionDto, String processDefinitionId, String rawVariableName) {
        // The label is looked up in the current request's locale, keyed by package, process and
        // raw data field id. This name is the key the definition list is sorted by.
        I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
        String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefinitionId);
        String name = xpdl.getString(XpdlKey.forPackage(packageId).forProcess(processDefinitionId).forDataField(rawVariableName).getKey());
        variableDefinitionDto.setName(name);
    }
}
