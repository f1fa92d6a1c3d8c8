package com.valdador.pwfl.license;

import com.talrarex.util.SessionManager;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.license.exceptions.DateBeforeException;
import com.valdador.pwfl.license.exceptions.DateExpiredException;
import com.valdador.pwfl.license.exceptions.DatesInvalidException;
import com.valdador.pwfl.license.exceptions.LicenseException;
import com.valdador.pwfl.license.exceptions.LicenseInvalidException;
import com.valdador.pwfl.license.exceptions.MacInvalidException;
import com.valdador.pwfl.license.exceptions.TooManyProcessesException;
import com.valdador.pwfl.license.exceptions.TooManyUsersException;
import com.valdador.pwfl.license.exceptions.WrongProcessesException;
import com.valdador.pwfl.license.trial.TrialLicense;
import com.valdador.pwfl.license.trial.service.TrialService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.SpringContext;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.List;

import lombok.Generated;

import org.apache.log4j.Logger;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

public class LicenseVerificator {
	@Generated
	private static final Logger log = Logger.getLogger(LicenseVerificator.class);

	private static final String SKIP_VALUE = LicenseData.getSkipValue();

	private static final TrialService trialService = (TrialService) SpringContext.getBean(TrialService.class);

	private static boolean userLimitDisabled = false;

	private static DateTimeFormatter dateAndDatetimeFormatter = new DateTimeFormatterBuilder()
			.appendOptional(DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").getParser())
			.appendOptional(DateTimeFormat.forPattern("yyyy-MM-dd").getParser()).toFormatter();

	/**
	 * Sprawdza czy licencja jest bez ograniczen
	 * 
	 * @return true - licencja bez ograniczen.
	 */
	public static boolean isLicenseUnlimited() {
		final TrialLicense trialLicense = trialService.readLicense();

		if (trialLicense.isValid()) {
			return true;
		}

		LicenseData ld = LicenseAccessor.getInstance();
		if (isParameterSkip(ld.getMaxUsers()) && isParameterSkip(ld.getExpiredDate())
				&& isParameterSkip(ld.getMaxActiveSessions()) && isParameterSkip(ld.getMaxDefProcesses())
				&& isParameterSkip(ld.getProcessesIdAsString())) {
			return true;
		}

		return false;
	}

	/**
	 * Sprawdza czy dany parametr posiada wartosc pominiecia
	 * 
	 * @param param
	 *            sprawdzany parametr
	 * @return true - parametr posiada wartosc pominiecia
	 */
	public static boolean isParameterSkip(String param) {
		if (param == null) {
			return true;
		} else if (param.equals(SKIP_VALUE)) {
			return true;
		}

		return false;
	}

	/**
	 * Sprawdza czy liczba uzytkownikow w systemie nie przekracza limitu
	 */
	public static boolean isUsersCountProper(String maxUsers) {
		final TrialLicense trialLicense = trialService.readLicense();

		if (trialLicense.isValid()) {
			return true;
		}

		if (null == maxUsers) {
			maxUsers = LicenseAccessor.getInstance().getMaxUsers();
		}

		if (maxUsers.equals(SKIP_VALUE)) {
			return true;
		}

		if (getCountAllUsers() > Integer.parseInt(maxUsers)) {
			return false;
		}

		return true;
	}

	/**
	 * Sprawdza czy mozna dodac kolejnego uzytkownika
	 */
	public static boolean isNextUserAllowed() {
		return areNextUsersAllowed(1);
	}

	/**
	 * Sprawdza czy mozliwe jest dodanie podanej liczby uzytkownikow
	 *
	 * @param numberOfUsersToAdd
	 *            liczba uzytkownikow dodawana
	 * @return true if allowed, false otherwise
	 */
	public static boolean areNextUsersAllowed(int numberOfUsersToAdd) {
		return areNextUsersAllowed(numberOfUsersToAdd, getCountAllUsers());
	}

	/**
	 * Sprawdza czy mozliwe jest dodanie podanej liczby uzytkownikow
	 *
	 * @param numberOfUsersToAdd
	 *            liczba uzytkownikow dodawana
	 * @param currentNumberOfUsers
	 *            okreslona liczba uzytkownikow w systemie
	 * @return true if allowed, false otherwise
	 */
	public static boolean areNextUsersAllowed(int numberOfUsersToAdd, long currentNumberOfUsers) {
		if (userLimitDisabled) {
			return true;
		}

		final TrialLicense trialLicense = trialService.readLicense();

		if (trialLicense.isValid()) {
			return true;
		}

		if ((LicenseAccessor.getInstance().getMaxUsers()).equals(SKIP_VALUE)) {
			return true;
		}

		if (currentNumberOfUsers + numberOfUsersToAdd <= Integer.parseInt((LicenseAccessor.getInstance()).getMaxUsers()))
			return true;

		return false;
	}

	private static long getCountAllUsers() {
		UserFinder uf = FinderFactory.getUserFinder();
		return uf.countAll();
	}

	public static boolean isNextSessionAllowed() {
		final TrialLicense trialLicense = trialService.readLicense();

		if (trialLicense.isValid()) {
			return true;
		}

		LicenseData ld = LicenseAccessor.getInstance();

		if (ld.getMaxActiveSessions() == null) {
			return true;
		} else if (ld.getMaxActiveSessions().equals(SKIP_VALUE)) {
			return true;
		} else {
			if (SessionManager.getLoggedUsers().size() < Integer.parseInt(ld.getMaxActiveSessions())) {
				return true;
			}
		}

		return false;
	}

	public static boolean shouldCheckSessionsCount() {
		final TrialLicense trialLicense = trialService.readLicense();

		if (trialLicense.isValid()) {
			return false;
		}

		String maxActiveSessions = LicenseAccessor.getInstance().getMaxActiveSessions();
		return !isParameterSkip(maxActiveSessions);
	}

	/**
	 * Check if DateExpired parameter is skipped in license file
	 *
	 * @param expiredDate
	 *            Parameter expiredDate value
	 * @return true if expiredDate==SKIP_VALUE, false otherwise
	 */
	public static boolean skipDateExpired(String expiredDate) {
		if (null == expiredDate) {
			expiredDate = LicenseAccessor.getInstance().getExpiredDate();
		}

		if (expiredDate.equals(SKIP_VALUE)) {
			return true;
		}

		return false;
	}

	/**
	 * Check if CreatedDate parameter is before system date
	 *
	 * @param sCreatedDate
	 *            Parameter CreatedDate value
	 * @return true if sCreatedDate < NOW, false otherwise
	 */
	public static boolean isSystemDateProper(String sCreatedDate) {
		if (null == sCreatedDate) {
			sCreatedDate = LicenseAccessor.getInstance().getCreatedDate();
		}

		try {
			DateTime createdDate = DateTime.parse(sCreatedDate,
					dateAndDatetimeFormatter.withZoneUTC());

			return createdDate.isBefore(DateTime.now(DateTimeZone.UTC));
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return false;
	}

	/**
	 * Check if DateExpired parameter is before current date
	 *
	 * @param sExpiredDate
	 *            Parameter ExpiredDate value
	 * @return true if sExpiredDate < CURRENT_DATE, false otherwise
	 */
	public static boolean isDateExpired(String sExpiredDate) {
		if (null == sExpiredDate) {
			sExpiredDate = LicenseAccessor.getInstance().getExpiredDate();
		}

		try {
			LocalDate expiredDate = LocalDate.parse(sExpiredDate, dateAndDatetimeFormatter);

			boolean isDateExpired = expiredDate.isBefore(LocalDate.now());
			if (isDateExpired && log.isTraceEnabled()) {
				log.trace("Licence has expired date [" + sExpiredDate + "]");
			}

			return isDateExpired;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return true;
	}

	/**
	 * Sprawdza czy kolejny proces mozna dodac
	 *
	 * @param packageToLoad
	 *            package containing new process or processes
	 * @return true - jezeli system nie przekroczyl jeszcze ilosci procesow
	 * @throws LicenseException
	 */
	public static boolean isNextProcessesAllowed(org.enhydra.shark.xpdl.elements.Package packageToLoad)
			throws LicenseException {

		final TrialLicense trialLicense = trialService.readLicense();

		if (trialLicense.isValid()) {
			return true;
		}

		validateLicense();

		if ((LicenseAccessor.getInstance().getMaxDefProcesses()).equals(SKIP_VALUE)) {
			return true;
		}

		List<String> loadedProcesses = getAllLoadedProcesses();

		int count = loadedProcesses.size();

		@SuppressWarnings("unchecked")
		List<WorkflowProcess> processesToLoad = packageToLoad.getWorkflowProcesses().toElements();
		for (WorkflowProcess process : processesToLoad) {
			if (!loadedProcesses.contains(process.getId())) {
				count++;
			}
		}

		if (count <= Integer.parseInt((LicenseAccessor.getInstance()).getMaxDefProcesses())) {
			return true;
		}

		return false;
	}

	/**
	 * Sprawdza czy ilosc procesow nie przekracza limitu
	 */
	public static boolean isDefProcessesCountProper(String maxDefProcesses) {
		if (null == maxDefProcesses) {
			maxDefProcesses = LicenseAccessor.getInstance().getMaxDefProcesses();
		}

		if (maxDefProcesses.equals(SKIP_VALUE)) {
			return true;
		}

		int count = getAllLoadedProcesses().size();

		if (count > Integer.parseInt(maxDefProcesses))
		{
			if(log.isTraceEnabled())
			{
				log.trace("W systemie jest więcej definicji procesów [" + count + "] niż pozwala na to licencja [" + maxDefProcesses + "]");
			}
			return false;
		}

		return true;
	}

	/**
	 * Sprawdza czy id wszystkich zarejestrowanych procesow zgadzaja sie z tymi
	 * zawartymi w licencji
	 */
	public static boolean isProcessesIdProper(List<String> processesId) {
		if (null == processesId) {
			processesId = LicenseAccessor.getInstance().getProcessesId();
		}

		if (processesId.size() == 1 && processesId.get(0).equals(SKIP_VALUE)) {
			return true;
		}

		List<String> loadedProcesses = getAllLoadedProcesses();

		for (String loadedProcess : loadedProcesses) {
			if (!processesId.contains(loadedProcess)) {
				if (log.isTraceEnabled()) {
					log.trace("W systemie jest proces [" + loadedProcess + "], który nie należy do listy dozwolonych procesów " + processesId);
				}

				return false;
			}
		}
		return true;
	}

	private static List<String> getAllLoadedProcesses() {
		Connection con = null;
		Statement st = null;
		ResultSet rs = null;
		List<String> processes = new ArrayList<String>();

		String sQuery = "select distinct processdefinitionid as processdefinitionid from processdefinitions";
		log.info("sQuery: " + sQuery);

		try {
			con = DBUtils.connectToDB();

			if (!con.isClosed()) {
				st = con.createStatement();
				rs = st.executeQuery(sQuery);

				while (rs.next()) {
					processes.add(rs.getString("processdefinitionid"));
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException sqle) {
					log.error(sqle.getMessage(), sqle);
				}
			}
			DBUtils.closeConnection(con);
		}

		return processes;
	}

	/**
	 * Sprawdza czy wszystkie procesy, ktore chcemy zaladowac, sa objete
	 * licencja
	 */
	public static boolean areProcessesValid(org.enhydra.shark.xpdl.elements.Package packageToLoad) {
		if (((List) LicenseAccessor.getInstance().getProcessesId()).size() == 1
				&& ((String) ((List) LicenseAccessor.getInstance().getProcessesId()).get(0)).equals(SKIP_VALUE)) {
			return true;
		}

		@SuppressWarnings("unchecked")
		List<WorkflowProcess> processesToLoad = packageToLoad.getWorkflowProcesses().toElements();
		for (WorkflowProcess process : processesToLoad) {
			if (!LicenseAccessor.getInstance().getProcessesId().contains(process.getId())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Sprawdza czy paczka z definicja procesow moze zostac zaladowana
	 *
	 * @throws LicenseException
	 */
	public static void canPackageBeLoad(org.enhydra.shark.xpdl.elements.Package packageToLoad) throws LicenseException {
		final TrialLicense trialLicense = trialService.readLicense();

		if (trialLicense.isValid()) {
			return;
		}

		if (!isNextProcessesAllowed(packageToLoad)) {
			log.warn("Licencja systemu nie pozwala na taką ilość definicji procesów w systemie.");
			throw new com.valdador.pwfl.license.exceptions.TooManyProcessesException();
		} else if (!areProcessesValid(packageToLoad)) {
			log.warn("Licencja systemu nie pozwala na procesy, które chcesz załadować.");
			throw new com.valdador.pwfl.license.exceptions.WrongProcessesException();
		}
	}

	/**
	 * Check if MacAddress parameter is proper with computer mac add.
	 *
	 * @param mac
	 *            Parameter MacAddress value
	 * @return true if there is at least one MAC address like in MacAddress
	 *         parameter, false otherwise
	 */
	public static boolean isMacProper(String mac) {
		if (null == mac) {
			mac = LicenseAccessor.getInstance().getMacAddress();
		}

		if (mac.equals(SKIP_VALUE)) {
			return true;
		}

		try {
			List<String> visitedMacAddresses = new ArrayList<String>();

			Enumeration<NetworkInterface> nis;
			nis = NetworkInterface.getNetworkInterfaces();

			while (nis.hasMoreElements()) {
				String macAddress = getMacAddressAsString(nis.nextElement());
				visitedMacAddresses.add(macAddress);
				if (macAddress.equalsIgnoreCase(mac)) {
					return true;
				}
			}

			if (log.isTraceEnabled()) {
				log.trace("None of network interfaces matches MAC address [" + mac + "]");
				log.trace("Visited MAC addresses: " + visitedMacAddresses);
			}

		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}

		return false;
	}

	private static byte[] getMacAddress(NetworkInterface ni) throws SocketException {
		byte[] mac = null;
		if (ni != null)
			mac = ni.getHardwareAddress();
		return mac;
	}

	private static String getMacAddressAsString(NetworkInterface ni) throws SocketException, NullPointerException {
		Formatter formatter = new Formatter();
		byte[] mac = getMacAddress(ni);
		if (mac != null) {
			for (int i = 0; i < mac.length; i++) {
				formatter.format("%02X%s", new Object[] { Byte.valueOf(mac[i]), i < mac.length - 1 ? "-" : "" });
			}
		}

		return formatter.out().toString();
	}

	/**
	 * Sprawdza czy licencja systemu jest prawidlowa
	 */
	public static boolean canLicenseBeLoad() {
		boolean isSystemDateProper = true;
		boolean isDateExpired = false;
		boolean isMacProper = true;
		boolean isLicenseValid = true;

		LicenseData ld = LicenseAccessor.getInstance();

		if (ld.getValidate()) {
			isMacProper = isMacProper(null);

			if (!skipDateExpired(null)) {
				isSystemDateProper = isSystemDateProper(null);
				isDateExpired = isDateExpired(null);
			}

			if (!isMacProper) {
				isLicenseValid = false;
				log.error("Adres MAC karty sieciowej nie zgadza się z adresem MAC, dla którego została wygenerowana licencja.");
			}
			if (!isSystemDateProper) {
				isLicenseValid = false;
				log.error("Data systemowa jest wcześniejsza niż data wygenerowania licencji.");
			}
			if (isDateExpired) {
				isLicenseValid = false;
				log.error("Licencja czasowa wygasła.");
			}
		} else {
			isLicenseValid = false;
			log.error("Wystąpiły problemy z licencją systemu");
		}
		return isLicenseValid;
	}

	/**
	 * Sprawdza czy dane z licencji moga zostac zaladowane
	 *
	 * @param parameters
	 *            parametry licencji, ktore chcemy zaladowac
	 */
	public static String canLicenseBeLoaded(List<String> parameters) {
		try {
			canLicenseBeLoad(parameters);
		} catch (LicenseException e) {
			log.warn(e.getMessage());
			return e.getMessageTranslated();
		}

		return "";
	}

	/**
	 * Sprawdza czy licencja moze zostac zaladowana
	 *
	 * @param parameters
	 *            zawartosc licencji, ktora chcemy zaladowac
	 */
	public static void canLicenseBeLoad(List<String> parameters) throws LicenseException {
		if (!skipDateExpired(parameters.get(5))) {
			if (isDateExpired(parameters.get(5))) {
				throw new com.valdador.pwfl.license.exceptions.DateExpiredException();
			}

			if (!isSystemDateProper(parameters.get(4))) {
				throw new com.valdador.pwfl.license.exceptions.DateBeforeException();
			}
		}

		if (!isMacProper(parameters.get(1))) {
			throw new com.valdador.pwfl.license.exceptions.MacInvalidException();
		}

		if (!isUsersCountProper(parameters.get(2))) {
			throw new com.valdador.pwfl.license.exceptions.TooManyUsersException();
		}

		if (!isDefProcessesCountProper(parameters.get(6))) {
			throw new com.valdador.pwfl.license.exceptions.TooManyProcessesException();
		}

		if (!isProcessesIdProper(Arrays.asList(parameters.get(7).split(";")))) {
			throw new com.valdador.pwfl.license.exceptions.WrongProcessesException();
		}
	}

	/**
	 * Sprawdza czy licencja jest prawidlowa
	 *
	 * @param licenseData
	 *            parametry licencji
	 */
	public static void validate(LicenseData licenseData) throws LicenseException {
		if (!LicenseAccessor.getInstance().getValidate()) {
			throw new com.valdador.pwfl.license.exceptions.LicenseInvalidException();
		}
		if (!skipDateExpired(null)) {
			if (isDateExpired(null)) {
				throw new com.valdador.pwfl.license.exceptions.DateExpiredException();
			}

			if (!((LicenseAccessor.getInstance()).isDatesValid())) {
				throw new com.valdador.pwfl.license.exceptions.DatesInvalidException();
			}
		}

		if (!isMacProper(null)) {
			throw new com.valdador.pwfl.license.exceptions.MacInvalidException();
		}

		if (!isUsersCountProper(null)) {
			throw new com.valdador.pwfl.license.exceptions.TooManyUsersException();
		}

		if (!isDefProcessesCountProper(null)) {
			throw new com.valdador.pwfl.license.exceptions.TooManyProcessesException();
		}

		if (!isProcessesIdProper(null)) {
			throw new com.valdador.pwfl.license.exceptions.WrongProcessesException();
		}
	}

	/**
	 * Weryfikuje licencje przy logowaniu
	 *
	 * @return tekst bledu licencji lub pusty napis
	 */
	public static String validateOnLogin() {
		final TrialLicense trialLicense = trialService.readLicense();

		if (trialLicense.isValid()) {
			return "";
		}

		LicenseData ld = LicenseAccessor.getInstance();

		try {
			validate(ld);
		} catch (LicenseException e) {
			log.warn(e.getMessage());
			ld.setErrorText(e.getMessageTranslated());
			ld.setIsAllBlocked(true);
			return ((LicenseData) ld).getErrorText();
		}

		ld.setIsAllBlocked(false);
		ld.setErrorText("");

		return ((LicenseData) ld).getErrorText();
	}

	public static void validateLicense() throws LicenseException {
		LicenseData ld = LicenseAccessor.getInstance();

		try {
			validate(ld);
		} catch (LicenseException e) {
			log.warn(e.getMessage());
			ld.setErrorText(e.getMessageTranslated());
			ld.setIsAllBlocked(true);
			throw e;
		}

		ld.setIsAllBlocked(false);
		ld.setErrorText("");
	}

	public static boolean compareLicense(License license) {
		if (license.getId().equals((LicenseAccessor.getInstance()).getId())) {
			return true;
		}

		return false;
	}

	public static void disableUserLimit() {
		LicenseVerificator.userLimitDisabled = true;
	}

	public static void enableUserLimit() {
		LicenseVerificator.userLimitDisabled = false;
	}
}
