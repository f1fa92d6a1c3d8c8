/*
 * Contract for paged, sorted audit queries filtered by a FilterConfigCore. Both methods take the
 * same parameters and return the matching DTOs together with a count.
 */
package com.valdador.pwfl.audit;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.SortDirection;

public interface AuditCoreService {

    CountedResult<AuditDtoCore> getAudits(FilterConfigCore filterConfig, Integer offset,
                                          Integer limit, String sort, SortDirection sortDirection);

    CountedResult<AuditDtoCore> getAuditsForLastActivity(FilterConfigCore filterConfig, Integer offset,
                                          Integer limit, String sort, SortDirection sortDirection);
}
