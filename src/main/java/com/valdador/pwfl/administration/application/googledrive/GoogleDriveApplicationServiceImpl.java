/*
 * Stores Google Drive application configurations. Save and update both run validateEntity first
 * and then write through the DAO. When the written entity is flagged as default, they clear the
 * flag on every other stored configuration, so only that one keeps it. A duplicate id on save, or
 * any failed field check, surfaces as a GoogleDriveApplicationException carrying a translated
 * message.
 */
package com.valdador.pwfl.administration.application.googledrive;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Provides(GoogleDriveApplicationService.class)
@RequiredArgsConstructor(onConstructor = @__(@Autowired) )
public class GoogleDriveApplicationServiceImpl extends EditableServiceImpl<GoogleDriveApplication, String, GoogleDriveApplicationDao>
        implements GoogleDriveApplicationService {

    /**
     * Permits only ASCII letters, digits and hyphens, 1 to 255 characters. For example,
     * "drive-app-01" matches, while "drive app" and "drive_app" do not.
     */
    private final Pattern safeIdPattern = Pattern.compile("^[a-zA-Z0-9\\-]{1,255}$");

    private final MessageHelperBean messageHelper;

    /**
     * The DAO reaches the inherited dao field through this setter, separately from the
     * constructor-injected message helper.
     */
    @Autowired
    public void setDao(GoogleDriveApplicationDao dao) {
        this.dao = dao;
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<GoogleDriveApplication> findDefaultConfiguration(String... joins) {
        // Looks up the entity whose defaultConfiguration field is true, passing joins on to the
        // DAO. A null result becomes an empty Optional.
        return Optional.ofNullable(dao.getByField("defaultConfiguration", true, joins));
    }

    @Override
    @Transactional
    public String save(GoogleDriveApplication application) {
        // The duplicate check runs before validation, so an existing id is rejected even when the
        // rest of the entity would fail validation.
        if (dao.get(application.getId()) != null) {
            throw new GoogleDriveApplicationException(messageHelper.getMessage("Konfiguracja_o_podanym_id_juz_istnieje"));
        }
        validateEntity(application);
        String id = dao.save(application);

        // validateEntity has already rejected a null flag, so unboxing it here cannot throw a
        // NullPointerException.
        if (application.getDefaultConfiguration()) {
            markAsDefaultConfiguration(id);
        }
        return id;
    }

    @Override
    @Transactional
    public void update(GoogleDriveApplication application) {
        validateEntity(application);
        dao.update(application);

        if (application.getDefaultConfiguration()) {
            markAsDefaultConfiguration(application.getId());
        }
    }

    /**
     * Rewrites every stored configuration, setting the flag true only where the id matches.
     * Example: A is the default, then B is saved as default; afterwards A is false and B is true.
     */
    private void markAsDefaultConfiguration(String id) {
        List<GoogleDriveApplication> applications = dao.getAll();
        for (GoogleDriveApplication otherEntity : applications) {
            otherEntity.setDefaultConfiguration(id.equals(otherEntity.getId()));
            dao.update(otherEntity);
        }
    }

    /**
     * The blank check runs first, so a null or empty id throws the empty-field message before the
     * length check or the pattern is reached.
     */
    private void validateEntity(GoogleDriveApplication entity) {
        assertNotBlank("AUDIT_PARAM_APPLICATION_ID", entity.getId());
        assertMaxLength("AUDIT_PARAM_APPLICATION_ID", entity.getId(), 255);
        if (!safeIdPattern.matcher(entity.getId()).matches()) {
            throw new GoogleDriveApplicationException(messageHelper.getMessage("Pole_moze_skladac_sie_tylko_ze_znakow_alfanumerycznych_i_myslnikow", messageHelper.getMessage("AUDIT_PARAM_APPLICATION_ID")));
        }

        assertNotBlank("AUDIT_PARAM_APPLICATION_NAME", entity.getName());
        assertMaxLength("AUDIT_PARAM_APPLICATION_NAME", entity.getName(), 255);
        assertNotNull("AUDIT_PARAM_APPLICATION_DEFAULT_CONFIGURATION", entity.getDefaultConfiguration());
    }

    /**
     * The failure message is built from a fixed key plus the translated field name looked up from
     * translatedFieldKey.
     */
    private void assertNotBlank(String translatedFieldKey, String value) {
        if (StringUtils.isBlank(value)) {
            throw new GoogleDriveApplicationException(messageHelper.getMessage("Pole_nie_moze_byc_puste", messageHelper.getMessage(translatedFieldKey)));
        }
    }

    private void assertNotNull(String translatedFieldKey, Object value) {
        if (value == null) {
            throw new GoogleDriveApplicationException(messageHelper.getMessage("Pole_nie_moze_byc_puste", messageHelper.getMessage(translatedFieldKey)));
        }
    }

    /**
     * StringUtils.length counts null as 0, so a null value never fails this check; nulls are
     * caught by assertNotBlank.
     */
    private void assertMaxLength(String translatedFieldKey, String value, int maxLength) {
        if (StringUtils.length(value) > maxLength) {
            throw new GoogleDriveApplicationException(messageHelper.getMessage("Pole_jest_zbyt_dlugie", messageHelper.getMessage(translatedFieldKey), maxLength));
        }
    }

}
