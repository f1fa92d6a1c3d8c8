package com.valdador.pwfl.archive;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Ids of the files each user has found in a document search (the search checked the user's
 * rights), so opening such a file needs no second check. Any change of rights, structure or
 * documents invalidates it all.
 */
@Component
public class DocumentSearchCache {

	private final Map<String, Set<Long>> fileIdsByUser = new ConcurrentHashMap<>();

	public void put(String userName, Collection<Long> fileIds) {
		fileIdsByUser.computeIfAbsent(userName, user -> ConcurrentHashMap.newKeySet()).addAll(fileIds);
	}

	public boolean containsFileIdForUser(String userName, Long fileId) {
		Set<Long> fileIds = fileIdsByUser.get(userName);
		return fileIds != null && fileIds.contains(fileId);
	}

	public void invalidateAll() {
		fileIdsByUser.clear();
	}
}
