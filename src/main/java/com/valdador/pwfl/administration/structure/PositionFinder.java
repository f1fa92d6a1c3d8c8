/*
 * Read-only position queries: by id, symbol, user name or paged filters, translations per locale,
 * and user-name lists that walk the superior hierarchy up or down.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.support.BaseFinder;
import com.valdador.pwfl.translation.configElements.PositionTranslation;
import java.util.List;
import java.util.Locale;

public interface PositionFinder extends BaseFinder<Position, Long> {

    Position getPosition(Long id, String... joins);

    List<Position> findByUserName(String userName, String... joins);

    Position findBySymbol(String symbol, String... joins);

    CountedResult<Position> findByFilters(HibernateFilter filter, Pagination pagination);

    List<PositionTranslation> findTranslationsForLocale(Locale locale, String... joins);

    List<String> getUserDirectSubordinates(String userId);

    /**
     * PositionFinderImpl repeats direct lookups until a pass adds no new names, so subordinates at
     * any depth are returned but never the starting user.
     */
    List<String> getUserAllSubordinates(String userId);

    List<String> getUserSuperiors(String username);
}
