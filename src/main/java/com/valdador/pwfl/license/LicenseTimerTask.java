/*
 * A TimerTask that watches for the system clock being set back and for changes to the stored
 * license record. When no valid trial exists, the shared LicenseData is still valid and date
 * checks are not skipped, it loads the newest License row and confirms it through
 * LicenseVerificator. It then decrypts the dates field and compares the stored last-check time
 * with now. A later current time rewrites the field; an earlier one marks dates invalid; a
 * missing, mismatched or malformed record blocks everything through LicenseData's package setters.
 */
package com.valdador.pwfl.license;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.license.trial.TrialLicense;
import com.valdador.pwfl.license.trial.service.TrialService;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.SpringContext;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;

public class LicenseTimerTask extends TimerTask {

	private Logger log = Logger.getLogger(LicenseTimerTask.class);
	/**
	 * Resolved once at class load, so the Spring context must be ready before this class is first
	 * used.
	 */
	private static TrialService trialService = SpringContext.getBean(TrialService.class);
	
	@Override
	public void run() {
		TrialLicense trialLicense = trialService.readLicense();
		if (!trialLicense.isValid()) {
			// Once validate is false, later runs do nothing, since nothing here sets it back to
			// true.
			if ((LicenseAccessor.getInstance().getValidate()) && (!LicenseVerificator.skipDateExpired(null))) {
				checkDates();
			}
		}
	}
	
	private void checkDates() {
		try {
			LicenseData ld = LicenseAccessor.getInstance();
			License license = new License();
			QueryExecutor qe = SpringContext.getBean(QueryExecutor.class);
			DetachedCriteria dc = DetachedCriteria.forClass(License.class);
			dc.addOrder(Order.desc("id"));
			// Newest record first by descending id, limited to one row; the query runs a second
			// time to fetch that row.
			if (!qe.findByCriteria(dc, 0, 1).isEmpty()) {
				license = (License) qe.findByCriteria(dc, 0 , 1).get(0);
				if (LicenseVerificator.compareLicense(license)) {
					byte[] dateByte = license.getDates();
					// Bytes are turned into text with the platform default charset, the same one
					// getBytes uses when the field is written below.
					String sDate = new String(dateByte);
					sDate = TextCipher.decrypt(sDate);
					List<String> dates = Arrays.asList(sDate.split(LicenseData.getDatesSeparator()));
					// The field must hold exactly two values, creation time and last-check time,
					// and the first must equal LicenseData's createdDate; anything else counts as
					// modified.
					if ((dates.size() == 2) && (dates.get(0).equals(ld.getCreatedDate()))) {
						Calendar lastDate = getDate(dates.get(1));
						Calendar currentDate = getCurrentDate();
						// after is strict, so a current time equal to the stored one is also
						// treated as the clock being set back.
						if (currentDate.after(lastDate)) {
							ld.setIsDatesValid(true);
							// Stores creation time plus now, so the next run compares against this
							// run's time, encrypted the same way it was decrypted.
							sDate = dates.get(0) + LicenseData.getDatesSeparator() + getFormattedDate(currentDate);
							sDate = TextCipher.encrypt(sDate);
							dateByte = sDate.getBytes();
							license.setDates(dateByte);
							qe.update(license);
						}
						else {
							ld.setIsDatesValid(false);
							log.error("Data systemowa została cofnięta.");
							if (log.isTraceEnabled()) {
								log.trace("Wykryto cofnięcie daty systemowej - obecna data [" + getFormattedDate(currentDate) + "] jest przed datą ostatniego sprawdzenia licencji [" + dates.get(1) + "]");
							}
						}
					}
					else {
						ld.setValidate(false);
						ld.setIsAllBlocked(true);
						log.error("Pole z datą w tabeli z licencją zostało zmodyfikowane.");
						if (log.isTraceEnabled()) {
							if (dates.size() != 2) {
								log.trace("Informacje o dacie zapisane w licencji nie są rozmiaru 2");
							}
							else if (!dates.get(0).equals(ld.getCreatedDate())) {
								log.trace("Pierwsza data zapisana w licencji [" + dates.get(0) + "] nie jest zgodna z datą utworzenia licencji [" + ld.getCreatedDate() + "]");
							}
						}
					}
				}
				else {
					ld.setValidate(false);
					ld.setIsAllBlocked(true);
					log.error("Załadowana licencja nie zgadza się z licencją w bazie danych. Prawdopodobnie licencja została ręcznie usunięta z bazy danych.");
				}
			}
			else {
				ld.setValidate(false);
				ld.setIsAllBlocked(true);
				log.error("Brak pliku licencyjnego w bazie.");
			}
		}
		catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Same pattern getDate parses, so a written time parses back on the next run.
	 */
	private String getFormattedDate(Calendar date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date.getTime());
	}
	
	private Calendar getCurrentDate() {
		Calendar currentDate = Calendar.getInstance();
		currentDate.setTime(new Date());
		return currentDate;
	}

	/**
	 * A parse failure is logged and falls back to the moment of the call instead of failing the
	 * check.
	 */
	private Calendar getDate(String sDate) {
		Calendar cDate = Calendar.getInstance();
		Date date = new Date();
		try {
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(sDate);
		}
		catch (ParseException e) {
			log.error(e.getMessage(), e);
		}
		cDate.setTime(date);
		return cDate;
	}
}
