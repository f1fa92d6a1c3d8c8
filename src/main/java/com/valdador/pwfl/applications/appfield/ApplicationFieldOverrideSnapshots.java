/*
 * Creates, once per application and field definition, a stored override whose config is a snapshot
 * of the definition's settings at creation time. ensureSnapshot looks up an existing override by
 * the application and definition ids and saves a new one only when none is found; snapshotConfig
 * chooses what config the new override starts with.
 */
package com.valdador.pwfl.applications.appfield;

import com.valdador.pwfl.applications.appfield.dao.ApplicationFieldOverrideDao;
import com.valdador.pwfl.applications.appfield.entity.ApplicationFieldDefinition;
import com.valdador.pwfl.applications.appfield.entity.ApplicationFieldOverride;
import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.applications.application.entity.Application;

public final class ApplicationFieldOverrideSnapshots {

    private ApplicationFieldOverrideSnapshots() {
    }

    public static void ensureSnapshot(ApplicationFieldOverrideDao fieldOverrideDao,
                                      Application application,
                                      ApplicationFieldDefinition fieldDefinition) {
        // Missing input or a definition without an id ends the call quietly, without a lookup or a
        // save.
        if (application == null || fieldDefinition == null || fieldDefinition.getId() == null) {
            return;
        }
        ApplicationFieldOverride existing = fieldOverrideDao.findByApplicationIdAndFieldDefinitionId(
            application.getId(),
            fieldDefinition.getId()
        );
        // An override that already exists is left as it is, so repeated calls neither create
        // duplicates nor reset its config to the definition's current values.
        if (existing != null) {
            return;
        }
        ApplicationFieldOverride created = new ApplicationFieldOverride();
        created.setApplication(application);
        created.setFieldDefinition(fieldDefinition);
        created.setConfig(snapshotConfig(fieldDefinition));
        fieldOverrideDao.save(created);
    }

    private static ApplicationFieldConfig snapshotConfig(ApplicationFieldDefinition fieldDefinition) {
        // OBJECT, GROUP, IMAGE, USER_AVATAR and PROCESS_BUTTON fields do not copy the definition's
        // config; they start from the fixed object-field defaults instead.
        if (fieldDefinition.getFieldType() == FieldType.OBJECT
                || fieldDefinition.getFieldType() == FieldType.GROUP
                || fieldDefinition.getFieldType() == FieldType.IMAGE
                || fieldDefinition.getFieldType() == FieldType.USER_AVATAR
                || fieldDefinition.getFieldType() == FieldType.PROCESS_BUTTON) {
            return ApplicationFieldConfig.objectFieldOverridableDefaults();
        }
        // Every other field type takes its snapshot from the definition's own config through
        // snapshotOverridableConfig.
        return ApplicationFieldConfig.snapshotOverridableConfig(fieldDefinition.getConfig());
    }
}
