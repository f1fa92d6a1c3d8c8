/*
 * Stores cache entries as files in a per-cache directory under the configured working directory,
 * where each UUID key maps to a "<key>.tmp" file holding the value bytes and a "<key>.meta" file
 * holding a UTF-8 file name. Every write variant ends in put(UUID, String, InputStream), which
 * creates the directory, copies the stream into the value file, then writes the name file; raw
 * strings and DTOs are first turned into UTF-8 or JSON bytes. Reads open the value file and return
 * an empty Optional when it cannot be opened, with getRaw decoding UTF-8 and the DTO readers
 * parsing JSON through getStream. Paths are rebuilt from the system property on every call rather
 * than kept in the instance.
 */
package com.valdador.pwfl.cache.guava;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.cache.PlusWorkflowTempFileCache;
import com.valdador.pwfl.cache.TempFileStream;
import com.valdador.pwfl.cache.TempFileValue;
import com.valdador.pwfl.cache.util.PlusWorkflowCacheException;
import com.valdador.pwfl.web.util.PlusworkflowObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The generated constructor takes only cacheId, because objectMapper is initialised inline;
 * cacheId is the subdirectory name, so two adapters built with the same id read and delete each
 * other's files.
 */
@RequiredArgsConstructor
class LocalTempFileCacheAdapter implements PlusWorkflowTempFileCache {

    private static final Logger log = LoggerFactory.getLogger(LocalTempFileCacheAdapter.class);
    /**
     * Used when a put receives no name and also when a key's .meta file cannot be read back.
     */
    private static final String DEFAULT_FILE_NAME = "file.tmp";

    /**
     * The same mapper writes DTOs in putDto and reads them in readDto, so both directions use one
     * configuration.
     */
    private final PlusworkflowObjectMapper objectMapper = new PlusworkflowObjectMapper();

    private final String cacheId;

    @Override
    public Optional<TempFileStream> getStream(UUID key, boolean invalidateOnClose) {
        try {
            // The name is looked up before the value file is opened, so a missing .meta file only
            // logs a warning and falls back to the default, while a missing value file yields an
            // empty result.
            Path valuePath = getValuePathForKey(key);
            File file = valuePath.toFile();
            String fileName = getFileNameOrDefault(key);
            final FileInputStream inputStream;
            if (invalidateOnClose) {
                // Removes the cached entry once the caller closes the stream
                inputStream = new FileInputStream(file) {
                    @Override
                    public void close() throws IOException {
                        // The file is closed before invalidate deletes it; an exception thrown by
                        // invalidate propagates out of close to the caller.
                        super.close();
                        invalidate(key);
                    }
                };
            } else {
                inputStream = new FileInputStream(file);
            }
            // The stream is returned open, and the caller is responsible for closing it.
            return Optional.of(new TempFileStreamImpl(file, fileName, inputStream));
        } catch (FileNotFoundException e) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<TempFileValue> getRaw(UUID key) {
        Path valuePath = getValuePathForKey(key);
        File file = valuePath.toFile();
        String fileName = getFileNameOrDefault(key);
        // The whole value is read into memory as one string.
        try (InputStream inputStream = new FileInputStream(file)) {
            String value = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            return Optional.of(new TempFileValueImpl(value, fileName, file));
        } catch (FileNotFoundException e) {
            return Optional.empty();
        } catch (IOException e) {
            // Only a missing file counts as absence; any other read error is wrapped and thrown.
            throw new PlusWorkflowCacheException(String.format("Failed to obtain value in cache [%s] by key [%s] and path [%s]", cacheId, key, valuePath), e);
        }
    }

    @Override
    public <T> Optional<T> getDto(UUID key, Class<T> clazz) {
        return readDto(key, objectMapper.getTypeFactory().constructType(clazz));
    }

    @Override
    public <T> Optional<List<T>> getDtoList(UUID key, Class<T> clazz) {
        // For clazz Foo this builds the JSON type List<Foo>, so an array in the value file becomes
        // a list.
        return readDto(key, objectMapper.getTypeFactory().constructCollectionType(List.class, clazz));
    }

    @Override
    public <T> Optional<T> getDto(UUID key, TypeReference<T> type) {
        return readDto(key, objectMapper.getTypeFactory().constructType(type));
    }

    private <T> Optional<T> readDto(UUID key, JavaType type) {
        // Passing false ensures that reading a DTO never deletes the entry.
        Optional<TempFileStream> stream = getStream(key, false);
        if (!stream.isPresent()) {
            return Optional.empty();
        }
        try (InputStream inputStream = stream.get().getOpenedInputStream()) {
            // A stored JSON null deserialises to null and therefore comes back as an empty
            // Optional.
            return Optional.ofNullable(objectMapper.readValue(inputStream, type));
        } catch (IOException e) {
            throw new PlusWorkflowCacheException(String.format("Failed to obtain value in cache [%s] by key [%s] and path [%s]", cacheId, key, getValuePathForKey(key)), e);
        }
    }

    private String getFileNameOrDefault(UUID key) {
        Path fileNamePath = getFileNamePathForKey(key);
        // The entire .meta file is taken as the name, and any IOException, including a missing
        // file, falls back to DEFAULT_FILE_NAME.
        try (InputStream fileNameStream = new FileInputStream(fileNamePath.toFile())) {
            return IOUtils.toString(fileNameStream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.warn("Failed to obtain file name in cache [{}] by key [{}] and path [{}], using default file name", cacheId, key, fileNamePath);
            return DEFAULT_FILE_NAME;
        }
    }

    @Override
    public UUID put(InputStream value) {
        return put(DEFAULT_FILE_NAME, value);
    }

    @Override
    public UUID put(String fileName, InputStream value) {
        // A fresh random key is generated for each call, so these overloads always create a new
        // entry instead of overwriting one.
        UUID key = UUID.randomUUID();
        put(key, fileName, value);
        return key;
    }

    @Override
    public void put(UUID key, InputStream inputStream) {
        put(key, DEFAULT_FILE_NAME, inputStream);
    }

    @Override
    public void put(UUID key, String fileName, InputStream inputStream) {
        Path cacheDir = getCacheDir();
        Path fileNamePath = getFileNamePathForKey(key);
        Path valuePath = getValuePathForKey(key);
        try {
            // An existing directory is not an error, so repeated puts can call this every time.
            Files.createDirectories(cacheDir);
        } catch (IOException e) {
            throw new PlusWorkflowCacheException(String.format("Could not create directory structure in cache [%s] for key [%s] and dir [%s]", cacheId, key, cacheDir), e);
        }

        // FileOutputStream truncates an existing value file, so putting under an existing key
        // replaces its value; the caller's input stream is read to its end but not closed here.
        try (OutputStream outputStream = new FileOutputStream(valuePath.toFile())) {
            IOUtils.copy(inputStream, outputStream);
        } catch (FileNotFoundException e) {
            throw new PlusWorkflowCacheException(String.format("Could not open output stream to save value in cache [%s] for key [%s] and to path [%s]", cacheId, key, valuePath), e);
        } catch (IOException e) {
            throw new PlusWorkflowCacheException(String.format("Error occurred while writing value to output stream in cache [%s] for key [%s] and to path [%s]", cacheId, key, valuePath), e);
        }
        // The file name is stored next to the value; failing to store it is not fatal
        try (OutputStream outputStream = new FileOutputStream(fileNamePath.toFile())) {
            IOUtils.write(fileName, outputStream, StandardCharsets.UTF_8);
        } catch (FileNotFoundException e) {
            log.warn("Could not open output stream to save file name in cache [{}] for key [{}] and to path [{}]", cacheId, key, fileNamePath, e);
        } catch (IOException e) {
            log.warn("Error occurred while writing file name to output stream in cache [{}] for key [{}] and to path [{}]", cacheId, key, fileNamePath, e);
        }
    }

    @Override
    public UUID putRaw(String value) {
        return putRaw(DEFAULT_FILE_NAME, value);
    }

    @Override
    public UUID putRaw(String fileName, String value) {
        UUID key = UUID.randomUUID();
        putRaw(key, fileName, value);
        return key;
    }

    @Override
    public void putRaw(UUID key, String value) {
        putRaw(key, DEFAULT_FILE_NAME, value);
    }

    @Override
    public void putRaw(UUID key, String fileName, String value) {
        // The string is encoded as UTF-8, which matches the decoding used in getRaw.
        put(key, fileName, new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public UUID putDto(Object value) {
        UUID key = UUID.randomUUID();
        putDto(key, value);
        return key;
    }

    @Override
    public void putDto(UUID key, Object value) {
        try {
            // DTO entries always carry DEFAULT_FILE_NAME, since the key-only put overload is used.
            put(key, new ByteArrayInputStream(objectMapper.writeValueAsBytes(value)));
        } catch (JsonProcessingException e) {
            throw new PlusWorkflowCacheException(String.format("Error occurred while writing value to output stream in cache [%s] for key [%s] and to path [%s]", cacheId, key, getValuePathForKey(key)), e);
        }
    }

    @Override
    public void invalidate(UUID key) {
        Path valuePath = getValuePathForKey(key);
        try {
            // A value file that is already absent is not an error, but failing to delete an
            // existing one throws before the name file is touched.
            Files.deleteIfExists(valuePath);
        } catch (IOException e) {
            throw new PlusWorkflowCacheException(String.format("Error occurred while invalidating in cache [%s] for key [%s] and on path [%s]", cacheId, key, valuePath), e);
        }
        Path fileNamePath = getFileNamePathForKey(key);
        try {
            // Failing to delete the name file is only logged, because a leftover .meta file is
            // ignored once its value file is gone.
            Files.deleteIfExists(fileNamePath);
        } catch (IOException e) {
            log.warn("Error occurred while invalidating file name in cache [{}] for key [{}] and on path [{}]", cacheId, key, fileNamePath, e);
        }
    }

    @Override
    public void invalidateAll() {
        Path cacheDir = getCacheDir();
        try {
            // This removes the cache's whole directory, including any files it contains besides
            // entry files; the next put recreates it.
            FileUtils.deleteDirectory(cacheDir.toFile());
        } catch (IOException e) {
            throw new PlusWorkflowCacheException(String.format("Error occurred while invalidating all keys in cache [%s] on path [%s]", cacheId, cacheDir), e);
        }
    }

    @Override
    public void invalidateAll(Iterable<UUID> keysToRemove) {
        // Keys are invalidated one at a time in iteration order, and the first failure throws and
        // leaves the remaining keys untouched.
        keysToRemove.forEach(this::invalidate);
    }

    private Path getValuePathForKey(UUID key) {
        // For example, cacheId "docs" and key k resolve to <working dir>/docs/k.tmp, with the name
        // kept beside it in k.meta.
        return getCacheDir().resolve(key.toString() + ".tmp");
    }

    private Path getFileNamePathForKey(UUID key) {
        return getCacheDir().resolve(key.toString() + ".meta");
    }

    private Path getCacheDir() {
        return Paths.get(getTempDirAbsolutePath(), cacheId);
    }

    private String getTempDirAbsolutePath() {
        // The property is read on every call, so a change to the working directory redirects later
        // reads and writes, and entries under the old path can no longer be reached.
        return SystemProperties.getString(DefinedSystemParameter.WORKING_DIRECTORY);
    }
}
