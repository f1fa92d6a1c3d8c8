/*
 * Declares the read-side queries for organisational units: lookup by symbol, a unit's whole
 * subtree, the units a user holds positions in, and a paged filtered search.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.support.BaseFinder;
import com.valdador.pwfl.translation.configElements.OrganizationalUnitTranslation;
import java.util.List;
import java.util.Locale;

public interface OrganizationalUnitFinder extends BaseFinder<OrganizationalUnit, Long> {

    OrganizationalUnit findBySymbol(String symbol, String... joins);

    /**
     * Returns every descendant, not only direct children, each once and in no set order.
     */
    List<OrganizationalUnit> getSubOrganizationalUnits(Long ouId);

    /**
     * In the shown implementation, a user with no positions gets an empty list.
     */
    List<OrganizationalUnit> findByUserName(String userName, String... joins) throws UserNotFoundException;

    /**
     * The argument is a user name, passed on to findByUserName.
     */
    List<OrganizationalUnit> getSubOrganizationalUnitsForUser(String userId) throws UserNotFoundException;

    CountedResult<OrganizationalUnit> find(String ouName, String ouSymbol, String higherOuName, String higherOuSymbol, String directorPositionName, String directorPositionSymbol, Integer start, Integer limit, Sorter sorter);

    List<OrganizationalUnitTranslation> findTranslationsForLocale(Locale locale, String... joins);
}
