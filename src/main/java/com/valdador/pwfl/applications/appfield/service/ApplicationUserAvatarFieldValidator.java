/*
 * Checks the image size configured on each user-avatar field definition in a list and ignores
 * every other field type. The first out-of-range size throws a ValidationException carrying a
 * localized message from MessageHelperBean.
 */
package com.valdador.pwfl.applications.appfield.service;

import com.valdador.pwfl.applications.appfield.ApplicationFieldConfig;
import com.valdador.pwfl.applications.appfield.dto.ApplicationFieldDefinitionDto;
import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ValidationException;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor(onConstructor_ = @Autowired)
public class ApplicationUserAvatarFieldValidator {

    /**
     * Inclusive upper bound for the avatar image size read from the field config.
     */
    public static final int MAX_AVATAR_SIZE = 2000;

    private final MessageHelperBean messageHelper;

    public void validateUserAvatars(List<ApplicationFieldDefinitionDto> fields) {
        // A null or empty list passes without any checks.
        if (CollectionUtils.isEmpty(fields)) {
            return;
        }
        for (ApplicationFieldDefinitionDto dto : fields) {
            if (dto.getFieldType() != FieldType.USER_AVATAR) {
                continue;
            }
            validateUserAvatar(dto);
        }
    }

    private void validateUserAvatar(ApplicationFieldDefinitionDto dto) {
        ApplicationFieldConfig config = ApplicationFieldConfig.normalizeUserAvatarFieldConfig(dto.getConfig());
        Integer imageSize = ApplicationFieldConfig.readImageSize(config);
        // The size must be present, positive and at most MAX_AVATAR_SIZE. For example, 2000
        // passes, 2001 fails as too large, and 0 or a missing value fails as invalid.
        if (imageSize == null || imageSize <= 0) {
            throw new ValidationException(messageHelper.getMessage("User_avatar_field_size_invalid"));
        }
        if (imageSize > MAX_AVATAR_SIZE) {
            throw new ValidationException(messageHelper.getMessage("User_avatar_field_size_too_large"));
        }
    }
}
