/*
 * Answers whether a login may read a file, through a check in Authorization. When that check
 * denies the file, it is retried on the newest file of the same version. Both public overloads go
 * through one internal method. The two-argument overload passes a null process read right key.
 */
package com.valdador.pwfl.security.rights;

import com.talrarex.util.Authorization;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFileVersion;
import com.valdador.pwfl.util.exception.ServiceException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Provides(DocumentRightService.class)
public class DocumentRightServiceImpl implements DocumentRightService {

    @Autowired
    private FileService fileService;

    public boolean hasRightsToReadFile(String login, Long fileId) {
        return hasRightsToReadFileInternal(login, fileId, null);
    }

    public boolean hasRightsToReadFile(String login, Long fileId, String processReadRightKey) {
        return hasRightsToReadFileInternal(login, fileId, processReadRightKey);
    }

    /**
     * A null login or file id throws IllegalArgumentException before any right check runs.
     */
    private boolean hasRightsToReadFileInternal(String login, Long fileId, String processReadRightKey) {
        if(login == null) {
            throw new IllegalArgumentException("Nie podano loginu użytkownika");
        }

        if(fileId == null) {
            throw new IllegalArgumentException("Nie podano id pliku");
        }

        boolean hasRightsToReadFile = Authorization.hasRightsToReadFile(login, fileId, processReadRightKey);

        // Fallback: if file 10 is denied but its version's newest file is 12 and that is allowed,
        // the result is true. A file with no version raises ServiceException rather than returning
        // false.
        if(!hasRightsToReadFile) {
            final WfFileVersion fileVersion = fileService.getVersionForFile(fileId);
            if (fileVersion == null) {
                throw new ServiceException("Nie znaleziono pliku z id: " + fileId);
            }
            hasRightsToReadFile = Authorization.hasRightsToReadFile(login, fileVersion.getNewestFile().getId(), processReadRightKey);
        }

        return hasRightsToReadFile;
    }
}
