/*
 * JPA entity for one row in pm_translations: a message value for a key within a source bundle,
 * locale and translator scope. Ids come from the pm_translations_id_seq sequence, and source and
 * key are required columns. The value column is sized to MAX_TRANSLATION_LENGTH, and scope is
 * stored as the enum constant's name.
 */
package com.valdador.pwfl.translation;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@Getter
@Setter
@Builder
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "pm_translations")
public class TranslationEntry {

	private static final String SEQ = "pm_translations_id_seq";
	public static final int MAX_TRANSLATION_LENGTH = 1024;

	/**
	 * Property access applies to the id only, so Hibernate reads and writes it through the Lombok
	 * getter and setter while the other fields use field access.
	 */
	@Id
	@Column(nullable = false)
	@Access(AccessType.PROPERTY)
	@GeneratedValue(strategy = GenerationType.AUTO, generator = SEQ)
	@SequenceGenerator(name = SEQ, sequenceName = SEQ)
	private Long id;

	@Column(nullable = false)
	private String source;
	private String locale;
	@Column(name="translation_key", nullable = false)
	private String key;
	@Column(length = TranslationEntry.MAX_TRANSLATION_LENGTH)
	private String value;

	@Enumerated(EnumType.STRING)
	private TranslatorScope scope;

}
