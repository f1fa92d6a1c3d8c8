/*
 * Hibernate entity for one notification row in pm_notifications, with ids drawn from the
 * pm_notifications_id_seq sequence. getCopy builds an unsaved duplicate so the same message can be
 * stored as a separate row. compareTo orders notifications by id and puts unsaved ones first.
 */
package com.talrarex.database.notifications;

import java.io.Serializable;
import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Powiadomienie systemowe dla uzytkownika (receiver).
 */
@Entity
@Table(name = "pm_notifications")
@Getter
@Setter
@NoArgsConstructor
@SequenceGenerator(name = "pm_notifications_id_seq", sequenceName = "pm_notifications_id_seq")
public class Notification implements Serializable, Comparable<Notification> {

	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_notifications_id_seq")
	private Long id;

	/** nadawca */
	@Column(name = "sender")
	private String sender;

	/** nazwa uzytkownika odbiorcy */
	@Column(name = "receiver")
	private String receiver;

	/**
	 * The message column is mapped with length 4000.
	 */
	@Column(name = "message", length = 4000)
	private String message;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "notification_date")
	private Date date;

	/** czy odbiorca przeczytal powiadomienie */
	@Column(name = "confirmed")
	private Boolean confirmed;

	/** czy powiadomienie informuje o bledzie */
	@Column(name = "failure")
	private Boolean failure;

	/**
	 * Receiver, date, confirmed and failure stay null here and must be set separately.
	 */
	public Notification(String sender, String message) {
		this.sender = sender;
		this.message = message;
	}

	/**
	 * Kopia powiadomienia bez id (do zapisania dla kolejnego odbiorcy).
	 */
	public Notification getCopy() {
		// The copy's id stays null, so saving it inserts a new row with a fresh sequence value
		// instead of updating the source row.
		Notification copy = new Notification(sender, message);
		copy.setReceiver(receiver);
		copy.setDate(date);
		copy.setConfirmed(confirmed);
		copy.setFailure(failure);
		return copy;
	}

	/**
	 * Kolejnosc wg id (powiadomienia bez id na poczatku).
	 */
	@Override
	public int compareTo(Notification other) {
		// Two null ids compare as equal. For example, null against 5 gives -1, 5 against null
		// gives 1, and 3 against 5 gives a negative value through Long.compareTo.
		if (id == null) {
			return other.id == null ? 0 : -1;
		}
		return other.id == null ? 1 : id.compareTo(other.id);
	}
}
