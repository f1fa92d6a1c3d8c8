package com.talrarex.database;

import lombok.Getter;
import lombok.Setter;

/**
 * Indeks zestawu dokumentow (linku) w postaci uzywanej przez starsze akcje: id, id linku, nazwa,
 * opis, typ i wartosci (lista wartosci indeksu).
 */
@Getter
@Setter
public class LinkIndexTable
{
	private Long id;

	private Long linkId;

	private String indexName;

	private String indexDescription;

	private String indexType;

	private String indexValues;

	/**
	 * Ustawia dane indeksu podane w formularzu.
	 */
	public void setLinkIndexTable(Long linkId, String indexName, String indexDescription, String indexType, String indexValues)
	{
		this.linkId = linkId;
		this.indexName = indexName;
		this.indexDescription = indexDescription;
		this.indexType = indexType;
		this.indexValues = indexValues;
	}
}
