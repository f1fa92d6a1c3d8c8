/*
 * Moves each given file into the directory that the archive storage service resolves for it, then
 * removes source directories left empty. For each file the target directory is created if absent.
 * Files already in place are skipped. Others are renamed on disk and their stored path is updated,
 * with the rename undone if the update fails. All outcomes go into one info object that lives as
 * long as the reorganizer, so results from several reorganize calls add up.
 */
package com.valdador.pwfl.archive;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class DirectoriesReorganizer {
    
    private ArchiveStorageService archiveStorageService;
    private FileService fileService;
    private Logger log;
    private DirectoriesReorganizeInfo info = new DirectoriesReorganizeInfo();
    /**
     * Holds the source directories of files moved during the current call; only these are visited
     * by the empty-directory cleanup.
     */
    private Set<String> checkedDirs = new HashSet<>();
    
    public DirectoriesReorganizer(Logger log, FileService fileService, ArchiveStorageService archiveStorageService) {
        this.log = log;
        this.fileService = fileService;
        this.archiveStorageService = archiveStorageService;
    }
    
    public void reorganize(final List<WfFile> files, final Directory dir) {
        // Reset on each call so that cleanup only visits directories touched by this batch.
        checkedDirs = new HashSet<>();

        for(final WfFile file : files) {
            try {
                String newDirPath = getNewDirPath(dir, file);
                // Paths are compared as plain strings, and the resolved path always ends with a
                // separator, so a stored path must match it exactly, trailing separator included,
                // to count as already in place.
                if(!file.getPath().equals(newDirPath)){
                    transferFile(file, newDirPath);
                }
            } catch(Exception e) {
                info.addTransferFailed(file.getId());
                log.error("File transfer error. FileId= " + file.getId() + " Error: " + e);
            } finally {
                // Set in finally so the id is recorded whether the file moved, was skipped or
                // failed.
                info.setLastFileId(file.getId());
            }
        }
        
        log.info("Deleting empty folders");
        for(String checkedDir : checkedDirs){
            try{
                deleteEmptyDirectories(checkedDir);
            } catch (Exception e){
                log.error("Delete directory error. Path=" + checkedDir + " Error: " + e);
            }
        }
    }
    
    private void transferFile(WfFile file, String newDirPath){
        String dirPath = file.getPath();
        String filePath = file.getFullPath();
        String newFilePath = newDirPath + file.getSystemFileName();
        // An existing file at the target is never overwritten; the file stays where it is and is
        // counted as failed.
        if (new File(newFilePath).isFile()){
            info.addTransferFailed(file.getId());
        } else {
            if(renameTo(filePath, newFilePath)){
                try {
                    file.setPath(newDirPath);
                    fileService.updateFile(file);
                } catch (Exception e) {
                    // Moves the file back so the disk and the stored path agree, then rethrows so
                    // that reorganize counts the file as failed.
                    renameTo(newFilePath, filePath);
                    throw e;
                }
                checkedDirs.add(dirPath);
                info.addTransferSuccessful();
            } else {
                info.addTransferFailed(file.getId());
            }
        }    
    }  
    
    private boolean renameTo(String filePath, String newFilePath){
        File fileToMove = new File(filePath);
        return fileToMove.renameTo(new File(newFilePath));
    }
    
    private String getNewDirPath(Directory dir, WfFile file){
        String newDirPath = archiveStorageService.resolveDirectoryPath(dir, file) + File.separator;
        File directory = new File(newDirPath);
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return newDirPath;
    }
    
    private void deleteEmptyDirectories(String path){
        File chDir = new File(path);
        // After an empty directory is deleted, its parent is checked and deleted the same way. For
        // example, once a/b/c is removed and a/b is left empty, the cleanup goes on to a/b, then
        // to a, while each level is empty.
        if(chDir.list().length == 0){
            File dirParent = chDir.getParentFile();
            chDir.delete();
            
            if(dirParent.list().length == 0){
                deleteEmptyDirectories(chDir.getParent());
            }
        }    
        
    }   
    
    public DirectoriesReorganizeInfo getReorganizeInfo(){
        return info;
    }
}
