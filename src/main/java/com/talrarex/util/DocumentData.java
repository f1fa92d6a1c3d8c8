package com.talrarex.util;

import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.WfDocument;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Dane dokumentu z archiwum: identyfikatory, daty, prawa, kontekst procesu i wartosci indeksow.
 */
@Getter
@Setter
public class DocumentData implements Serializable {

	private static final long serialVersionUID = 1L;

	/** id rekordu dokumentu w tabeli klasy dokumentow (pm_idx000{klasa}) */
	private long lDocumentId;

	/** id pliku */
	private long lFileId;

	private Long lDocClassId;

	private String lDocClassName;

	/** przetlumaczona nazwa klasy dokumentow */
	private String docClassViewName;

	/** data waznosci (sformatowana) */
	private String sExpiretionDate = "";

	/** data dokumentu (sformatowana) */
	private String sDocumentDate = "";

	/** 0 - dokument wazny, inna wartosc - przeterminowany */
	private int iExpired;

	/** prawa uzytkownika do dokumentu */
	private long lDocumentRights;

	private String sProcessId;

	private String sActivityId;

	/** wartosci indeksow */
	private List<IndexData> alIndecies = new ArrayList<IndexData>();

	public DocumentData() {
	}

	public DocumentData(long documentId, long fileId, String expiretionDate, String documentDate, int expired) {
		this.lDocumentId = documentId;
		this.lFileId = fileId;
		this.sExpiretionDate = expiretionDate;
		this.sDocumentDate = documentDate;
		this.iExpired = expired;
	}

	/**
	 * Z wiersza tabeli indeksow klasy dokumentow (kolumny id, fileid, expiretion_date, expired).
	 */
	public DocumentData(Map<String, Object> idxData) {
		this.lDocumentId = toLong(idxData.get("id"));
		this.lFileId = toLong(idxData.get("fileid"));
		Object expiretionDate = idxData.get("expiretion_date");
		this.sExpiretionDate = expiretionDate instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) expiretionDate) : "";
		Object expired = idxData.get("expired");
		this.iExpired = expired instanceof Number ? ((Number) expired).intValue() : 0;
	}

	/**
	 * Z dokumentu archiwum wraz z wartosciami jego indeksow.
	 */
	public DocumentData(WfDocument document) {
		this.lDocumentId = toLong(document.getId());
		this.lFileId = toLong(document.getFileId());
		this.lDocClassId = document.getDocumentClassId();
		this.iExpired = document.isExpired() ? 1 : 0;
		this.sExpiretionDate = document.getExpirationDate() != null ? new SimpleDateFormat("yyyy-MM-dd").format(document.getExpirationDate()) : "";
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		if (document.getIndexes() != null) {
			for (IndexInfo index : document.getIndexes()) {
				Object value = index.getValue();
				String sValue;
				if (value == null) {
					sValue = "";
				} else if (value instanceof Date) {
					sValue = dateFormat.format((Date) value);
				} else {
					sValue = String.valueOf(value);
				}
				IndexData indexData = new IndexData(index.getId(), sValue);
				indexData.setName(index.getName());
				alIndecies.add(indexData);
			}
		}
	}

	private static long toLong(Object value) {
		return value instanceof Number ? ((Number) value).longValue() : 0L;
	}
}
