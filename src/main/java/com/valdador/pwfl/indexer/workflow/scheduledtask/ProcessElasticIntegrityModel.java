/*
 * Document model carrying one process's version details, with no custom field mappings and no
 * handling of inner hits, so only processDetails and inherited fields hold data.
 */
package com.valdador.pwfl.indexer.workflow.scheduledtask;

import co.elastic.clients.elasticsearch._types.mapping.Property;
import co.elastic.clients.elasticsearch.core.search.InnerHitsResult;

import com.valdador.pwfl.indexer.model.AbstractDocumentModel;

import java.util.Collections;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ProcessElasticIntegrityModel extends AbstractDocumentModel
{
    /**
     * Lombok supplies the getter and setter; the field stays null until set.
     */
    private ProcessElasticVersionDetails processDetails;

    @Override
    public Map<String, Property> getCustomMapping() {
        // The empty map adds no mappings beyond what the base class defines.
        return Collections.emptyMap();
    }

    /**
     * Any inner hits passed in are discarded.
     */
    @Override
    public void processInnerResult(Map<String, InnerHitsResult> innerResult) {}

}
