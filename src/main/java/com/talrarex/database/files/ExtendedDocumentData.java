/*
 * Extends the base document record with owner, size, version, rights and search-hit data. Several
 * getters derive their result from the attached FileVersions instead of returning stored fields.
 * State and attachment labels are translated with the locale of the current request.
 */
package com.talrarex.database.files;

import com.talrarex.i18n.I18N;
import com.talrarex.util.DocumentData;
import com.valdador.pwfl.archive.DocumentAttachedToProcessStatus;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.springframework.context.i18n.LocaleContextHolder;

@Getter
@Setter
public class ExtendedDocumentData extends DocumentData {

	private String owner;
	private String description;
	private Long size;
	private FileVersions fileVersions;
	private String currentUser;

	private Date date;
	private String org_name;
	private String state;
	private float indexScore;
	private String indexBestFragment;
	private String attached_status;
	private boolean newest;

	private boolean modifyRights;
	private boolean deleteRights;

	public ExtendedDocumentData(String user) {
		currentUser = user;
		state = "";
	}

	/**
	 * @return Zwraca id wersji pliku.
	 */
	@Override
	public long getLFileId() {
		// Without version data, the id falls back to the base class value.
		return fileVersions == null ? super.getLFileId() : fileVersions.getFileid();
	}

	public boolean isNewest() {
		// Requires fileVersions to be set. The file counts as newest when its id matches the
		// newest id, or when the newest id is 0.
		boolean isNewest = fileVersions.getFileid().equals(fileVersions.getNewest_fileid());
		isNewest |= fileVersions.getNewest_fileid() == 0;
		
		return isNewest;
		
	}

	public long getSize() {
		// Unboxes size, so it must be set before this is called.
		return this.size;
	}

	public void setState(String state) {
		// state is derived from the file versions in getState(), so it is ignored here
	}

	public String getState() {
		I18N oMessage = new I18N(LocaleContextHolder.getLocale());
		// The constructor sets state to "", so the translated label is computed on the first call
		// and cached. Later calls return the same text even if the locale changes.
		if ("".equals(this.state)) {
			if (FileVersions.State.STATE_EDIT.toString().compareToIgnoreCase(fileVersions.getState()) == 0) {
				this.state = oMessage.getString("W_edycji");
			} else {
				this.state = oMessage.getString("Dostepny");
			}
		}
		return this.state;
	}

	public String getAttached_status() {
		I18N oMessage = new I18N(LocaleContextHolder.getLocale());

		String attachedStatusLabel;
		// A null or any other status yields the not-attached label, recomputed on every call.
		if (DocumentAttachedToProcessStatus.ATTACHED.name().equalsIgnoreCase(this.attached_status)) {
			attachedStatusLabel = oMessage.getString("Podlaczony_do_procesu");
		} else {

			attachedStatusLabel = oMessage.getString("Niepodlaczony_do_procesu");
		}

		return attachedStatusLabel;

	}

}
