package com.valdador.pwfl.xpdl.table;

import java.util.List;
import java.util.Locale;

/**
 * Tables defined in the processes of XPDL packages.
 */
public interface XpdlTableService {

    /**
     * The tables of the process definition found from its activities' variable sets: the widest
     * tables that share no variable, with names in the given locale.
     */
    List<Table> getHeuristicGlobalTables(String processDefId, Locale locale);
}
