/*
 * Maintains activity documents in Elasticsearch under the activity index prefix: deleting them by
 * process id or by activity id, dropping activity indexes, and rewriting a user login inside
 * stored documents with a Painless update script. Both delete methods share a guard on the
 * inherited elasticConfig flag. They refuse to call the cluster while the flag is false, and they
 * set it to false when a connection error comes back, so later delete calls fail fast.
 */
package com.valdador.pwfl.indexer.workflow.activity.repository;

import com.valdador.pwfl.elastic.search.field.ActivityField;
import com.valdador.pwfl.elastic.search.field.ProcessField;
import com.valdador.pwfl.indexer.client.util.ElasticUtils;
import com.valdador.pwfl.indexer.exception.ElasticConnectionException;
import com.valdador.pwfl.indexer.exception.ElasticRequestException;
import com.valdador.pwfl.indexer.model.IndexPrefix;
import com.valdador.pwfl.indexer.repository.AbstractIndexingRepository;
import com.valdador.pwfl.indexer.workflow.activity.model.ActivityModel;

import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ActivityIndexingRepository extends AbstractIndexingRepository<ActivityModel> {

    /**
     * Asks the inherited helper to delete activity documents matched on the process id field; the
     * ids are passed as given, with no case change.
     */
    public void deleteByProcessIds(List<String> processIds) throws ElasticConnectionException, ElasticRequestException {

        if (!elasticConfig.isElasticWorks()) {
            throw new ElasticConnectionException();
        }
        try {
            deleteDocumentsByIndexPrefixAndField(IndexPrefix.ACTIVITY, ProcessField.ID.getFieldName(), processIds);
        } catch (ElasticConnectionException e) {
            // A connection failure marks Elastic as down before rethrowing, so the guard above
            // rejects the next call without sending a request; request errors leave the flag
            // unchanged.
            elasticConfig.setElasticWorks(false);
            throw e;
        }
    }

    public void deleteByActivityIds(List<String> activitiesIds) throws ElasticConnectionException, ElasticRequestException {

        if (!elasticConfig.isElasticWorks()) {
            throw new ElasticConnectionException();
        }
        try {
            // Activity ids are lowercased before matching, so 'Act-7' is sent as 'act-7'; the
            // parameter is reassigned to a new list, so the caller's list is not altered.
            activitiesIds = activitiesIds.stream().map(String::toLowerCase).collect(Collectors.toList());
            deleteDocumentsByIndexPrefixAndField(IndexPrefix.ACTIVITY, ActivityField.ID.getFieldName(), activitiesIds);
        } catch (ElasticConnectionException e) {
            elasticConfig.setElasticWorks(false);
            throw e;
        }
    }

    /**
     * SneakyThrows lets the overload's checked Elastic exceptions escape without a throws clause.
     */
    @SneakyThrows
    public boolean deleteIndexes() {
        return deleteIndexes(IndexPrefix.ACTIVITY);
    }

    /**
     * The index name is built from the activity prefix followed by the given prefixes; the boolean
     * is whatever elasticClient returns.
     */
    public boolean deleteIndexes(String... prefixes) throws ElasticConnectionException, ElasticRequestException {
        return elasticClient.deleteIndexes(ElasticUtils.buildIndexName(IndexPrefix.ACTIVITY, prefixes));
    }

    @SneakyThrows
    public String updateLogin(String oldLogin, String newLogin) {
        // The script's helper walks maps and lists to any depth and replaces only string values
        // equal to the whole old login: with old login 'jdoe', a value 'jdoe' becomes the new
        // login while 'jdoe2' is left alone. Fixed paths are handled first: the process initiator,
        // each assignment, and the user and delegated user of each replacement. Header and
        // variable-set variables are then walked.
        String script = "" +
                "void replaceRecursively(Object obj, String oldValue, String newValue) {\n" +
                "  if (obj instanceof Map) {\n" +
                "    Map map = (Map) obj;\n" +
                "    for (String key : map.keySet()) {\n" +
                "      if (map[key] instanceof String) {\n" +
                "        if (map[key].equals(oldValue)) {\n" +
                "          map[key] = map[key].replace(oldValue, newValue);\n" +
                "        }\n" +
                "      }\n" +
                "      else {\n" +
                "        replaceRecursively(map[key], oldValue, newValue);\n" +
                "      }\n" +
                "    }\n" +
                "  }\n" +
                "  else if (obj instanceof List) {\n" +
                "    List list = (List) obj;\n" +
                "    for (int i = 0; i < list.size(); i++) {\n" +
                "      if (list[i] instanceof String) {\n" +
                "        if (list[i].equals(oldValue)) {\n" +
                "          list[i] = list[i].replace(oldValue, newValue);\n" +
                "        }\n" +
                "      }\n" +
                "      else {\n" +
                "        replaceRecursively(list[i], oldValue, newValue);\n" +
                "      }\n" +
                "    }\n" +
                "  }\n" +
                "}\n" +
                "\n" +
                "String oldLogin = '" + escapeScriptString(oldLogin) + "';\n" +
                "String newLogin = '" + escapeScriptString(newLogin) + "';\n" +
                "\n" +
                "if (ctx._source.processDetails.initiator.userName.equals(oldLogin)) {\n" +
                "  ctx._source.processDetails.initiator.userName=newLogin;\n" +
                "}\n" +
                "for (assignment in ctx._source.activityDetails.assignments){\n" +
                "  if (assignment.userName.equals(oldLogin)) {\n" +
                "    assignment.userName=newLogin;\n" +
                "  }\n" +
                "}\n" +
                "for (replacement in ctx._source.activityDetails.replacements){\n" +
                "  if (replacement.userName.equals(oldLogin)) {\n" +
                "    replacement.userName=newLogin;\n" +
                "  }\n" +
                "  if (replacement.delegatedUserName.equals(oldLogin)) {\n" +
                "    replacement.delegatedUserName=newLogin;\n" +
                "  }\n" +
                "}\n" +
                "\n" +
                "replaceRecursively(ctx._source.headerVariables, oldLogin, newLogin);\n" +
                "replaceRecursively(ctx._source.variableSetVariables, oldLogin, newLogin);\n" +
                "\n";
        return updateDocumentsByIndexPrefixAndFields(IndexPrefix.ACTIVITY, script);
    }

    // Escapes a value for use inside a single-quoted Painless string literal
    private static String escapeScriptString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, because the reverse order would
        // double the backslash just added for each quote; O'Brien becomes O\'Brien.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

}
