package com.talrarex.security.authentication;

import com.talrarex.i18n.AbstractI18N;
import com.talrarex.security.WorkflowPrincipal;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.talrarex.util.SessionManager;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import jakarta.servlet.http.HttpSession;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

/**
 * Klasa wspólna dla uwierzytelnienia użytkownika w systemie w każdym
 * przypadku logowania
 */
public abstract class AbstractAuthenticator implements Authenticator {
	/** Klucz użytkownika z sesji */
	public final String SESSION_USER_KEY = "user";
	/** Klucz loginu z sesji */
	public final String SESSION_LOGIN_KEY = "username";
	/** Klucz hasła z sesji */
	public final String SESSION_PASSWORD_KEY = "password";
	/** Klucz domeny z sesji */
	public final String SESSION_DOMAIN_KEY = "domain";
	/** Klucz oryginalnego loginu do sesji */
	public final String SESSION_USERNAME_KEY = "originalusername";
	/** Logger */
	private static final Logger log = Logger.getLogger(AbstractAuthenticator.class);
	/** Hasło uniwersalne wyłączone. */
	protected static final String UNIVERSAL_PASSWORD_DISABLED = "DISABLED";
	/** Interceptor wywoływany przy uwierzytelniane */
	protected final AuthenticationInterceptor interceptor;
	/** Principal danego logowania. */
	protected final WorkflowPrincipal principal;
	/** Nazwa użytkownika. */
	protected final String username;
	/** Czy użytkownik zalogowany przez domenę. */
	protected boolean domainLogin;
	/** Sesja. */
	protected final HttpSession session;
	/** WOłana metoda logowania. */
	protected final LoginType loginType;
	/** Czy w nazwie użytkownika rozróżniana jest wielkość liter. */
	protected final boolean caseSensitive;

	/**
	 * Konstruktor ustawiający nazwę użytkownika oraz konwertujący ją na małe
	 * litery, zależnie od wartości pliku konfguracyjnego.
	 * 
	 * @param principal
	 *            Principal danego logowania
	 * @param session
	 *            Sesja użytkownika
	 * @param loginType
	 *            Sposób logowania
	 */
	public AbstractAuthenticator(WorkflowPrincipal principal, HttpSession session,
			LoginType loginType) {
		this.username = principal.getUsername();
		this.principal = principal;
		this.session = session;
		this.loginType = loginType;
		
		domainLogin = !principal.getDomainId().equals("plusworkflow"); 
		caseSensitive = SystemProperties.getBoolean(DefinedSystemParameter.CASE_SENSITIVE_LOGIN);
		
		if (!caseSensitive) {
			principal.setUsername(principal.getUsername().toLowerCase());
		}
		interceptor = AuthenticationInterceptor.getInterceptor();
	}

	/**
	 * Uwierzytelnia użytkownika sposobem danej klasy ({@link #canAuthenticate()}), a po
	 * powodzeniu ustawia sesję ({@link #authenticationSuccess()}).
	 *
	 * @return true jeśli użytkownik został uwierzytelniony
	 */
	@Override
	public boolean authenticate() {
		log.debug("Uwierzytelnianie użytkownika: " + principal.getUsername() + " w systemie poprzez: " + loginType);
		if (canAuthenticate()) {
			log.info("Uwierzytelniono użytkownika " + principal.getUsername() + " w systemie.");
			authenticationSuccess();
			return true;
		}
		log.info("Uwierzytelnianie użytkownika " + principal.getUsername() + " w systemie nie powiodło się");
		return false;
	}

	/**
	 * Sprawdza dane logowania właściwym dla klasy sposobem.
	 *
	 * @return true jeśli użytkownik może zostać uwierzytelniony
	 */
	protected abstract boolean canAuthenticate();

	/**
	 * Użytkownik systemu o nazwie z {@link #principal} (bez rozróżniania wielkości liter, gdy
	 * logowanie jej nie rozróżnia), zawężony przez {@link #customFilterPotentialUsers(List)}
	 * (chyba że podano hasło uniwersalne).
	 *
	 * @param onlyActive czy brać pod uwagę tylko aktywnych użytkowników
	 * @return jedyny pasujący użytkownik lub null
	 */
	protected User getUser(boolean onlyActive) {
		DetachedCriteria dc = DetachedCriteria.forClass(User.class);
		if (caseSensitive) {
			dc.add(Restrictions.eq("userName", principal.getUsername()));
		} else {
			dc.add(Restrictions.eq("userName", principal.getUsername()).ignoreCase());
		}
		List<User> users = FinderFactory.getUserFinder().findByCriteria(dc, null, null, onlyActive);
		if (!isUniversalPassword()) {
			users = customFilterPotentialUsers(users);
		}
		if (users.size() != 1) {
			log.info("Liczba pasujących użytkowników o nazwie " + principal.getUsername() + ": " + users.size());
			return null;
		}
		return users.get(0);
	}

	/**
	 * Zawęża znalezionych użytkowników (np. do tych o zgodnym haśle). Domyślnie bez zmian.
	 */
	protected List<User> customFilterPotentialUsers(List<User> users) {
		return users;
	}

	/**
	 * Nazwa użytkownika w systemie: dla logowania domenowego poprzedzona nazwą domeny
	 * ("domena/login"), w innym przypadku sam login.
	 */
	protected String getLoginJoinedWithDomain() {
		if (domainLogin) {
			return principal.getDomainName() + "/" + principal.getUsername();
		}
		return principal.getUsername();
	}

	/**
	 * Ustawia w sesji wymagane parametry i dodaje ją do SessionManagera,
	 * bo na tym etapie jest pewność że użytkowanik poprawnie uwierzytelnił
	 * i może pracować w systemie
	 */
	protected void authenticationSuccess() {
		if (session != null) {
            UserService userService = ServiceFactory.getUserService();
            session.setAttribute(SESSION_USER_KEY, userService.getUser(principal.getUsername()));
            session.setAttribute(SESSION_LOGIN_KEY, principal.getUsername());
            session.setAttribute(SESSION_USERNAME_KEY, username);
            session.setAttribute(SESSION_DOMAIN_KEY, principal.getDomainId());
            session.setAttribute(SESSION_PASSWORD_KEY, principal.getPassword());		
            SessionManager.registrateUser(session);
            AbstractI18N.removeSessionLocale(session);
        }
		
		log.debug("Wywoływanie interceptora po udanym logowaniu do systemu");
		interceptor.afterLogin(principal, loginType);
	}
	
	/**
	 * Sprawdza, czy wprowadzane hasło nie jest "hasłem uniwersalnym", co
	 * pozwala uwierzytelnić się jako dowolny użytkownik (np. 
	 * administrator)
	 * @return czy wprowadzone hasło jest hasłem uniwersalnym
	 */
	protected boolean isUniversalPassword(){
		// wartość DISABLED oznacza, że hasło uniwersalne jest wyłączone
		String universalPassword = SystemProperties.getPassword(DefinedSystemParameter.UNIVERSAL_PASSWORD);
		if(UNIVERSAL_PASSWORD_DISABLED.equalsIgnoreCase(universalPassword)){
			return false;
		}
		return principal.getPassword().equals(universalPassword);
	}
	
}
