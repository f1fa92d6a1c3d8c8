/*
 * Exposes the system identifier by reading the SYSTEM_ID parameter from the injected system
 * properties bean on every call, keeping no copy of its own, so a changed parameter shows up on
 * the next call.
 */
package com.valdador.pwfl.info;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemPropertiesBean;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Provides(SystemInfoService.class)
public class SystemInfoServiceImpl implements SystemInfoService {

    @Autowired
    private SystemPropertiesBean systemPropertiesBean;

    @Override
    public String getSystemId() {
        return this.systemPropertiesBean.getString(DefinedSystemParameter.SYSTEM_ID);
    }

}
