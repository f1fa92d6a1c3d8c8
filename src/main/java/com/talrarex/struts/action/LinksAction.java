/*
 * Lists the document links available to the given user as table rows holding id, name and
 * description.
 */
package com.talrarex.struts.action;

import com.talrarex.database.LinkTable;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.struts.action.Action;

/**
 * Lista zestawow dokumentow (linkow).
 */
public class LinksAction extends Action
{
	/**
	 * Zestawy dokumentow, do ktorych uzytkownik ma prawa (id, nazwa, opis).
	 */
	public ArrayList<LinkTable> GetLinks(HttpServletRequest request, String userName)
	{
		ArrayList<LinkTable> alLinks = new ArrayList<LinkTable>();
		for (Link link : SpringContext.getBean(LinkService.class).getLinks(userName))
		{
			// The id is set after construction, because the constructor takes only the name and
			// description.
			LinkTable linkTable = new LinkTable(link.getName(), link.getDescription());
			linkTable.setId(link.getId());
			alLinks.add(linkTable);
		}
		return alLinks;
	}
}
