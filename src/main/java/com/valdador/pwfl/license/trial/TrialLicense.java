/*
 * Holds a trial license as a list of timestamps plus disabled and empty flags, rebuilt from an
 * entity's bytes by converting them to a JSON string and deserializing it with Gson. The first
 * timestamp is the creation date that the expiry checks measure from, and updateNextDate appends
 * later ones. isValid combines four checks: not disabled, not empty, not expired, and timestamps
 * never going backwards.
 */
package com.valdador.pwfl.license.trial;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.valdador.pwfl.license.trial.deserializer.TrialLicenseDataDeserializer;
import com.valdador.pwfl.license.trial.service.TrialDataConverter;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@ToString
@Slf4j
public class TrialLicense {

	/**
	 * 60 * 60 * 1000 = 3,600,000 ms.
	 */
	public static final long UPDATE_PERIOD = 60 * 60 * 1000; // 1 godzina
	/**
	 * The 30L keeps the product in long arithmetic; 2,592,000,000 ms exceeds Integer.MAX_VALUE
	 * (2,147,483,647) and would overflow as int.
	 */
	public static final long EXPIRATION_TIME = 30L * 24 * 60 * 60 * 1000; // okres waznosci testowej licencji - 30 dni
	public static final String ISO_8601_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	
    /**
     * Ordered timestamps; index 0 is the creation date, and isDatesValid requires each entry to be
     * no earlier than the one before it.
     */
    private List<Date> nextDates = new LinkedList<>();
    private Boolean disabled;
    private Boolean empty;

    /**
     * Seeds the list with the current time so createdDate has an entry on any freshly constructed
     * instance, including disabled() and empty().
     */
    public TrialLicense() {
        nextDates.add(new Date());
        disabled = false;
        empty = false;
    }

	public static TrialLicense convert(final TrialLicenseEntity entity) {
		
		// decrypt data
		final byte[] encryptedTrialData = entity.getData();
		final String decrypted = TrialDataConverter.convert(encryptedTrialData);
		log.trace("Decrypted trial license: {}", decrypted);
		
		// deserialize data
		TrialLicense trialLicense;
		try {
			// Dates in the JSON are parsed with the ISO pattern above.
			final Gson gson = new GsonBuilder().setDateFormat(ISO_8601_DATE_TIME_FORMAT).create();
			log.trace("Trying to deserialize license with standard mapper");
			trialLicense = gson.fromJson(decrypted, TrialLicense.class);
		}
		catch (Exception e) {
			log.trace("Error occurred while trying to deserialize trial license", e);
			log.trace("Trying to deserialize trial license with fallback method");
			trialLicense = new GsonBuilder().registerTypeAdapter(Date.class, new TrialLicenseDataDeserializer()).create().fromJson(decrypted, TrialLicense.class);
		}

		log.trace("Deserialized trial license: {}", trialLicense);
		return trialLicense;
	}

    public static TrialLicense disabled() {
        final TrialLicense license = new TrialLicense();
        license.disabled = true;
        return license;
    }

    public static TrialLicense empty() {
        final TrialLicense license = new TrialLicense();
        license.empty = true;
        return license;
    }

    public void updateNextDate() {
        nextDates.add(new Date());
    }

    public boolean isDatesValid() {
        for (int i = 0; i < nextDates.size() - 1; i++) {
            final Date singleDate = nextDates.get(i);
            final Date nextDate = nextDates.get(i + 1);

            // Example: entries 10:00, 11:00, 10:30 give diffs of +60 min then -30 min, so the
            // result is false. Equal neighbours give 0 and pass.
            final long diff = nextDate.getTime() - singleDate.getTime();
            if (diff < 0) {
                return false;
            }
        }

        return true;
    }

    public boolean isExpired() {
        final long now = new Date().getTime();
        final long firstRun = createdDate().getTime();

        // Strict comparison: at exactly 30 days after creation the license is not yet expired.
        return now - firstRun > EXPIRATION_TIME;
    }

    public Date getExpireDate() {
    	final Date createdDate = createdDate();
        // A creation time of 0 ms gives an expiry date of 2,592,000,000 ms.
        final long expireDateMs = createdDate.getTime() + EXPIRATION_TIME;
        return new Date(expireDateMs);
    }
    
    public Date createdDate() {
        return nextDates.get(0);
    }

    public Boolean isDisabled() {
        return disabled;
    }
    
    public Boolean isValid() {
    	
    	// All four checks run unconditionally, not short-circuited, so the trace line can report
    	// each one.
    	final boolean isEnabled = !isDisabled(); // if not disabled
    	final boolean isNotEmpty = !isEmpty(); // and not empty
    	final boolean isNotExpired = !isExpired(); // and not expired
    	final boolean isDatesValid = isDatesValid(); // and dates are valid
    	// then trial license is valid
    	final boolean isValid = isEnabled && isNotEmpty && isNotExpired && isDatesValid;
    	
    	if (log.isTraceEnabled()) {
    		log.trace("Trial license is {} - isEnabled: {}, isNotEmpty: {}, isNotExpired: {}, isDatesValid: {}", isValid, isEnabled, isNotEmpty, isNotExpired, isDatesValid);
    	}

		 return isValid;
    }

    public Boolean isEmpty() {
        return empty;
    }
    
}
