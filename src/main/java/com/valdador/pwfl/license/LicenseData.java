/*
 * Holds the license values, loaded once at construction from the internal license service found in
 * the Spring context. A record must exist and the service must return exactly eight values, which
 * fill the string fields in a fixed order. A missing record, a wrong count or any exception clears
 * validate and sets isAllBlocked instead of throwing, so callers must check those flags before
 * trusting the fields. Package setters let other classes here, such as the timer task, later mark
 * dates invalid or block everything.
 */
package com.valdador.pwfl.license;

import com.valdador.pwfl.util.SpringContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class LicenseData {

	/**
	 * Record returned by the internal license service; null when none exists, which also blocks
	 * the license.
	 */
	private License license;
	
	@Getter private String clientName;
	@Getter private String macAddress;
	/**
	 * Limits and dates are kept as the raw strings read; nothing here parses them into numbers or
	 * dates.
	 */
	@Getter private String maxUsers;
	@Getter private String maxActiveSessions;
	@Getter private String createdDate;
	@Getter private String expiredDate;
	@Getter private String maxDefProcesses;
	/**
	 * Split from the eighth value; a single element equal to the skip value is read by
	 * LicenseServiceImpl as all processes licensed.
	 */
	@Getter private List<String> processesId;
	 
	/**
	 * Defaults describe a valid, unblocked license; setParameters and the package setters switch
	 * them on failure.
	 */
	@Getter private boolean isAllBlocked = false;
	@Getter private boolean isDatesValid = true;
	@Getter private boolean isFilesExists = true;
	/**
	 * Only a package setter is generated; the public read accessor is getValidate below.
	 */
	@Setter(AccessLevel.PACKAGE) private boolean validate = true;
	@Getter @Setter(AccessLevel.PACKAGE) private String errorText = "";

	/**
	 * Expected count of values from readLicenseDataFromDatabase; any other count blocks the
	 * license.
	 */
	private static final int NUMBER_OF_PARAMETERS = 8;
	private static final String VALUES_SEPARATOR = "#5@;%0&";
	private static final String DATES_SEPARATOR = ";";
	/**
	 * Stored as the lone process ID to mean every process definition is licensed.
	 */
	private static final String SKIP_VALUE = "0";
		
	/**
	 * All loading happens here, so each new instance reads the license from the database again;
	 * the trace log uses toString.
	 */
	public LicenseData() {
		setParameters();
		if (log.isTraceEnabled()) {
		    log.trace("License data: {}", this);
		}
    }

	private void setParameters() {
		try {
			// Looked up by bean name and cast, so a missing bean or wrong type throws and the
			// catch below blocks the license.
			InternalLicenseService ls = (InternalLicenseService) SpringContext.getBean("internalLicenseService");
			this.license = ls.getLicense();
			if (license == null) {
				log.error("Brak pliku licencyjnego w bazie.");
				this.validate = false;
				this.isAllBlocked = true;
			}
			// Still true here only when a record was found, so values are read only for an
			// existing record.
			if (this.validate) {
				List<String> parameters = ls.readLicenseDataFromDatabase();
				if (parameters.size() == NUMBER_OF_PARAMETERS) {
					clientName = parameters.get(0);
					macAddress = parameters.get(1);
					maxUsers = parameters.get(2);
					maxActiveSessions = parameters.get(3);
					createdDate = parameters.get(4);
					expiredDate = parameters.get(5);
					maxDefProcesses = parameters.get(6);
					// Example: "P1;P2" becomes [P1, P2], while an empty eighth value yields one
					// empty string; the copy makes the list resizable.
					processesId = new ArrayList<String>(Arrays.asList(parameters.get(7).split(DATES_SEPARATOR)));
				}
				else {
					this.validate = false;
					this.isAllBlocked = true;
				} 
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			this.validate = false;
			this.isAllBlocked = true;
		}
	}
	
	public Long getId() {
		return this.license.getId();
	}
	
	public String getExpiredDateWithoutTime(){
	    // Keeps the part before the first space, e.g. a stored "date time" value becomes just its
	    // date part; a value with no space is returned whole.
	    List<String> dateTime = new ArrayList<String>(Arrays.asList(this.expiredDate.split(" ")));
        return dateTime.get(0);
    }
	
	public String getProcessesIdAsString(){
		// Null when the values were never loaded; otherwise joins the IDs with ", ", so [P1, P2]
		// gives "P1, P2".
		if(processesId == null) return null;
		String processes = "";
		for(String process:processesId)	{
			if(processes.equals("")) processes += process;
			else processes += ", " + process;
		}
		return processes;
	}

	public boolean getValidate() {
		return this.validate;
	}

	void setIsDatesValid(boolean isDatesValid) {
		this.isDatesValid = isDatesValid;
	}

	void setIsAllBlocked(boolean isAllBlocked) {
		this.isAllBlocked = isAllBlocked;
	}
	
	/**
	 * Static accessors let other code split and recognise stored values with the same constants.
	 */
	public static String getValuesSeparator() {
		return LicenseData.VALUES_SEPARATOR;
	}
	
	public static int getNumberOfParams() {
		return LicenseData.NUMBER_OF_PARAMETERS;
	}
	
	public static String getDatesSeparator() {
		return LicenseData.DATES_SEPARATOR;
	}
	
	public static String getSkipValue() {
		return LicenseData.SKIP_VALUE;
	}
	
	/**
	 * Hand-written to list every field except the license record; the constructor's trace log uses
	 * it.
	 */
	@Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("LicenseData(");
        builder.append("clientName=");
        builder.append(this.getClientName());
        builder.append(", ");
        builder.append("macAddress=");
        builder.append(this.getMacAddress());
        builder.append(", ");
        builder.append("maxUsers=");
        builder.append(this.getMaxUsers());
        builder.append(", ");
        builder.append("maxActiveSessions=");
        builder.append(this.getMaxActiveSessions());
        builder.append(", ");
        builder.append("createdDate=");
        builder.append(this.getCreatedDate());
        builder.append(", ");
        builder.append("expiredDate=");
        builder.append(this.getExpiredDate());
        builder.append(", ");
        builder.append("maxDefProcesses=");
        builder.append(this.getMaxDefProcesses());
        builder.append(", ");
        builder.append("processesId=");
        builder.append(this.getProcessesId());
        builder.append(", ");
        builder.append("isAllBlocked=");
        builder.append(this.isAllBlocked());
        builder.append(", ");
        builder.append("isDatesValid=");
        builder.append(this.isDatesValid());
        builder.append(", ");
        builder.append("isFilesExists=");
        builder.append(this.isFilesExists());
        builder.append(", ");
        builder.append("validate=");
        builder.append(this.getValidate());
        builder.append(", ");
        builder.append("errorText=");
        builder.append(this.getErrorText());
        builder.append(")");
        return builder.toString();
    }
}
