package com.valdador.plugin.dashboard;

import com.valdador.plugin.dashboard.gadget.GadgetPropertyValidator;
import com.valdador.plugin.dashboard.gadget.Layout;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.framework.Plugin;

import java.util.Map;

/**
 * Interfejs do interakcji z kafelkiem na pulpicie zdefiniowanego przez
 * {@link GadgetDefinition}.
 * <p>
 * {@code Gadget} jest przykładową instancją {@link GadgetDefinition}. {@code
 * Gadget} posiada pole <em>id</em>, które wskazuje na jedyną instancję danej
 * definicji kafelka.
 */
public interface Gadget {

	/**
	 * Pobiera identyfikator tej podpiętej instancji kafelka.
	 * <p>
	 * Identyfikator kafelka zdefiniowanego przez {@link GadgetDefinition} jest
	 * jedynie podpięty kafelek na pulpicie. Dany kafelek (identyfikowany przez pole
	 * <code>key</code>) można dodać na pulpit wiele razy. Każdy kafelek wskazuje na
	 * więcej niż jedną podpiętą instancję definicji kafelka.
	 * 
	 * @return identyfikator instancji
	 */
	Long getId();

	/**
	 * Pobiera klucz, który uniezależnia definicję kafelka jako element.
	 * <p>
	 * Klucz jest zdefiniowany ręcznie i musi być niepowtarzalny. Jeśli dany plugin
	 * definiuje więcej niż jeden kafelek, klucz dla każdego z nich musi być inny.
	 * <p>
	 * Klucz wyznacza o jakim kafelku (zawierającym np. wtyczkę) mowa. Z kolei
	 * {@link #getId()} nie determinuje typu kafelka, ale instancję podpięcia do
	 * pulpitu. Jeden kafelek = jeden klucz, ale wiele id.
	 * 
	 * @return klucz definicji kafelka
	 */
	String getKey();

	/**
	 * Pobiera reprezentację pulpitu w którym ten kafelek się znajduje.
	 * 
	 * @return pulpit, na którym znajduje się dany kafelek
	 */
	Dashboard getDashboard();

	/**
	 * Pobiera nazwę definiowaną przez {@link GadgetDefinition}.
	 * 
	 * @return nazwa definicji kafelka
	 */
	String getName();

	/**
	 * Pobiera opis definiowany przez {@link GadgetDefinition}.
	 * 
	 * @return opis definicji kafelka
	 */
	String getDescription();

	/**
	 * Plain string here, while the definition exposes a WebLink.
	 */
	String getThumbnail();

	/**
	 * Pobiera adres URL pluginu wyświetlającego w kafelku definiowanym przez
	 * {@link GadgetDefinition}.
	 * 
	 * @return adres URL do wyświetlenia pluginu
	 */
	String getUrl();

	/**
	 * Pobiera wtyczkę, która zdefiniowała ten kafelek.
	 * 
	 * @return wtyczka, która zdefiniowała kafelek
	 */
	Plugin getPlugin();

	/**
	 * Pobiera lokalizację i rozmiar tego kafelka na pulpicie.
	 * 
	 * @return lokalizacja i rozmiar
	 */
	Layout getLayout();

	/**
	 * Czy wtyczka wskazywana przez {@link #getUrl()} jest dostępna.
	 * <p>
	 * Wtyczka jest niedostępna, jeśli zwraca błąd bądź nie istnieje. Wtyczka może
	 * zwrócić błąd z różnych powodów - brak dostępu lub wewnętrzny błąd, który
	 * pozwolił stworzyć stronę i ją zwrócić.
	 * 
	 * @return flaga czy wtyczka dostępna (true), czy niedostępna (false).
	 */
	boolean isAvailable();

	/**
	 * Validator type used to check property values before they are stored.
	 */
	Class<GadgetPropertyValidator> getPropertyValidatorClass();

	/**
	 * Keyed by property name, as in Property.getName().
	 */
	Map<String, Property<?>> getProperties();

	/**
	 * Returns the untyped property; the overload below returns it as the requested Property
	 * subclass.
	 */
	Property<?> getProperty(String key);

	<T extends Property<?>> T getProperty(String key, Class<T> clazz);

	/**
	 * Script the client runs to build the gadget's configuration form.
	 */
	String getConfigurationScript();

	/**
	 * Czy ukryć obramowanie kafelka
	 */
	boolean isBorderHidden();
	
	/**
	 * Pobierz rozmiar szerokości domyślnej lub <code>NULL</code> jeśli nie ustawiony
	 */
	Integer getDefaultWidth();
}
