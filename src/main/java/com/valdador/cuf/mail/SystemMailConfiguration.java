/*
 * Holds the system-wide SMTP settings as a lazily created singleton filled from system parameters.
 * The private constructor copies each parameter through the overridden setters while the static
 * instance is still null, so their read-only guard lets the values through; once getInstance
 * stores the object, every overridden setter throws IllegalStateException. setInstance lets code
 * in the same package swap in another instance, which also makes the setters of any object throw
 * from then on.
 */
package com.valdador.cuf.mail;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;

/**
 * <p>Klasa zawieraja info o konfiguracji SMTP systemu</p>
 * <p>Konfiguracja odbywa sie na podstawie parametrow systemowych</p>
 * 
 *
 */
public class SystemMailConfiguration extends MailConfiguration {
	
	/**
	 * Shared by all callers; also the flag that throwEx checks, so assigning it locks every
	 * overridden setter.
	 */
	private static SystemMailConfiguration instance;
	
	private SystemMailConfiguration(){
		String email = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_EMAIL);
        String smtpMailServer = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPMAILSERVER);
        // The port is read as a number and kept as text, e.g. 587 becomes "587".
        String smtpPort = SystemProperties.getLong(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPPORTNO).toString();
        String smtpUser = SystemProperties.getString(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPUSER);
        String password = SystemProperties.getPassword(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USERPASSWORD);
        // These Boolean values are unboxed by the boolean setters, so the three parameters must
        // have values.
        Boolean smtpAuth = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_SMTPAUTH);
        Boolean useSsl = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESSL);
        Boolean startTls = SystemProperties.getBoolean(DefinedSystemParameter.DEFAULTMAILMESSAGEHANDLER_USESTARTTLS);
        
        setHost(smtpMailServer);
        setSmtpPort(smtpPort);
        setUser(smtpUser);
        setPassword(password);
        setSmtpAuthEnabled(smtpAuth);
        setSourceMail(email);
        setSslEnabled(useSsl);
        setTlsEnabled(startTls);
	}
	
	/**
	 * Metoda zwracajaca instancje konfiguracji.
	 * 
	 * @return Instancja konfiguracji SMTP
	 */
	public static synchronized SystemMailConfiguration getInstance(){
		// Lazy creation is synchronized; parameters are read only once, so later changes to
		// system parameters are not seen.
		if(instance == null) instance = new SystemMailConfiguration();
		return instance;
	}
	
	static void setInstance(SystemMailConfiguration instance){
		// Null is rejected, so once set an instance can only be replaced, not cleared.
		if(instance == null) throw new IllegalArgumentException("Instance can't be null");
		SystemMailConfiguration.instance = instance;
	}
	
	@Override
	public void setSslEnabled(boolean sslEnabled) {
		throwEx();
		super.setSslEnabled(sslEnabled);
	}

	@Override
	public void setTlsEnabled(boolean tlsEnabled) {
		throwEx();
		super.setTlsEnabled(tlsEnabled);
	}

	@Override
	public void setSourceMail(String sourceMail) {
		throwEx();
		super.setSourceMail(sourceMail);
	}

	@Override
	public void setUser(String user) {
		throwEx();
		super.setUser(user);
	}

	@Override
	public void setPassword(String password) {
		throwEx();
		super.setPassword(password);
	}

	@Override
	public void setHost(String host) {
		throwEx();
		super.setHost(host);
	}

	@Override
	public void setSmtpPort(String smtpPort) {
		throwEx();
		super.setSmtpPort(smtpPort);
	}

	private void throwEx(){
		// The test is on the static field rather than on this object, so no setter can change any
		// instance after one is published.
		if(instance != null) throw new IllegalStateException("System configuration is read-only");
	}

	@Override
	public void setSmtpAuthEnabled(boolean smtpAuthEnabled) {
		throwEx();
		super.setSmtpAuthEnabled(smtpAuthEnabled);
	}
	
}
