/*
 * Imports right definitions one at a time, each inside a Hibernate session obtained from
 * TransactionWrapper. A right is looked up by resource id, group flag and level. It is added when
 * absent; otherwise only its type is changed to match the imported one.
 */
package com.valdador.pwfl.configuration.imports.right;

import com.talrarex.database.authorization.Right;
import com.talrarex.database.authorization.RightsManager;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.List;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ConfigurationImportSystemRights {

    @Transactional
    public void importRights(List<ConfigurationDtoRight> rightsDto) {
        rightsDto
            .forEach(this::importRight);
    }

    @Transactional
    public void importRight(ConfigurationDtoRight rightDto) {
        TransactionWrapper
            .get()
            .doInHibernateTransaction((session) -> {
                // Resource id, group flag and level together identify the right, and the type is
                // the only value compared afterwards.
                Right right = RightsManager.getRight(session,rightDto.getResourceId(), rightDto.isGroup(), rightDto.getLevel());
                if(right == null) {
                    Authorization.addRight(session, rightDto.getLevel(), rightDto.getResourceId(), rightDto.isGroup());
                } else {
                    // The imported type is narrowed with byteValue before comparing and storing,
                    // and the right is written back only when the byte values differ.
                    if(!right.getType().equals(rightDto.getType().byteValue())) {
                        right.setType(rightDto.getType().byteValue());
                        RightsManager.changeRight(session, right);
                    }
                }
            });
    }
}
