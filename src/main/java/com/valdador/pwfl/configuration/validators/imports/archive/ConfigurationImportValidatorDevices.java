/*
 * Rejects an import whose selected archive devices share a device name, and produces a single
 * DEVICES_DUPLICATE error that lists every duplicated name.
 */
package com.valdador.pwfl.configuration.validators.imports.archive;

import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDevice;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDevicesContainer;
import com.valdador.pwfl.configuration.validators.ConfigurationElementTransferValidator;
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

        // With no archive section there is nothing to compare, and the list comes back empty.
        if(config.getArchive() != null){
            ConfigurationDtoDevicesContainer devices = config.getArchive().getDevices();
            // Only selected devices are compared, so an unselected device may share a name with a
            // selected one without error.
            validDevicesNameDuplicates(devices.getOnlySelectedElements(), errors);
        }

        return errors;
    }

    private void validDevicesNameDuplicates(List<ConfigurationDtoDevice> devices, List<ConfigurationElementTransferValidatorResult> errors) {
        // Any non-empty set the helper returns becomes exactly one error, however many names
        // repeat; an empty set adds nothing.
        Set<String> duplicates = CollectionsUtils.findDuplicates(
                devices.stream().map(ConfigurationDtoDevice::getDeviceName));
        if(duplicates.size() > 0){
            // Names are joined with a bare comma, unlike the comma and space used by the process
            // validator.
            String msg = MessageHelper.getMessage("CONFIG_TRANSFER_IMPORT_VALIDATOR_DEVICES_DUPLICATE", new Object[]{String.join(",", duplicates)});
            errors.add(ConfigurationElementTransferValidatorResult.error(
                    ConfigurationTransferValidationErrorType.DEVICES_DUPLICATE, msg));
        }
    }
}
