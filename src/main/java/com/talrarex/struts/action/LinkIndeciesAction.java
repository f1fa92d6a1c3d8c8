/*
 * Reads one document link with its indexes and turns the indexes into table rows in display order.
 */
package com.talrarex.struts.action;

import com.talrarex.database.DBManagement;
import com.talrarex.database.LinkIndexTable;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.Comparator;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;

/**
 * Lista indeksow zestawu dokumentow (linku).
 */
public class LinkIndeciesAction extends Action
{
	/**
	 * Indeksy linku o podanym id wg ich kolejnosci.
	 */
	public ArrayList<LinkIndexTable> GetIndecies(HttpServletRequest request, String linkId)
	{
		ArrayList<LinkIndexTable> alIndecies = new ArrayList<LinkIndexTable>();
		// The indexes are requested together with the link, because they are read right after.
		Link link = SpringContext.getBean(LinkService.class).getLink(Long.valueOf(linkId), "indexes");
		// A link that is not found gives an empty list rather than an error.
		if (link != null)
		{
			// Indexes are sorted by their order value, and those without one go last. For example,
			// orders 2, null, 1 come out as 1, 2, null.
			link.getIndexes().stream()
					.sorted(Comparator.comparing(LinkIndex::getOrder, Comparator.nullsLast(Comparator.naturalOrder())))
					.forEach(index -> alIndecies.add(DBManagement.toLinkIndexTable(index)));
		}
		return alIndecies;
	}
}
