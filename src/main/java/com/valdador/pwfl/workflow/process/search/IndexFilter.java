package com.valdador.pwfl.workflow.process.search;

import com.valdador.pwfl.search.sql.SQLFilter;

/**
 * A condition on the index table of a process definition (alias idx).
 */
public interface IndexFilter extends SQLFilter {

}
