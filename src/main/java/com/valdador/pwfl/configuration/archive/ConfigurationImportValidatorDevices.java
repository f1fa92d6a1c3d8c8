/*
 * Checks an imported configuration for selected devices that share a device name and reports all
 * such names in one DEVICES_DUPLICATE error with a localized message. A configuration without an
 * archive section yields an empty list.
 */
package com.valdador.pwfl.configuration.archive;

import com.valdador.pwfl.configuration.ConfigurationElementTransferValidator;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDevice;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDevicesContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidatorResult;
import com.valdador.pwfl.configuration.validators.ConfigurationTransferValidationErrorType;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.util.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ConfigurationImportValidatorDevices implements ConfigurationElementTransferValidator {

    @Override
    public List<ConfigurationElementTransferValidatorResult> validate(ConfigurationDtoRoot config) {
        List<ConfigurationElementTransferValidatorResult> errors = new ArrayList<>();
        // Only elements marked selected are checked, so unselected devices may repeat a name.
        if (config.getArchive() != null) {
            ConfigurationDtoDevicesContainer devices = config.getArchive().getDevices();
            validDevicesNameDuplicates(devices.getOnlySelectedElements(), errors);
        }
        return errors;
    }

    private void validDevicesNameDuplicates(List<ConfigurationDtoDevice> devices,
                                            List<ConfigurationElementTransferValidatorResult> errors) {
        // Each repeated name appears once in the set, and all of them are joined with commas into
        // one message argument. Two devices named "scan" and three named "fax" therefore give a
        // single error that lists both names.
        Set<String> duplicates = CollectionsUtils.findDuplicates(devices.stream().map(ConfigurationDtoDevice::getDeviceName));
        if (duplicates.size() > 0) {
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_DEVICES_DUPLICATE", String.join(",", duplicates));
            errors.add(ConfigurationElementTransferValidatorResult.error(
                    ConfigurationTransferValidationErrorType.DEVICES_DUPLICATE, msg)
            );
        }
    }

}
