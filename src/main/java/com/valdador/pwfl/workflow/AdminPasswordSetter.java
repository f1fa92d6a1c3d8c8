/*
 * At startup, reads an encrypted password from config/adminpassword.txt under the
 * plusworkflow.home system property, decrypts it with TextCipher and sets it for the "admin" user.
 * An audit entry then records success or failure. The file is deleted whether or not the change
 * worked, so each dropped file is applied at most once.
 */
package com.valdador.pwfl.workflow;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.core.PlusworkflowStartupHookAdapter;
import com.valdador.pwfl.hook.annotation.Hook;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@Slf4j
@Hook
public class AdminPasswordSetter extends PlusworkflowStartupHookAdapter {

    @Autowired
    private UserService userService;

    public void startup() {
        Date started = new Date();
        try {
            // If the file is absent nothing happens at all, including no audit entry.
            File adminPassFile = new File(System.getProperty("plusworkflow.home") + "/config/adminpassword.txt");
            if (adminPassFile.exists()) {
                try (FileInputStream fis = new FileInputStream(adminPassFile)) {
                    String encryptPass = IOUtils.toString(fis, "UTF-8");
                    String newPassword = TextCipher.decrypt(encryptPass);
                    // A blank decrypted value is turned into an exception so it takes the failure
                    // path: it is logged, audited as unsuccessful, and the file is still deleted.
                    if (StringUtils.isBlank(newPassword)) {
                        throw new Exception("Hasło jest puste");
                    }
                    userService.changeUserPassword("admin", newPassword);
                    log.info("Hasło admina zostało ustawione na podstawie pliku /config/adminpassword.txt");
                    audit(started, true);
                } finally {
                    FileUtils.deleteQuietly(adminPassFile);
                }
            }
        } catch (Exception e) {
            log.info("Błąd podczas ustawiania hasła z pliku /config/adminpassword.txt: " + e.getMessage());
            audit(started, false);
        }
    }

    /**
     * Records one audit event of the startup admin-password type, spanning from the given start
     * time to now and flagged with the outcome.
     */
    private void audit(Date started, boolean success) {
        ManualAuditBuilder
                .getInstance()
                .type(AuditTypes.AUDIT_ADMIN_PASSWORD_CHANGING_ON_STARTUP)
                .started(started)
                .stopped(new Date())
                .success(success)
                .build()
                .log();
    }

}
