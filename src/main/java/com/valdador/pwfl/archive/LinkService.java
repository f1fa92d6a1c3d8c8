/*
 * Declares the operations on links: reading them filtered by user rights, managing their indexes,
 * connections to document classes, read protections and per-locale translations of names and
 * descriptions. The joins arguments name associations fetched in the same query. LinkServiceImpl
 * implements it inside transactions.
 */
package com.valdador.pwfl.archive;

import com.valdador.pwfl.support.BaseFinder;
import com.valdador.pwfl.translation.configElements.LinkIndexTranslation;
import com.valdador.pwfl.translation.configElements.LinkTranslation;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

public interface LinkService extends BaseFinder<Link, Long> {

	/**
	 * Returns only the links on which the user's right check yields level 0 or 1.
	 */
	List<Link> getLinks(String username);

	List<LinkConnection> getLinkConnectionsForLink(Long linkId, String... joins);

	List<LinkConnection> getLinkConnectionsForLinkIndex(Long linkIndexId, String... joins);

	LinkIndex getLinkIndex(Long id, String... joins);

	List<LinkIndex> getAllLinkIndices();

	void updateLinkIndex(LinkIndex index);

	/**
	 * Reconciles stored connections with the list by link index id and returns the ids of saved
	 * and updated connections only; addLinkAssociations instead requires one entry per link index
	 * and no existing connections.
	 */
	List<Long> updateLinkAssociations(Long linkId, Long documentClassId, List<UpsertLinkConnectionDto> linkConnections);

	List<Long> addLinkAssociations(Long linkId, Long documentClassId, List<UpsertLinkConnectionDto> linkAssociations);

	List<LinkConnection> getConnectionsBetweenLinkAndDocumentClass(Long linkId, Long documentClassId, String... joins);

	void deleteLinkProtection(Long linkId, String username, Boolean isGroup);

	ArrayList<LinkProtection> getLinkProtections(Long linkId);

	List<LinkTranslation> getTranslationsForLocale(Locale locale, String... joins);

	List<LinkIndexTranslation> getLinkIndexTranslationsForLocale(Locale locale, String... joins);

	void deleteLinkTranslationsForLocale(Locale locale);

	void deleteLinkIndexTranslationsForLocale(Locale locale);

	Long addLinkTranslation(Long linkId, LinkTranslation linkTranslation);

	Long addLinkIndexTranslation(Long linkIndexId, LinkIndexTranslation linkIndexTranslation);

	void updateLinkTranslation(Long id, String newValue);

	void updateLinkIndexTranslation(Long id, String newValue);

	void deleteLinkTranslation(Long id);

	void deleteLinkIndexTranslation(Long id);

	/**
	 * Uses the current request locale and falls back to the link's own column when no translation
	 * exists.
	 */
	String getLinkTranslation(Long entityId, TranslatedFieldType fieldType);

	boolean hasRightsToLink(String username, Link link);

	void deleteLinkIndex(Long linkIndexId);

	Link getLink(Long linkId, String... joins);

	Link getByName(String linkName, String... joins);

	long changeLink(Link link);

	String getLinkTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale);
}
