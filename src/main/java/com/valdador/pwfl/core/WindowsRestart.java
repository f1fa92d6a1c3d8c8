/*
 * Restarts on Windows by running the executable named in the WINSW_EXECUTABLE environment variable
 * with the argument restart!, from the directory given by PWFL_HOME. It is supported only on
 * Windows when that variable is non-blank. A non-zero exit code raises
 * RestartNotSupportedException with the command's output.
 */
package com.valdador.pwfl.core;

import com.valdador.pwfl.util.Exceptions;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.springframework.stereotype.Component;
import org.zeroturnaround.exec.ProcessExecutor;
import org.zeroturnaround.exec.ProcessResult;

@Component
public class WindowsRestart implements Restart {

    @Override
    public boolean isRestartSupported() {
        return SystemUtils.IS_OS_WINDOWS && StringUtils.isNotBlank(serviceExecutable());
    }

    @Override
    public void restart() {
        // PWFL_HOME becomes the working directory of the restart command.
        File home = new File(System.getenv("PWFL_HOME"));

        Exceptions.rethrow(
            () -> {
                ProcessResult status =
                    new ProcessExecutor()
                        .command(serviceExecutable(), "restart!")
                        .directory(home)
                        .readOutput(true)
                        .execute();

                // Only exit code 0 counts as success; otherwise the captured output, decoded as
                // UTF-8, goes into the exception message.
                if (status.getExitValue() != 0) {
                    throw new RestartNotSupportedException(
                        "Restarting failed with output: " + status.getOutput().getUTF8()
                    );
                }
            },
            RestartNotSupportedException::new
        );
    }

    private String serviceExecutable() {
        return System.getenv("WINSW_EXECUTABLE");
    }
}
