/*
 * Declares a store of temporary entries keyed by UUID that accepts input streams, strings or
 * objects and reads them back as streams, raw strings with name and length, or typed objects. Put
 * variants without a key return a new UUID for later reads, while keyed variants use the caller's
 * key. Entries are removed through the invalidate calls or, optionally, when the stream from
 * getStream is closed.
 */
package com.valdador.pwfl.cache;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Service to store and retrieve temporary values.
 */
public interface PlusWorkflowTempFileCache {
	/**
	 * Returns a stream over the stored file; invalidateOnClose decides whether closing the stream
	 * also removes the entry.
	 */
	public Optional<TempFileStream> getStream(UUID key, boolean invalidateOnClose);

	public Optional<TempFileValue> getRaw(UUID key);

	public <T> Optional<T> getDto(UUID key, Class<T> clazz);

	public <T> Optional<List<T>> getDtoList(UUID key, Class<T> clazz);

	/**
	 * Overload for generic targets such as parameterized lists, whose type arguments a Class
	 * cannot carry.
	 */
	public <T> Optional<T> getDto(UUID key, TypeReference<T> type);

	public UUID put(InputStream stream);

	public UUID put(String fileName, InputStream stream);

	public void put(UUID key, InputStream stream);

	public void put(UUID key, String fileName, InputStream stream);

	public UUID putRaw(String value);

	public UUID putRaw(String fileName, String value);

	public void putRaw(UUID key, String value);

	public void putRaw(UUID key, String fileName, String value);

	public UUID putDto(Object value);

	public void putDto(UUID key, Object value);

	public void invalidate(UUID key);

	public void invalidateAll();

	public void invalidateAll(Iterable<UUID> keys);

}
