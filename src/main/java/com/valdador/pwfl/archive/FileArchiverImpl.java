/*
 * Switches a stored file between plain and zipped form on disk and updates its record to match.
 * Each method loads the record through FileService and returns it unchanged when it is already in
 * the requested form. Otherwise it writes the new form next to the original and updates the
 * compressed flag, size and system file name. The original is deleted only after that write has
 * succeeded.
 */
package com.valdador.pwfl.archive;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.util.EditableServiceImpl;
import com.valdador.pwfl.workflow.archiver.ZipArchiverManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Slf4j
@Service("fileArchiver")
@Provides(FileArchiver.class)
public class FileArchiverImpl extends EditableServiceImpl<WfFile, Long, WfFileDao> implements FileArchiver {

    @Autowired
    private FileService fileService;

    /**
     * rollbackFor = Exception.class makes checked exceptions such as IOException roll back the
     * transaction as well.
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public WfFile compressFile(Long fileId) throws IOException {
        WfFile file = fileService.getFile(fileId);
        Assert.notNull(file, "File id: " + fileId + " not exist");

        if (file.isCompressed()) {
            return file;
        }

        File orgFile = new File(file.getFullPath());
        if (!orgFile.exists()) {
            throw new FileNotFoundException();
        }

        try (InputStream fileInputStream = new FileInputStream(orgFile);
             InputStream compressed = ZipArchiverManager.compress(fileInputStream, file)) {

            File zipFile = new File(orgFile.getAbsolutePath() + ".zip");
            FileUtils.copyInputStreamToFile(compressed, zipFile);
            file.setCompressed(true);
            file.setSize(FileUtils.sizeOf(zipFile));
            file.setSystemFileName(file.getSystemFileName() + ".zip");
        } catch (Exception e) {
            log.info("File compressing failed {}", e.getCause());
            File temp = new File(orgFile.getAbsolutePath() + ".zip");
            if (temp.isFile()) {
                temp.delete();
            }
            throw e;
        }

        // Reached only after the zip has been written and both streams closed, so the plain copy
        // is removed last.
        orgFile.delete();

        return file;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public WfFile uncompressFile(Long fileId) throws IOException {
        WfFile file = fileService.getFile(fileId);
        Assert.notNull(file, "File id: " + fileId + " not exist");

        if (!file.isCompressed()) {
            return file;
        }

        File orgFile = new File(file.getFullPath());

        if (!orgFile.exists()) {
            throw new FileNotFoundException();
        }

        // Strips the last four characters, the .zip suffix that compressFile adds. For example,
        // /data/a.pdf.zip becomes /data/a.pdf, and the system file name becomes a.pdf.
        String name = orgFile.getAbsolutePath().substring(0, orgFile.getAbsolutePath().length() - 4);

        try (InputStream fileInputStream = new FileInputStream(orgFile);
             InputStream uncompressed = ZipArchiverManager.uncompress(fileInputStream, file)) {

            File unzipped = new File(name);
            FileUtils.copyInputStreamToFile(uncompressed, unzipped);
            file.setCompressed(false);
            file.setSize(FileUtils.sizeOf(unzipped));
            file.setSystemFileName(unzipped.getName());
        } catch (Exception e) {
            log.info("File uncompressing failed {}", e.getCause());
            File temp = new File(name);
            if (temp.isFile()) {
                temp.delete();
            }
            throw e;
        }

        orgFile.delete();

        return file;

    }
}
