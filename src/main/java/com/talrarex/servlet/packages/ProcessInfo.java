package com.talrarex.servlet.packages;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Proces pakietu na liscie procesow (PackageProcessesServlet): id, definicja, nazwa, opis, stan,
 * daty i klucz dostepu do procesu.
 */
@Getter
@Setter
public class ProcessInfo {

	private String id;

	private String procDefId;

	private String name;

	private String description;

	private String state;

	private Date created;

	private Date started;

	private Date laststatetime;

	private String key;

	public ProcessInfo(String id, String procDefId, String name, String description, String state, Date created, Date started,
			Date laststatetime) {
		this.id = id;
		this.procDefId = procDefId;
		this.name = name;
		this.description = description;
		this.state = state;
		this.created = created;
		this.started = started;
		this.laststatetime = laststatetime;
	}
}
