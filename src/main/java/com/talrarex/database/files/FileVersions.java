package com.talrarex.database.files;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Dane wersji pliku z archiwum (wiersz pm_file_versions).
 */
@Getter
@Setter
public class FileVersions {

	/**
	 * Stan wersji pliku zapisywany w kolumnie pm_file_versions.state.
	 */
	public enum State {
		/** plik pobrany do zmiany */
		STATE_EDIT,
		/** plik dostepny */
		STATE_READY
	}

	private Long id;

	private Long fileid;

	private Long parent_fileid;

	private Long version;

	private Date checkout_date;

	private Date checkin_date;

	private String checkout_user;

	private String state;

	private Date replace_date;

	private Long newest_fileid;

	private String comment;
}
