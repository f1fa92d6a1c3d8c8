package com.talrarex.security.authentication;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Klasa pozwala użytkownikowi na zaimplementowanie własnych metod
 * wywoływanych podczas uwierzytelniania w systemie. Można ustawić kilka
 * punktów zaczepienia.
 */
public class AuthenticationInterceptor {
    /** Logger. */
    private static final Logger log = Logger.getLogger(AuthenticationInterceptor.class);

    /** Singleton */
    private static AuthenticationInterceptor singleton = new AuthenticationInterceptor();
    /** Klasa intercepta **/
    private static Class<AuthenticationInterceptor> interceptor = null;
    
    /** Czy interceptor jest singletonem. */
    private static boolean isSingleton;
    
    // blok statyczny pobierający z pliku konfiguracyjnego nazwę 
    // klasy interceptora
    static {
	isSingleton = SystemProperties.getBoolean(DefinedSystemParameter.AUTHENTICATION_INTERCEPTORCLASSSINGLETON);
	String interceptorClass = SystemProperties.getString(DefinedSystemParameter.AUTHENTICATION_INTERCEPTORCLASS);
	if(StringUtils.isNotBlank(interceptorClass)) {
            try {
                PlusClassLoader classLoader = new PlusClassLoader();
        	interceptor = (Class<AuthenticationInterceptor>) classLoader.loadClass(interceptorClass);
        	singleton = interceptor.newInstance();
            } catch (Exception e) {
        	log.error("Parametr 'Authentication.InterceptorClass' w pliku konfiguracyjnym jest " +
        		"niepoprawny!", e);
            }
	}
    }
    
    /**
     * Metoda zwraca interceptor.
     * @return interceptor
     */
    public static AuthenticationInterceptor getInterceptor() {
        if (isSingleton) {
            return singleton;
        } else {
            return newInstance();
        }
    }
    
    /**
     * Metoda zwraca nową instancję inteceptora.
     * @return interceptor
     */
    private static AuthenticationInterceptor newInstance() {
        try {
            if (interceptor != null) {
                return interceptor.newInstance();
            }
        } catch (Exception e) {
            log.error("Nie udało się stworzyć instancji klasy 'Authentication.InterceptorClass'!", e);
            return new AuthenticationInterceptor();            
        }
        return new AuthenticationInterceptor();
    }

    /**
     * Hook wywoływany przed autoryzacją w systemie za pomocą LDAP.
     * @param principal
     *            principal zawierający dane użytkownika
     */
    public void beforeLdapLogin(WorkflowPrincipal principal) {

    }

    /**
     * Hook wywoływany przed logowaniem użytkownika przez Single Sign On,
     *
     * LDAP, lub bezpośrednio zojoo.
     *
     * @param principal
     *            principal zawierający dane użytkownika
     * @param loginType
     *            sposób logowania
     */
    public void beforeSystemLogin(WorkflowPrincipal principal,
	    com.valdador.pwfl.administration.authentication.LoginType loginType) {
    }

    /**
     * Hook wywoływany przy odwrotnym przekształceniu nazwy użytkownika (z nazwy systemowej na
     * nazwę podaną przy logowaniu).
     */
    public void reverseBeforeSystemLogin(WorkflowPrincipal principal,
        com.valdador.pwfl.administration.authentication.LoginType loginType) {
    }

    /**
     * Hook wywoływany po udanym logowaniu do systemu.
     *
     * @param principal
     *            principal zawierający dane użytkownika
     * @param loginType
     *            sposób logowania
     */
    public void afterLogin(WorkflowPrincipal principal, com.valdador.pwfl.administration.authentication.LoginType loginType) {
    }

    /** Istniejące rodzaje logowania. */
    public static enum LoginType {
	/** Logowanie poprzez autoryzację tokenem. */
	SSO,
	/** Logowanie poprzez autoryzację za pomoca LDAPa. */
	LDAP,
	/** Logowanie poprzez podanie danych konta Sharka/Zoo/Groupware. */
	PLUSWORKFLOW
    }
}
