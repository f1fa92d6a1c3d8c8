/*
 * Restarts the application as a systemd service. It is supported on Unix when the system property
 * plusworkflow.service.name is non-blank, and restart runs sudo systemctl restart with that name.
 * A non-zero exit code raises RestartNotSupportedException carrying the command's output.
 */
package com.valdador.pwfl.core;

import com.valdador.pwfl.util.Exceptions;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.stereotype.Component;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

@Slf4j
@Component
public class UnixRestart implements Restart {

    @Override
    public boolean isRestartSupported() {
        return SystemUtils.IS_OS_UNIX && StringUtils.isNotBlank(getServiceName());
    }

    @Override
    public void restart() {
        // The property is read again here, so restart does not rely on an earlier
        // isRestartSupported call.
        final String serviceName = getServiceName();

        Exceptions.rethrow(
            () -> {
                // execute blocks until the command exits, and readOutput(true) captures its output
                // so a failure message can include it.
                ProcessResult status =
                    new ProcessExecutor()
                        .command("sudo", "systemctl", "restart", serviceName)
                        .readOutput(true)
                        .execute();

                // Only exit code 0 counts as success; any other code reports the captured output
                // decoded as UTF-8.
                if (status.getExitValue() != 0) {
                    throw new RestartNotSupportedException(
                        "Restarting failed with output: " + status.getOutput().getUTF8()
                    );
                }
            },
            RestartNotSupportedException::new
        );
    }

    private static String getServiceName() {
        return System.getProperty("plusworkflow.service.name");
    }
}
