/*
 * Spring service that deletes and updates process documents in Elasticsearch through its base
 * repository and client. Deletion by id checks a shared elasticConfig flag first, and clears that
 * flag when the connection fails. updateLogin builds a Painless update script that swaps one login
 * for another across process documents.
 */
package com.valdador.pwfl.indexer.workflow.process.repository;

import com.valdador.pwfl.elastic.search.field.ProcessField;
import com.valdador.pwfl.indexer.client.util.ElasticUtils;
import com.valdador.pwfl.indexer.exception.ElasticConnectionException;
import com.valdador.pwfl.indexer.exception.ElasticRequestException;
import com.valdador.pwfl.indexer.model.IndexPrefix;
import com.valdador.pwfl.indexer.repository.AbstractIndexingRepository;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;

import java.util.List;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ProcessIndexingRepository extends AbstractIndexingRepository<ProcessModel> {

    public void deleteByProcessIds(List<String> processIds) throws ElasticConnectionException, ElasticRequestException {
        // Fails fast without a request while the shared flag says Elasticsearch is down.
        if (!elasticConfig.isElasticWorks()) {
            throw new ElasticConnectionException();
        }
        try {
            // Removes documents in the PROCESS indices whose ID field equals any of the given ids.
            deleteDocumentsByIndexPrefixAndField(
                    IndexPrefix.PROCESS,
                    ProcessField.ID.getFieldName(),
                    processIds
            );
        } catch (ElasticConnectionException e) {
            // Marks Elasticsearch as down so later calls fail fast until the flag is set again;
            // the exception still reaches the caller.
            elasticConfig.setElasticWorks(false);
            throw e;
        }
    }

    /**
     * SneakyThrows lets the checked exceptions of the varargs overload escape without a throws
     * clause.
     */
    @SneakyThrows
    public boolean deleteIndexes() {
        return this.deleteIndexes(IndexPrefix.PROCESS);
    }

    public boolean deleteIndexes(String... prefixes) throws ElasticConnectionException, ElasticRequestException {
        // The index name starts with the PROCESS prefix followed by the given parts.
        return elasticClient.deleteIndexes(ElasticUtils.buildIndexName(IndexPrefix.PROCESS, prefixes));
    }

    @SneakyThrows
    public String updateLogin(String oldLogin, String newLogin) {
        // The script walks maps and lists recursively and replaces a string only when it equals
        // the old login exactly, so "bob" becomes "alice" but "bob.smith" is left as it is. The
        // initiator's userName gets the same exact-match rule. Both logins are escaped before they
        // are placed inside the single-quoted literals.
        String script = "void replaceRecursively(Object obj, String oldValue, String newValue) {\n" +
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
                "String oldLogin = '" + escapeScriptLiteral(oldLogin) + "';\n" +
                "String newLogin = '" + escapeScriptLiteral(newLogin) + "';\n" +
                "\n" +
                "if (ctx._source.processDetails.initiator.userName.equals(oldLogin)) {\n" +
                "  ctx._source.processDetails.initiator.userName=newLogin;\n" +
                "}\n" +
                "\n" +
                "replaceRecursively(ctx._source.headerVariables, oldLogin, newLogin);\n" +
                "replaceRecursively(ctx._source.variableSetVariables, oldLogin, newLogin);\n" +
                "\n";

        // Runs the script against the documents in the PROCESS indices and returns the base
        // method's String result.
        return updateDocumentsByIndexPrefixAndFields(IndexPrefix.PROCESS, script);
    }

    // Escapes a value so it stays inside a single-quoted Painless string literal
    private static String escapeScriptLiteral(String value) {
        // A null login passes through, and string concatenation then writes the text null into the
        // literal.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again; for example a\b'c becomes a\\b\'c.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }
}
