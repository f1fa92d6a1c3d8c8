/*
 * Collects the outcome of a reorganizing run: the id of the last file handled, a running count of
 * files moved, and the ids of files that failed, which callers read through the getters.
 */
package com.valdador.pwfl.archive;

import java.util.ArrayList;
import java.util.List;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class DirectoriesReorganizeInfo {
    
    private Long lastFileId;
    private long movedSuccessfully = 0;
    private List<Long> failedIds = new ArrayList<>();

    public Long getLastFileId() {
        return lastFileId;
    }

    public long getMovedSuccessfully() {
        return movedSuccessfully;
    }

    public List<Long> getFailedIds() {
        return failedIds;
    }

    public void setLastFileId(Long lastFileId) {
        this.lastFileId = lastFileId;
    }
    
    public void addTransferSuccessful(){
        ++movedSuccessfully;
    }
    
    public void addTransferFailed(long id){
        failedIds.add(id);
    }
}
