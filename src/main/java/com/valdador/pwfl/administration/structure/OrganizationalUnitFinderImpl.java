/*
 * Looks up organizational units through Hibernate: by name or symbol, by user, by filtered and
 * paged search, and their translations for a locale. Sub-unit lookups walk the subOus association
 * recursively. The per-user variant first resolves the user's units through a native SQL join over
 * positions, then expands each unit with its descendants. Paged searches build one criteria object
 * with like filters on the unit and on its higher unit and director position, then pass it to the
 * inherited counted-result helper.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.translation.configElements.OrganizationalUnitTranslation;
import com.valdador.pwfl.translation.configElements.dao.OrganizationalUnitTranslationDao;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.SharkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.hibernate.FetchMode;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("organizationalUnitFinder")
@Transactional
@Provides(OrganizationalUnitFinder.class)
public class OrganizationalUnitFinderImpl extends BaseFinderImpl<OrganizationalUnit, Long, OrganizationalUnitDao>
        implements OrganizationalUnitFinder {

    /**
     * Runs the native SQL used by findByUserName.
     */
    @Autowired
    private QueryExecutor qe;

    @Autowired
    private OrganizationalUnitTranslationDao translationDao;

    @Autowired
    public void setDao(OrganizationalUnitDao dao) {
        this.dao = dao;
    }

    public List<OrganizationalUnit> findByName(String ouName, String... joins) {
        return dao.findByProperty("name", ouName, null, null, joins);
    }

    @Override
    public OrganizationalUnit findBySymbol(String symbol, String... joins) {
        return dao.findOneByProperty("symbol", symbol, joins);
    }

    @Override
    public List<OrganizationalUnit> getSubOrganizationalUnits(Long ouId) {
        return getSubOrganizationalUnits(ouId, new ArrayList<>());
    }

    /**
     * Depth-first walk that returns every descendant of ouId but not ouId itself. excludedOusId is
     * shared across the whole walk and holds each unit whose children were expanded, so a cycle
     * such as A→B→A stops when B meets A. Example: A has B and C, and B has D; the walk yields B,
     * then D, then C, giving {B, C, D} in hash-set order.
     */
    private List<OrganizationalUnit> getSubOrganizationalUnits(Long ouId, List<Long> excludedOusId) {
        OrganizationalUnit baseOu = get(ouId, "subOus");
        // Leaf units return before being marked, so they can be reached again, but the set keeps
        // each one once.
        if (baseOu.getSubOus().isEmpty()) {
            return new ArrayList<>();
        }
        excludedOusId.add(ouId);

        Set<OrganizationalUnit> subOus = new HashSet<>();

        for (OrganizationalUnit ou : baseOu.getSubOus()) {
            if (!excludedOusId.contains(ou.getId())) {
                subOus.add(ou);
                List<OrganizationalUnit> childOus = getSubOrganizationalUnits(ou.getId(), excludedOusId);
                subOus.addAll(childOus);
            }
        }
        List<OrganizationalUnit> result = new ArrayList<>();
        result.addAll(subOus);
        return result;
    }

    @Override
    public List<OrganizationalUnit> findByUserName(String userName, String... joins) throws UserNotFoundException {
        // Maps the login name to unit ids via the user's positions; the key column name of the
        // user table comes from SharkUtils at run time.
        StringBuilder sb = new StringBuilder("select distinct ou.id as id from usertable ut ");
        sb.append(" join pm_positions p on p.userid=ut." + SharkUtils.getSharkIdColumn() + " ");
        sb.append(" join pm_organizationalunits ou on ou.id=p.organizationalunitid ");
        sb.append(" where ut.userid=:userName ");

        SQLQuery sql = qe.createSQLQuery(sb.toString());
        sql.setParameter("userName", userName);
        sql.addScalar("id", StandardBasicTypes.LONG);
        List<Long> ids = sql.list();

        DetachedCriteria dc = DetachedCriteria.forClass(OrganizationalUnit.class);
        // With no ids the criteria query is skipped, which also avoids an empty IN clause.
        if (!ids.isEmpty()) {
            dc.add(Restrictions.in("id", ids));
            for (String join : joins) {
                dc.setFetchMode(join, FetchMode.JOIN);
            }
            return findByCriteria(dc);
        } else {
            return Collections.emptyList();
        }
    }

    @Override
    public List<OrganizationalUnit> getSubOrganizationalUnitsForUser(String userId) throws UserNotFoundException {
        // The result holds the user's own units plus all their descendants, each once, in no
        // defined order; the list from findByUserName is reused as the container.
        List<OrganizationalUnit> userOus = findByUserName(userId);
        Set<OrganizationalUnit> subOus = new HashSet<>();
        for (OrganizationalUnit ou : userOus) {
            subOus.addAll(getSubOrganizationalUnits(ou.getId()));
        }
        subOus.addAll(userOus);
        userOus.clear();
        userOus.addAll(subOus);
        return userOus;
    }

    public CountedResult<OrganizationalUnit> find(String ouName, String ouSymbol, String higherOuName,
            String directorPositionName, Integer start, Integer limit, Sorter sorter) {
        DetachedCriteria dc = buildCriteria(ouName, ouSymbol, higherOuName, directorPositionName);
        return getCountedResult(dc, sorter, start, limit);
    }

    /**
     * Same search as above, narrowed further by like filters on the higher unit's symbol and the
     * director position's symbol.
     */
    public CountedResult<OrganizationalUnit> find(String ouName, String ouSymbol, String higherOuName,
                                                  String higherOuSymbol, String directorPositionName, String directorPositionSymbol,
                                                  Integer start, Integer limit, Sorter sorter) {
        DetachedCriteria dc = buildCriteria(ouName, ouSymbol, higherOuName, directorPositionName);
        addSymbolCriteria(higherOuSymbol, directorPositionSymbol, dc);
        return getCountedResult(dc, sorter, start, limit);
    }

    @Override
    public List<OrganizationalUnitTranslation> findTranslationsForLocale(Locale locale, String... joins) {
        return translationDao.findByLocale(locale, joins);
    }

    private DetachedCriteria buildCriteria(String ouName, String ouSymbol, String higherOuName,
            String directorPositionName) {
        DetachedCriteria dc = DetachedCriteria.forClass(OrganizationalUnit.class);
        addLike("name", ouName, dc);
        addLike("symbol", ouSymbol, dc);
        addLike("higherOrganizationalUnit.name", higherOuName, dc);
        addLike("directorPosition.name", directorPositionName, dc);

        // Left outer joins keep units that have no higher unit or no director. The aliases let the
        // dotted property names in the filters resolve, and the fetch modes load both associations
        // together with the units.
        dc.createAlias("higherOrganizationalUnit", "higherOrganizationalUnit", JoinType.LEFT_OUTER_JOIN);
        dc.createAlias("directorPosition", "directorPosition", JoinType.LEFT_OUTER_JOIN);
        dc.setFetchMode("higherOrganizationalUnit", FetchMode.JOIN);
        dc.setFetchMode("directorPosition", FetchMode.JOIN);
        return dc;
    }

    private void addSymbolCriteria(String higherOuSymbol, String directorPositionSymbol, DetachedCriteria dc) {
        addLike("higherOrganizationalUnit.symbol", higherOuSymbol, dc);
        addLike("directorPosition.symbol", directorPositionSymbol, dc);
    }

}
