package com.talrarex.util;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.license.LicenseVerificator;
import com.valdador.pwfl.util.GlobalParams;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.activity.sequential.cache.SequentialActivityCache;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.http.HttpSessionEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Generated;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa monitorująca sesje użytkowników.
 */
public class SessionManager {
	
	@Generated
	private static final Logger log = LoggerFactory.getLogger(SessionManager.class);
	
	/**
	 * Nazwa atrybutu przechowujacego liste sesji uzytkownikow.
	 */
	private static final String ACTIVE_USERS = "activeUsers";

	private static final String SEARCH_FORM_CACHE = "searchFormCache";
	private static final String IS_MANUAL_LOGOUT = "isManualLogout";

	/**
	 * Mapa przechowujaca liste aktywnych sesji uzytkownika, 
	 * kluczem mapy jest nazwa uzytkownika a jej atrybutem sesje uzytkownika 
	 * zapisana w postaci id sesji.
	 */
	private static Multimap<String, String> activeUserSession = Multimaps.synchronizedListMultimap(ArrayListMultimap.create());

	/**
	 * Cache dla aktywnosci obslugiwanych sekwencyjnie
	 */
	private static SequentialActivityCache sequentialActivityCache = SpringContext.getBean(SequentialActivityCache.class);

	/**
	 * Metoda dodaje sesje użytkownika do mapy aktywnych sesji oraz do kontekstu servletu.
	 * @param event
	 * @see onDestroy
	 */
	public static void onCreate( HttpSessionEvent event ){
		HttpSession session = event.getSession();
		Map<String, HttpSession> activeUsers = getActiveUsers();
                
        activeUsers.put(session.getId(), session);
        log.info("Stworzylem sesje uzytkownika o id: ". concat(Integer.toString(session.getId().hashCode())));
	}

	/**
	 * Metoda usuwa sesję użytkownika z mapy aktywnych sesji oraz jednocześnie z kontekstu servletu.
	 * Metoda powinna zostać uruchomiona w momencie logout użytkownika lub w momencie timeoutu użytkownika
	 * @param event
	 * @see onCreate
	 */
	public static void onDestroy( HttpSessionEvent event ) {
		Date started = new Date();
		HttpSession session = event.getSession();
		Map<String, HttpSession> activeUsers = getActiveUsers();
		
		HttpSession destroyedSession = activeUsers.remove(session.getId());
		String username = (String) session.getAttribute("username");
		if(username!=null && destroyedSession!=null) {
			invalidateUserSession(username, session.getId());
			boolean isManualLogout = BooleanUtils.toBoolean(((Boolean) session.getAttribute(IS_MANUAL_LOGOUT)));
			if (!isManualLogout) {
				AuditLogout.logAudit(started, true, username);
			}
		}
		log.info("Usunąłem sesje uzytkownika o id: ". concat(Integer.toString(session.getId().hashCode())));
	}
	
	/**
	 * Dodaje sesję oraz nazwe uzytkownika do mapy aktywnych sesji.
	 * 
	 * @param session sesja użytkownika, w którym podana jest jego nazwa.
	 */
	public static void registrateUser( HttpSession session ) {
		String username = (String) session.getAttribute("username");
		String sessionId = session.getId();

		boolean singleSessionEnabled = SystemProperties.getBoolean(DefinedSystemParameter.SINGLE_SESSION);
		// jesli sesje maja byc pojedyncze i sesje z tym samym uzytkownikiem jest zarejestrowana pod innym id
		if(singleSessionEnabled && activeUserSession.containsKey(username) && !activeUserSession.get(username).contains(sessionId)) {
		
			invalidateSession(username, false);
		}
		activeUserSession.put(username, sessionId);
		log.info("Skojarzono użytkownika z sesją: ".concat(username).concat("@") .concat(Integer.toString(sessionId.hashCode())));
	}

	
	/**
	 * Usuwa sesje tego uzytkownika z kontenera
	 * 
	 * @param servletContext
	 * @param username
	 */
	public static void invalidateSession(ServletContext servletContext, String username) {
		if (activeUserSession.get(username) == null) {
			throw new IllegalArgumentException("Podany uzytkownik nie zostal zarejestrowany w sesji");
		} else {
			invalidateSession(username, false);
		}
	}

	/**
	 * Usuwa sesje uzytkownika o podanej nazwie z kontenera
	 * 
	 * @param username - nazwa uzytkownika
	 * @param force Wymusza wybicie uzytkownika, nawet gdy system nie jest skonfigurowany
	 *              w trybie pojedynczej sesji.
	 */
	public static void invalidateSession(String username, boolean force) {
		
		Collection<String> userSessionsList = activeUserSession.get(username);
		// Sprawdzamy czy uzytkownik ma jakakolwiek sesje
		if (userSessionsList == null || userSessionsList.isEmpty()) {
			return;
		}
		
		
		boolean singleSessionEnabled = SystemProperties.getBoolean(DefinedSystemParameter.SINGLE_SESSION);
		boolean isSessionsCountLimited = LicenseVerificator.shouldCheckSessionsCount();
		/**
		 * Kopia, bo podczas usuwania modyfikujemy oryginalna liste;
		 * sesje przetwarzamy od konca listy.
		 */

		for (String sessionId : Lists.reverse(new ArrayList<String>(userSessionsList))) {
			HttpSession session = getActiveUsers().get(sessionId);
			/**
			 * Pomijamy sesje, ktorych nie ma juz w mapie aktywnych sesji,
			 * oraz wszystkie, gdy nie jest wlaczona pojedyncza sesja ani ograniczona liczba sesji
			 * i nie wymuszamy wylogowania "force"
			 */
			if (session == null || (!force && !singleSessionEnabled && !isSessionsCountLimited)) {
				continue;
			}
		
			session.removeAttribute(SEARCH_FORM_CACHE);
			
			session.invalidate();
			
			invalidateUserSession(username, sessionId);
		}
	}
	/**
	 * Pobiera kolekcje użytkowników, które obecnie znajdują się w mapie użytkowników aktywnych w kontekscie.
	 * Jesli atrybut nie istnieje, tworzy go.
	 * 
	 * @return Map<String,HttpSession> kolekcja sesji uzytkowników
	 */	
	private static synchronized Map<String,HttpSession> getActiveUsers() {
            
		ServletContext servletContext = GlobalParams.getServletContext();
                
		Map<String, HttpSession> activeUsers = (Map<String, HttpSession>)servletContext.getAttribute(ACTIVE_USERS);
                
		if (activeUsers == null) {
			activeUsers = new ConcurrentHashMap<String, HttpSession>();
			servletContext.setAttribute(ACTIVE_USERS, activeUsers);
		}
                
		return activeUsers;
	}
	
	/**
	 * Sprawdza czy dany użytkownik jest zalogowany.
	 * 
	 * @param user użytkownik
	 * @return true jeśli użytkownik [@user] jest zalogowany, w przeciwnym wypadku <i>false</i>.
	 */
	public static boolean isLoggedIn(String user) {
		return activeUserSession.containsKey(user);
	}
	
	/**
	 * 
	 * @param username
	 * @param sessionId
	 * @return true jesli dana sesja jest zarejestrowana dla podanej nazwy uzytkownika
	 */
	public static boolean hasActiveSessionWithId(String username, String sessionId) {
		Collection<String> activeSessions = activeUserSession.get(username);
		return activeSessions.contains(sessionId);
	}
	
	/**
	 * Pobiera liste użytkowników, którzy obecnie są zalogowani poprzez sprawdzenie mapki aktywnych uzytkowników.
	 * 
	 * @return zestaw kluczy, czyli uzytkowników, którzy są w mapie aktywnych uzytkowników.
	 */
	public static Set<String> getLoggedUsers() {
		return activeUserSession.keySet();
	} 
	
	/**
	 * Usuwa powiazanie sesji z uzytkownikiem i czysci cache sekwencyjny
	 */
    private static void invalidateUserSession(String username, String sessionId) {
        activeUserSession.remove(username, sessionId);
        sequentialActivityCache.invalidate(sessionId);
    }
}
