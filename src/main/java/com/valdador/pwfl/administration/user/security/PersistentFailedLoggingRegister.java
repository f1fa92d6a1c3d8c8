/*
 * Maps one failed login attempt for a user to a row in pm_failedloggingregister, with a
 * sequence-generated id. The user link and the attempt time are both non-null columns. Because the
 * user reference is eager, loading a row always loads its User as well.
 */
package com.valdador.pwfl.administration.user.security;

import com.valdador.pwfl.administration.user.User;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;

@NoArgsConstructor
@RequiredArgsConstructor
@Entity
@Getter
@Setter
@Table(name = "pm_failedloggingregister")
@SequenceGenerator(name = "pm_failedloggingregister_seq", sequenceName = "pm_failedloggingregister_seq")
public class PersistentFailedLoggingRegister {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO, generator = "pm_failedloggingregister_seq")
	private Long id;

	@JoinColumn(name = "userid", nullable = false)
	@NonNull
	@ManyToOne(fetch = FetchType.EAGER)
	private User user;

	@Column(nullable = false)
	private Date attemptDate;

}
