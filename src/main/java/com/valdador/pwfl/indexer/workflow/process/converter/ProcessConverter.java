/*
 * Declares how workflow processes become indexing models: either from a live Process, or from
 * stored process meta plus its variable rows, stamped with an indexing id and date.
 */
package com.valdador.pwfl.indexer.workflow.process.converter;

import com.talrarex.database.workflow.processes.ProcessDataMeta;
import com.talrarex.database.workflow.processes.ProcessMeta;
import com.valdador.pwfl.indexer.converter.AbstractConverter;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessDetails;
import com.valdador.pwfl.indexer.workflow.process.model.ProcessModel;
import com.valdador.pwfl.workflow.process.Process;

import java.util.Date;
import java.util.List;

public interface ProcessConverter extends AbstractConverter<Process, ProcessModel> {

    /**
     * Builds only the process detail part, without variables.
     */
    ProcessDetails buildProcessDetails(Process process);
    ProcessModel convertFromMeta(ProcessMeta meta, List<ProcessDataMeta> variables, String indexingId, Date indexingDate);

    /**
     * Same as buildProcessDetails but read from the stored meta row.
     */
    ProcessDetails buildProcessDetailsFromMeta(ProcessMeta processMeta);
}
