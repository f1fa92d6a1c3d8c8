/*
 * Folds the rows of a joined Hibernate query into ProcessEntity objects that carry their index
 * values. In each row the "processtab" column names the process, and rows for an already seen
 * process id are merged into the entity first returned for that id. Every other column except
 * idxid and idxprocessid is read as an index id and looked up in the map built by the constructor.
 * transformTuple returns null for repeats and transformList drops those nulls, so the final list
 * holds one entity per process. State builds up across calls, so one instance serves one query.
 */
package com.valdador.pwfl.workflow.process.internal;

import com.valdador.pwfl.workflow.process.IndexInfo;
import com.valdador.pwfl.workflow.process.ProcessEntity;
import com.valdador.pwfl.workflow.process.ProcessIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.transform.ResultTransformer;

public class ProcessTransformer implements ResultTransformer {

    private static final long serialVersionUID = 1L;

    /**
     * Index definitions keyed by id; each data column alias is looked up here to learn the index
     * name, type and whether it is tabular.
     */
    private Map<String, ProcessIndex> indexMap;

    /**
     * Entities already returned by transformTuple; getProcess scans it by process id so later rows
     * reuse the same instance.
     */
    private Set<ProcessEntity> readedProcessIds = new HashSet<>();

    public ProcessTransformer(List<ProcessIndex> indexes, String processDefId) {
        indexMap = new HashMap<>();
        for (ProcessIndex idx : indexes) {
            indexMap.put(idx.getId(), idx);
        }
    }

    @Override
    public Object transformTuple(Object[] tuple, String[] aliases) {
        ProcessEntity process = null;
        for (int i = 0; i < tuple.length; i++) {
            String alias = aliases[i];
            Object value = tuple[i];
            // Only the first column aliased "processtab" is used; the loop stops there.
            if (alias.equals("processtab")) {
                ProcessEntity proc = (ProcessEntity) value;
                process = getProcess(proc);
                break;
            }
        }

        // Raised when the row has no "processtab" column, since index values would have no owner.
        if (process == null) {
            throw new NullPointerException("Nie znaleziono procesu");
        }
        process.setIndexLoaded(true);
        for (int i = 0; i < tuple.length; i++) {
            String alias = aliases[i];
            Object value = tuple[i];
            if (alias.equals("processtab")
                    || alias.equals("idxid")
                    || alias.equals("idxprocessid")) {
                continue;
            } else {
                String id = alias;
                ProcessIndex dci = indexMap.get(id);
                IndexInfo existing = process.getIndex(id);
                // A tabular index repeats across rows and gathers its values; for example, two
                // rows for process P with tabular index X holding "a" and "b" give one IndexInfo
                // whose list is [a, b]. A non-tabular index that already exists keeps its first
                // value.
                if (existing != null) {
                    if (dci.isTabular()) {
                        List<String> list = (List) existing.getValue();
                        list.add((String) value);
                    }
                } else {
                    if (dci.isTabular()) {
                        List<String> list = new ArrayList<>();
                        list.add((String) value);
                        process.addIndex(new IndexInfo(id, dci.getName(),
                                dci.getType(), list));
                    } else {
                        process.addIndex(new IndexInfo(id, dci.getName(),
                                dci.getType(), value));
                    }
                }
            }
        }
        // The entity found through getProcess is the same instance stored earlier, so a repeat row
        // returns null here and is filtered out by transformList.
        if (readedProcessIds.contains(process)) {
            return null;
        } else {
            readedProcessIds.add(process);
            return process;
        }
    }

    /**
     * Linear scan by process id; returns the incoming entity unchanged when the id has not been
     * seen.
     */
    private ProcessEntity getProcess(ProcessEntity proc) {
        for (ProcessEntity p : readedProcessIds) {
            if (p.getProcessId().equals(proc.getProcessId())) {
                return p;
            }
        }
        return proc;
    }

    @Override
    public List transformList(List collection) {
        List list = new ArrayList();
        for (Object object : collection) {
            if (object != null) {
                list.add(object);
            }
        }
        return list;
    }

}
