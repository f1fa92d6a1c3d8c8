package com.valdador.pwfl.archive.search;

import com.valdador.pwfl.search.sql.SQLFilter;

/**
 * A condition on the index table of a document class (pm_idx000&lt;class id&gt;, alias idx).
 */
public interface IndexFilter extends SQLFilter {

}
