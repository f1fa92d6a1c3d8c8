/*
 * Paged substitution queries: all of them or one user's, optionally from a date, those in a user's
 * organizational units, by filters, and the overlap check.
 */
package com.valdador.pwfl.administration.substitution;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.support.BaseFinder;
import java.util.List;
import org.joda.time.LocalDate;

public interface SubstitutionFinder extends BaseFinder<Substitution, Long> {

    CountedResult<Substitution> findAll(LocalDate fromDate, Pagination pagination);

    CountedResult<Substitution> findAllForUser(String userName, LocalDate fromDate, Pagination pagination);

    /**
     * SubstitutionFinderImpl returns other substitutions for the same two users whose dates
     * overlap and whose process and role match or are unset.
     */
    List<Substitution> findOverlappedSubstitutions(Substitution substitution);

    CountedResult<Substitution> findSubstitutionsForUserOus(String userName, LocalDate fromDate, boolean includeSubOus, Pagination pagination);

    CountedResult<Substitution> findByFilters(HibernateFilter filters, Pagination pagination);
}
