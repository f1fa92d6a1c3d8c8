/*
 * Imports access rights from transfer DTOs into the authorization store, inside Hibernate sessions
 * opened through TransactionWrapper. Each right is matched on resource id, group flag and level. A
 * missing right is added. Because adding takes no type, the new right is then read back and its
 * type is corrected. An existing right is changed only when its stored type differs from the DTO's
 * type, so importing the same rights twice writes nothing the second time. Deletion is delegated
 * directly to Authorization.
 */
package com.valdador.pwfl.configuration.right;

import com.talrarex.database.authorization.Right;
import com.talrarex.database.authorization.RightsManager;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
public class ConfigurationImportSystemRights {

	@Transactional
	public void importRights(List<ConfigurationDtoRight> rightsDto) {
		// Each right is imported in turn. A failure on one stops the loop before the rest are
		// processed.
		rightsDto.forEach(this::importRight);
	}

	@Transactional
	public void importRight(ConfigurationDtoRight rightDto) {
		// All lookups and writes for one right share the single session passed to this callback.
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			// Level, resource id and group flag identify a right, while type is treated as a value
			// that can be updated.
			Right right = RightsManager.getRight(session, rightDto.getResourceId(), rightDto.isGroup(), rightDto.getLevel());
			if (right == null) {
				// The DTO type is not passed when adding, so it is set on the new right
				// afterwards.
				Authorization.addRight(session, rightDto.getLevel(), rightDto.getResourceId(), rightDto.isGroup());
				// The right is read back in the same session so that the type of the row just
				// added can be checked.
				Right added = RightsManager.getRight(session, rightDto.getResourceId(), rightDto.isGroup(), rightDto.getLevel());
				// The type is written only when it differs from the DTO's type, which is compared
				// after narrowing to a byte.
				if (added != null && !added.getType().equals(rightDto.getType().byteValue())) {
					added.setType(rightDto.getType().byteValue());
					RightsManager.changeRight(session, added);
				}
				log.trace("[CONFIG TRANSFER] Right {} for {} ({}) added",
						rightDto.getLevel(), rightDto.getResourceId(), rightDto.isGroup() ? "group" : "user");
			} else if (!right.getType().equals(rightDto.getType().byteValue())) {
				right.setType(rightDto.getType().byteValue());
				RightsManager.changeRight(session, right);
				log.trace("[CONFIG TRANSFER] Right type {} for right {} for ({}) changed",
						rightDto.getType(), rightDto.getLevel(), rightDto.getResourceId(), rightDto.isGroup() ? "group" : "user");
			}
		});
	}

	@Transactional
	public void deleteRights(String rightLevel, String resourceId, boolean isResourceAGroup) {
		// Only the level, resource id and group flag are given, so the type plays no part in
		// choosing what is deleted.
		Authorization.deleteRight(rightLevel, resourceId, isResourceAGroup);
	}

}
