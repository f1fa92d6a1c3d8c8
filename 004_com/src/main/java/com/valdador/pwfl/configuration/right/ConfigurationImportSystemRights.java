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
		// Each right is imported in turn inside one outer transaction.
		rightsDto.forEach(this::importRight);
	}

	@Transactional
	public void importRight(ConfigurationDtoRight rightDto) {
		TransactionWrapper.get().doInHibernateTransaction(session -> {
			// An existing right is matched by resource id, group flag and level; the type is not
			// part of the key.
			Right right = RightsManager.getRight(session, rightDto.getResourceId(), rightDto.isGroup(), rightDto.getLevel());
			if (right == null) {
				// The DTO type is not passed when adding, so a new right gets whatever type
				// Authorization.addRight assigns.
				Authorization.addRight(session, rightDto.getLevel(), rightDto.getResourceId(), rightDto.isGroup());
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
		Authorization.deleteRight(rightLevel, resourceId, isResourceAGroup);
	}

}
