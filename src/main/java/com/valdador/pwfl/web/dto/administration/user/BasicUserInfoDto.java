/*
 * Read-only snapshot of a user's identity fields, built from a User entity with fromEntity or
 * through the Lombok builder.
 */
package com.valdador.pwfl.web.dto.administration.user;

import com.valdador.pwfl.administration.user.User;

import java.beans.ConstructorProperties;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class BasicUserInfoDto {

	private Long objectId;
	private String userName;
	private String firstName;
	private String lastName;
	private String fullName;

	private boolean anonymous;

	/**
	 * Copies each field one to one from the entity, so a null user throws NullPointerException.
	 */
	public static BasicUserInfoDto fromEntity(User user) {
		return BasicUserInfoDto.builder()
				.objectId(user.getObjectId())
				.userName(user.getUserName())
				.firstName(user.getFirstName())
				.lastName(user.getLastName())
				.fullName(user.getFullName())
				.anonymous(user.isAnonymous())
				.build();
	}

	@ConstructorProperties({ "objectId", "userName", "firstName", "lastName", "fullName", "anonymous" })
	BasicUserInfoDto(final Long objectId, final String userName, final String firstName, final String lastName, final String fullName, final boolean anonymous) {
		this.objectId = objectId;
		this.userName = userName;
		this.firstName = firstName;
		this.lastName = lastName;
		this.fullName = fullName;
		this.anonymous = anonymous;
	}
}
