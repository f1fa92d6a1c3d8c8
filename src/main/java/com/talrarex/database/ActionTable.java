package com.talrarex.database;

import com.talrarex.util.documents.DocumentEventTypes;

import java.io.Serializable;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Akcja klasy dokumentow (wiersz pm_docclass_actions): na zdarzenie (source) wykonywany jest
 * handler typu actionType z wartosciami actionValue (np. id definicji procesu) i actionValue2
 * (mapowanie indeksow).
 */
@Entity
@Table(name = "pm_docclass_actions")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_docclass_actions_id_seq", sequenceName = "pm_docclass_actions_id_seq")
public class ActionTable implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_docclass_actions_id_seq")
	private Long id;

	@Column(name = "actionname")
	private String actionName;

	@Column(name = "actiontype")
	private String actionType;

	@Column(name = "actionvalue")
	private String actionValue;

	@Column(name = "actionvalue2", length = 4000)
	private String actionValue2;

	@Column(name = "docclassid")
	private Long docclassId;

	/** zdarzenie, na ktore reaguje akcja (zob. {@link #getSourceName(DocumentEventTypes)}) */
	@Column(name = "source")
	private String source;

	/**
	 * Wartosc kolumny source dla zdarzenia dokumentu.
	 */
	public static String getSourceName(DocumentEventTypes eventType) {
		return eventType.name();
	}
}
