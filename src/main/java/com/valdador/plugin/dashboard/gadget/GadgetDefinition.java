package com.valdador.plugin.dashboard.gadget;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.web.support.WebLink;

/**
 * Reprezentuje wyciągniętą z pliku <code>.gadget</code> przez parser definicję
 * kafelka. Nie jest to instancja klasy {@link Gadget}, tylko definicja z
 * możliwością wygenerowania takich instancji.
 * 
 */
public interface GadgetDefinition {

	/**
	 * Zwraca klucz definiowany w pliku <code>.gadget</code>.
	 * 
	 * @return klucz definicji kafelka
	 */
	String getKey();

	/**
	 * Zwraca nazwę definiowaną w pliku <code>.gadget</code>.
	 * 
	 * @return nazwa definicji kafelka
	 */
	String getName();

	/**
	 * Zwraca opis definiowany w pliku <code>.gadget</code>.
	 * 
	 * @return opis definicji kafelka
	 */
	String getDescription();

	/**
	 * Zwraca adres obrazka miniatury definiowany w pliku <code>.gadget</code>.
	 * 
	 * @return adres miniatury
	 */
	WebLink getThumbnail();

	/**
	 * Zwraca adres definiowany w pliku <code>.gadget</code> do wtyczki.
	 * 
	 * @return adres URL do wtyczki
	 */
	WebLink getUrl();

	/**
	 * Zwraca wtyczkę, która zdefiniowała ten kafelek.
	 * 
	 * @return wtyczka, która zdefiniowała ten kafelek
	 */
	Plugin getPlugin();

	/**
	 * Zwraca klasę walidatora definiowanego w pliku <code>.gadget</code>.
	 * 
	 * @return klasa walidatora kafelka
	 */
	Class<GadgetPropertyValidator> getPropertiesValidator();

	/**
	 * Zwraca definicję właściwości kafelka.
	 * 
	 * @return lista właściwości
	 */
	Property<?>[] getProperties();

	/**
	 * Source for the configuration script exposed by Gadget.getConfigurationScript.
	 */
	String getConfigurationBuildScript();

	/**
	 * Zwraca miniaturkę ikony dla kafelka
	 */
	String getThumbnailIcon();

	/**
	 * Czy ukryć obramowanie kafelka
	 */
	boolean isBorderHidden();
	
	/**
	 * Pobierz rozmiar szerokości domyślnej lub <code>NULL</code> jeśli nie ustawiony
	 */
	Integer getDefaultWidth();
}
