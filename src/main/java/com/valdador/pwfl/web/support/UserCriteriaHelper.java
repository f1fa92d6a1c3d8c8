/*
 * Builds Hibernate DetachedCriteria over User for user search; nothing is run against the database
 * here. When either name field is null, the query text is matched case-insensitively anywhere in
 * userName, or any of its space-separated words anywhere in firstName or lastName. When both name
 * fields are given, each non-blank input must match its own column, combined with AND.
 */
package com.valdador.pwfl.web.support;

import com.valdador.pwfl.administration.user.User;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Component;

@Component
public class UserCriteriaHelper {

    public DetachedCriteria createQueryCriteria(String query, String firstNameQuery, String lastNameQuery) {
        // A null in either name field selects the OR search and drops the other name, e.g. ("kow",
        // "Jan", null) searches only for "kow".
        boolean firstOrLastNameQueryNull = firstNameQuery == null || lastNameQuery == null;
        if (firstOrLastNameQueryNull) {
            return createOrCriteria(query);
        }
        return createAndCriteria(query, firstNameQuery, lastNameQuery);
    }

    private DetachedCriteria createOrCriteria(String query) {
        DetachedCriteria criteria = DetachedCriteria.forClass(User.class);
        // A null or blank query adds no restriction, so the criteria matches every user.
        if (StringUtils.isNotBlank(query)) {
            Disjunction or = Restrictions.disjunction();
            // Splitting on single spaces leaves empty strings between repeated spaces, which the
            // filter drops: "Jan  Kowal" gives ["Jan", "Kowal"], while userName is still matched
            // against the whole text.
            List<String> queryWords = Arrays.stream(query.split(" ")).filter(StringUtils::isNotEmpty).toList();

            or.add(Restrictions.ilike("userName", query, MatchMode.ANYWHERE));
            for (String queryWord : queryWords) {
                or.add(Restrictions.ilike("firstName", queryWord, MatchMode.ANYWHERE));
                or.add(Restrictions.ilike("lastName", queryWord, MatchMode.ANYWHERE));
            }

            criteria.add(or);
        }
        return criteria;
    }

    private DetachedCriteria createAndCriteria(String query, String firstNameQuery, String lastNameQuery) {
        DetachedCriteria criteria = DetachedCriteria.forClass(User.class);
        // Only non-blank inputs join the conjunction; when all three are blank it stays empty and
        // Hibernate renders it as always true.
        Junction and = Restrictions.conjunction();

        if (StringUtils.isNotBlank(query)) {
            and.add(Restrictions.ilike("userName", query, MatchMode.ANYWHERE));
        }
        if (StringUtils.isNotBlank(firstNameQuery)) {
            and.add(Restrictions.ilike("firstName", firstNameQuery, MatchMode.ANYWHERE));
        }
        if (StringUtils.isNotBlank(lastNameQuery)) {
            and.add(Restrictions.ilike("lastName", lastNameQuery, MatchMode.ANYWHERE));
        }

        criteria.add(and);
        return criteria;
    }
}
