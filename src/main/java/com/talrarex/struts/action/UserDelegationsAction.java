/*
 * Backs the substitution list page. One call fetches one sorted page of substitutions together
 * with its total count, and the other turns those rows into display DTOs.
 */
package com.talrarex.struts.action;

import com.valdador.pwfl.administration.substitution.Substitution;
import com.valdador.pwfl.administration.substitution.SubstitutionDto;
import com.valdador.pwfl.administration.substitution.SubstitutionFinder;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.FinderFactory;

import java.util.List;

import org.apache.struts.action.Action;

/**
 * Lista zastepstw uzytkownika.
 */
public class UserDelegationsAction extends Action {

	/**
	 * Strona zastepstw: administrator widzi wszystkie, pozostali te, w ktorych sa zastepowani lub
	 * zastepuja.
	 */
	public static CountedResult<Substitution> findSubstitutions(String userName, boolean adminMode, Sorter sorter,
			Integer start, Integer limit) {
		SubstitutionFinder substitutionFinder = FinderFactory.getSubstitutionFinder();
		// Pagination combines the optional sorter with the start offset and page size from the
		// display table.
		Pagination pagination = Pagination.create(sorter, start, limit);
		// In admin mode the user name is ignored and every substitution is paged. Both branches
		// pass the same null second argument.
		return adminMode ? substitutionFinder.findAll(null, pagination)
				: substitutionFinder.findAllForUser(userName, null, pagination);
	}

	/**
	 * Zastepstwa w postaci do wyswietlenia.
	 */
	public static List<SubstitutionDto> buildSubstitutions(List<Substitution> substitutions) {
		return SubstitutionDto.build(substitutions);
	}
}
