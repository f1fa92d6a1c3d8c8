/*
 * Stores OneDrive application configurations and tests Microsoft Graph access to a OneDrive. Save
 * and update validate the entity, persist it, and, when it is flagged as default, clear the flag
 * on all other configurations. They then pass the entity to the shared GraphApiClient through
 * loadOneDriveApplication. testApplication runs a round trip on a temporary file through getDrive:
 * drive check, upload, sharing, download and delete. It collects translated success and error
 * messages into a connection result instead of throwing.
 */
package com.valdador.pwfl.administration.application.onedrive;

import com.microsoft.graph.models.DriveItem;
import com.microsoft.graph.models.DriveItemCreateLinkParameterSet;
import com.microsoft.graph.models.DriveItemInviteParameterSet;
import com.microsoft.graph.models.DriveRecipient;
import com.microsoft.graph.requests.DriveRequestBuilder;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.authentication.microsoftGraphApi.MicrosoftGraphApiAuthenticationMethod;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.microsoft.graph.GraphApiClient;
import com.valdador.pwfl.util.EditableServiceImpl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
@Provides(OneDriveApplicationService.class)
@RequiredArgsConstructor(onConstructor = @__(@Autowired) )
public class OneDriveApplicationServiceImpl extends EditableServiceImpl<OneDriveApplication, String, OneDriveApplicationDao>
        implements OneDriveApplicationService {

    /**
     * Permits only ASCII letters, digits and hyphens, 1 to 255 characters. For example,
     * "onedrive-1" matches, while "one drive" does not.
     */
    private final Pattern safeIdPattern = Pattern.compile("^[a-zA-Z0-9\\-]{1,255}$");

    /**
     * A single injected client used by every Graph call here. getDrive chooses which drive to
     * address from its authentication method and user id.
     */
    private final GraphApiClient graphApiClient;
    private final MessageHelperBean messageHelper;

    @Autowired
    public void setDao(OneDriveApplicationDao dao) {
        this.dao = dao;
    }

    /**
     * Returns an empty Optional when the DAO finds no configuration with the flag set. joins are
     * passed to the DAO unchanged.
     */
    @Transactional
    @Override
    public Optional<OneDriveApplication> findDefaultConfiguration(String... joins) {
        return Optional.ofNullable(dao.getByField("defaultConfiguration", true, joins));
    }

    /**
     * The checks go through the injected graphApiClient as currently loaded; the application
     * argument supplies only the name in the debug log. If the drive check fails, the method
     * returns at once with a single error. If the upload fails, it returns the messages so far,
     * since no item id exists for later steps. Sharing and download failures are recorded and the
     * run continues, so the delete step still removes the test file.
     */
    public OneDriveApplicationConnectionResult testApplication(OneDriveApplication application) {
        try {
            log.debug("One Drive application {} testing", application.getName());
            List<String> successMessages = new ArrayList<>();
            List<String> errorMessages = new ArrayList<>();

            // verify user drive is accessible
            try {
                verifyUserDriveAccessible(graphApiClient);
                successMessages.add(messageHelper.getMessage("GRAPH_API_ONE_DRIVE_CONNECTED_SUCCESSFUL"));
            } catch (Exception e) {
                // Reports the cause's message when a cause exists, otherwise the exception's own
                // message. Every catch block below uses the same rule.
                String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                log.error(message, e);
                return OneDriveApplicationConnectionResult.error(messageHelper.getMessage("GRAPH_API_ONE_DRIVE_NOT_CONNECTED") + ": " + message);
            }

            // create temp test file
            final String testFileName = "pwfl-test-" + System.currentTimeMillis() + ".txt";
            final String testFileContent = "plusworkflow graph api test";

            DriveItem uploadedItem;
            try {
                uploadedItem = uploadTestFile(graphApiClient, testFileName, testFileContent);
                successMessages.add(messageHelper.getMessage("GRAPH_API_ONE_DRIVE_UPLOAD_FILE_SUCCESS"));
            } catch (Exception e) {
                String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                log.error(message, e);
                errorMessages.add(messageHelper.getMessage("GRAPH_API_ONE_DRIVE_UPLOAD_FILE_FAILED") + ": " + message);
                return new OneDriveApplicationConnectionResult(successMessages, errorMessages);
            }
            // All later steps address the uploaded file by this item id rather than by its path.
            String itemId = uploadedItem.id;

            // add permisions on file
            try {
                createAnonymousViewLinkAndInvite(graphApiClient, itemId);
                successMessages.add(messageHelper.getMessage("GRAPH_API_ONE_DRIVE_PERMISSION_ADD_FILE_SUCCESS"));
            } catch (Exception e) {
                String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                log.error(message, e);
                errorMessages.add(messageHelper.getMessage("GRAPH_API_ONE_DRIVE_PERMISSION_ADD_FILE_FAILED") + ": " + message);
            }

            // verify download content
            try {
                verifyDownloadContent(graphApiClient, itemId);
                successMessages.add(messageHelper.getMessage("GRAPH_API_ONE_DRIVE_DOWNLOAD_CONTENT_FILE_SUCCESS"));
            } catch (Exception e) {
                String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                log.error(message, e);
                errorMessages.add(messageHelper.getMessage("GRAPH_API_ONE_DRIVE_DOWNLOAD_CONTENT_FILE_FAILED") + ": " + message);
            }

            // delete
            try {
                deleteItem(graphApiClient, itemId);
                successMessages.add(messageHelper.getMessage("GRAPH_API_ONE_DRIVE_DELETE_FILE_SUCCESS"));
            } catch (Exception e) {
                String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
                log.error(message, e);
                errorMessages.add(messageHelper.getMessage("GRAPH_API_ONE_DRIVE_DELETE_FILE_FAILED") + ": " + message);
            }

            return new OneDriveApplicationConnectionResult(successMessages, errorMessages);
        } catch (Exception e) {
            String message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
            log.error(message, e);
            return OneDriveApplicationConnectionResult.error(message);
        }
    }

    /**
     * A plain GET on the drive resource. Any Graph failure propagates to the caller's step
     * handler.
     */
    private void verifyUserDriveAccessible(GraphApiClient graphApiClient) {
        getDrive(graphApiClient).buildRequest().get();
    }

    /**
     * Encodes the text as UTF-8 and PUTs the bytes as the content of a file with that name under
     * the drive root. The DriveItem returned by Graph supplies the id used later.
     */
    private DriveItem uploadTestFile(GraphApiClient graphApiClient, String fileName, String content) {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        return getDrive(graphApiClient)
                .root()
                .itemWithPath(fileName)
                .content()
                .buildRequest()
                .put(bytes);
    }

    /**
     * Makes two Graph calls in sequence: first an anonymous, view-only sharing link, then a
     * read-role invitation to a fixed recipient with sign-in required and a notification sent. If
     * the link call throws, the invitation is never attempted. The created link is not kept.
     */
    private void createAnonymousViewLinkAndInvite(GraphApiClient graphApiClient, String itemId) {
        DriveItemCreateLinkParameterSet linkParams = DriveItemCreateLinkParameterSet.newBuilder()
                .withType("view")
                .withScope("anonymous")
                .build();

        getDrive(graphApiClient)
                .items(itemId)
                .createLink(linkParams)
                .buildRequest()
                .post();

        DriveRecipient recipient = new DriveRecipient();
        recipient.email = "recipient@sample-tenant.example";

        DriveItemInviteParameterSet driveItemInviteParameterSet = DriveItemInviteParameterSet.newBuilder()
                .withRecipients(List.of(recipient))
                .withRoles(List.of("read"))
                .withMessage("")
                .withSendInvitation(true)
                .withRequireSignIn(true)
                .build();

        getDrive(graphApiClient)
                .items(itemId)
                .invite(driveItemInviteParameterSet)
                .buildRequest()
                .post();
    }

    /**
     * Passes when at least one byte can be read. The bytes are not compared with the uploaded
     * text, and try-with-resources closes the stream either way.
     */
    private void verifyDownloadContent(GraphApiClient graphApiClient, String itemId) throws Exception {
        try (InputStream is = getDrive(graphApiClient)
                .items(itemId)
                .content()
                .buildRequest()
                .get()) {
            // A null stream and an empty stream both count as failure.
            if (is == null || is.read() == -1) {
                throw new IllegalStateException("empty content");
            }
        }
    }

    /**
     * Removes the test item by id. A failure here leaves the temporary file in the drive and is
     * reported only as an error message.
     */
    private void deleteItem(GraphApiClient graphApiClient, String itemId) {
        getDrive(graphApiClient)
                .items(itemId)
                .buildRequest()
                .delete();
    }

    @Override
    @Transactional
    public void update(OneDriveApplication application) {
        validateEntity(application);
        dao.update(application);

        // validateEntity has already rejected a null flag, so unboxing it here cannot throw.
        if (application.getDefaultConfiguration()) {
            markAsDefaultConfiguration(application.getId());
        }
        // Runs after persistence on every update, whether or not the entity became the default.
        graphApiClient.loadOneDriveApplication(application);
    }

    @Override
    @Transactional
    public String save(OneDriveApplication application) {
        // The duplicate check comes before validation, so an existing id is rejected whatever the
        // other fields contain.
        if (dao.get(application.getId()) != null) {
            throw new OneDriveApplicationException(messageHelper.getMessage("Konfiguracja_o_podanym_id_juz_istnieje"));
        }
        validateEntity(application);
        String id = dao.save(application);

        if (application.getDefaultConfiguration()) {
            markAsDefaultConfiguration(id);
        }
        // The client is reloaded only after the entity is stored and the default flags are
        // adjusted.
        graphApiClient.loadOneDriveApplication(application);
        return id;
    }

    /**
     * With APPLICATION_PERMISSIONS, the drive of the configured user id is addressed through
     * users(). Any other authentication method uses the signed-in user's drive through me().
     */
    private DriveRequestBuilder getDrive(GraphApiClient client) {
        if (client.getAuthenticationMethod() == MicrosoftGraphApiAuthenticationMethod.APPLICATION_PERMISSIONS) {
            return client.getGraphClient().users(client.getUserId()).drive();
        } else {
            return client.getGraphClient().me().drive();
        }
    }

    /**
     * Loads and updates every stored configuration, leaving the flag true only on the matching id.
     * Example: configurations A (default) and B, with B updated as default; A becomes false and B
     * stays true.
     */
    private void markAsDefaultConfiguration(String id) {
        List<OneDriveApplication> applications = dao.getAll();
        for (OneDriveApplication otherEntity : applications) {
            otherEntity.setDefaultConfiguration(id.equals(otherEntity.getId()));
            dao.update(otherEntity);
        }
    }

    /**
     * Field checks run in a fixed order: id, name, default flag, then directory name. The first
     * failure throws, so later fields are not reported in the same call. The directory name may be
     * up to 1024 characters, four times the limit for id and name.
     */
    private void validateEntity(OneDriveApplication entity) {
        assertNotBlank("AUDIT_PARAM_APPLICATION_ID", entity.getId());
        assertMaxLength("AUDIT_PARAM_APPLICATION_ID", entity.getId(), 255);
        if (!safeIdPattern.matcher(entity.getId()).matches()) {
            throw new OneDriveApplicationException(messageHelper.getMessage("Pole_moze_skladac_sie_tylko_ze_znakow_alfanumerycznych_i_myslnikow", messageHelper.getMessage("AUDIT_PARAM_APPLICATION_ID")));
        }

        assertNotBlank("AUDIT_PARAM_APPLICATION_NAME", entity.getName());
        assertMaxLength("AUDIT_PARAM_APPLICATION_NAME", entity.getName(), 255);
        assertNotNull("AUDIT_PARAM_APPLICATION_DEFAULT_CONFIGURATION", entity.getDefaultConfiguration());

        assertNotBlank("AUDIT_PARAM_ONE_DRIVE_DIRECTORY_NAME", entity.getDirectoryName());
        assertMaxLength("AUDIT_PARAM_ONE_DRIVE_DIRECTORY_NAME", entity.getDirectoryName(), 1024);
    }

    /**
     * Blank means null, empty or whitespace only. The message combines a fixed key with the
     * translated field name.
     */
    private void assertNotBlank(String translatedFieldKey, String value) {
        if (StringUtils.isBlank(value)) {
            throw new OneDriveApplicationException(messageHelper.getMessage("Pole_nie_moze_byc_puste", messageHelper.getMessage(translatedFieldKey)));
        }
    }

    private void assertNotNull(String translatedFieldKey, Object value) {
        if (value == null) {
            throw new OneDriveApplicationException(messageHelper.getMessage("Pole_nie_moze_byc_puste", messageHelper.getMessage(translatedFieldKey)));
        }
    }

    /**
     * StringUtils.length treats null as length 0, so this check never fails on null; the blank
     * check covers nulls.
     */
    private void assertMaxLength(String translatedFieldKey, String value, int maxLength) {
        if (StringUtils.length(value) > maxLength) {
            throw new OneDriveApplicationException(messageHelper.getMessage("Pole_jest_zbyt_dlugie", messageHelper.getMessage(translatedFieldKey), maxLength));
        }
    }

}
