/*
 * Transactional Spring service for Plus Proxy configurations that works through the DAO and uses
 * the mapper so callers only see DTOs with decrypted keys. Create and update build or change an
 * entity, validate it, persist it, and then, if it is flagged default, rewrite the flag on every
 * stored configuration so only that one keeps it. Validation failures throw
 * PlusProxyApplicationException with a localized message built from message keys. Because the
 * class is @Transactional, the persist and the flag reset happen inside one service call.
 */
package com.valdador.pwfl.administration.application.plusproxy;

import static java.util.Optional.ofNullable;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.i18n.MessageHelperBean;

import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("plusProxyApplicationService")
@Provides(PlusProxyApplicationService.class)
@Transactional
@RequiredArgsConstructor(onConstructor_ = @Autowired)
class PlusProxyApplicationServiceImpl implements PlusProxyApplicationService {

    private final PlusProxyApplicationDao dao;
    private final MessageHelperBean messageHelperBean;
    private final PlusProxyApplicationMapper mapper = new PlusProxyApplicationMapper();
    /**
     * Allows 1 to 255 ASCII letters, digits or hyphens; for example "proxy-01" matches, while
     * "proxy_01" and "" do not.
     */
    private final Pattern safeIdPattern = Pattern.compile("^[a-zA-Z0-9\\-]{1,255}$");

    @Override
    public List<PlusProxyApplicationDto> getAll() {
        return dao.getAll().stream().map(mapper::toDto).toList();
    }

    @Override
    public Optional<PlusProxyApplicationDto> findById(String id) {
        return ofNullable(dao.get(id)).map(mapper::toDto);
    }

    @Override
    public Optional<PlusProxyApplicationDto> findDefaultConfiguration() {
        return ofNullable(dao.getByField("defaultConfiguration", true)).map(mapper::toDto);
    }

    @Override
    public PlusProxyApplicationDto create(PlusProxyApplicationDto applicationDto) {
        // The duplicate check runs before mapping, so an existing id fails before the key is
        // encrypted.
        if (dao.get(applicationDto.id()) != null) {
            throw new PlusProxyApplicationException(messageHelperBean.getMessage("Konfiguracja_o_podanym_id_juz_istnieje"));
        }

        PlusProxyApplication entity = mapper.toEntity(applicationDto);
        validateEntity(entity);
        String id = dao.save(entity);

        // This runs after the save so that getAll includes the new row and it keeps the flag.
        if (entity.isDefaultConfiguration()) {
            markAsDefaultConfiguration(id);
        }

        return mapper.toDto(entity);
    }

    @Override
    public PlusProxyApplicationDto update(String id, EditPlusProxyApplicationDto updatedApplication) {
        // An unknown id raises not-found; update never creates a configuration.
        PlusProxyApplication existingEntity = ofNullable(dao.get(id)).orElseThrow(() -> new PlusProxyApplicationNotFoundException(id));

        existingEntity.setName(updatedApplication.name());
        existingEntity.setDefaultConfiguration(updatedApplication.defaultConfiguration());
        existingEntity.setUrl(updatedApplication.url());
        // Every editable field is overwritten, including the key, which this setter encrypts; the
        // id is left unchanged.
        existingEntity.setEncryptedApiKey(updatedApplication.apiKey());

        validateEntity(existingEntity);

        dao.update(existingEntity);

        // Clearing the flag here does not promote any other configuration.
        if (existingEntity.isDefaultConfiguration()) {
            markAsDefaultConfiguration(existingEntity.getId());
        }

        return mapper.toDto(existingEntity);
    }

    @Override
    public void delete(String id) {
        // Deleting an unknown id does nothing.
        ofNullable(dao.get(id)).ifPresent(dao::delete);
    }

    /**
     * Each stored row is updated. For example, with ids a, b and c and id b, a becomes false, b
     * true and c false.
     */
    private void markAsDefaultConfiguration(String id) {
        List<PlusProxyApplication> applications = dao.getAll();
        for (PlusProxyApplication otherEntity : applications) {
            otherEntity.setDefaultConfiguration(id.equals(otherEntity.getId()));
            dao.update(otherEntity);
        }
    }

    /**
     * The checks run in order and the first failure throws. A non-blank URL is trimmed on the
     * entity itself. The API key checks look at the encrypted value, so the length limit bounds
     * the ciphertext rather than the plain key.
     */
    private void validateEntity(PlusProxyApplication entity) {
        assertNotBlank("AUDIT_PARAM_APPLICATION_ID", entity.getId());
        assertMaxLength("AUDIT_PARAM_APPLICATION_ID", entity.getId(), 255);
        if (!safeIdPattern.matcher(entity.getId()).matches()) {
            throw new PlusProxyApplicationException(messageHelperBean.getMessage("Pole_moze_skladac_sie_tylko_ze_znakow_alfanumerycznych_i_myslnikow", messageHelperBean.getMessage("AUDIT_PARAM_APPLICATION_ID")));
        }

        assertNotBlank("AUDIT_PARAM_APPLICATION_NAME", entity.getName());
        assertMaxLength("AUDIT_PARAM_APPLICATION_NAME", entity.getName(), 255);
        assertNotNull("AUDIT_PARAM_APPLICATION_DEFAULT_CONFIGURATION", entity.isDefaultConfiguration());

        // A blank URL, whether null or whitespace, is accepted and left untouched.
        if (StringUtils.isNotBlank(entity.getUrl())) {
            entity.setUrl(entity.getUrl().trim());
            assertMaxLength("AUDIT_PARAM_URL_ADDRESS", entity.getUrl(), 1024);
        }

        assertMaxLength("API_Key", entity.getEncryptedApiKey(), PlusProxyApplication.API_KEY_MAX_LENGTH);
        // An empty plain key stays empty after encryptApiKey, so it fails here.
        assertNotBlank("API_Key", entity.getEncryptedApiKey());
        assertMaxLength("API_Key", entity.getEncryptedApiKey(), PlusProxyApplication.API_KEY_MAX_LENGTH);
    }

    private void assertNotBlank(String translatedFieldKey, String value) {
        if (StringUtils.isBlank(value)) {
            throw new PlusProxyApplicationException(messageHelperBean.getMessage("Pole_nie_moze_byc_puste", messageHelperBean.getMessage(translatedFieldKey)));
        }
    }

    private void assertNotNull(String translatedFieldKey, Object value) {
        if (value == null) {
            throw new PlusProxyApplicationException(messageHelperBean.getMessage("Pole_nie_moze_byc_puste", messageHelperBean.getMessage(translatedFieldKey)));
        }
    }

    private void assertMaxLength(String translatedFieldKey, String value, int maxLength) {
        // StringUtils.length gives 0 for null, so a null value passes this check.
        if (StringUtils.length(value) > maxLength) {
            throw new PlusProxyApplicationException(messageHelperBean.getMessage("Pole_jest_zbyt_dlugie", messageHelperBean.getMessage(translatedFieldKey), maxLength));
        }
    }

}
