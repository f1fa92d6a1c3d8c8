/*
 * Stores cache entries as files on local disk, in a directory named after cacheId under the
 * configured working directory. Each UUID key maps to two files: <key>.tmp holds the value and
 * <key>.meta holds a file name for it. The put methods write through writeToOutputStream,
 * generating a random key when none is given. The get methods read back through
 * readIfPresentFromInputStream and return an empty Optional when the value file is missing.
 * Entries stay until invalidate, invalidateAll or a stream opened with invalidateOnClose removes
 * them.
 */
package com.valdador.pwfl.cache.guava;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.cache.PlusWorkflowTempFileCache;
import com.valdador.pwfl.cache.TempFileStream;
import com.valdador.pwfl.cache.TempFileValue;
import com.valdador.pwfl.cache.util.PlusWorkflowCacheException;
import com.valdador.pwfl.web.util.PlusworkflowObjectMapper;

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

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

@AllArgsConstructor
@Slf4j
public class LocalTempFilePlusWorkflowCache implements PlusWorkflowTempFileCache {

    /**
     * Name stored when a caller gives none, and returned when a .meta file cannot be read.
     */
    private static final String DEFAULT_FILE_NAME = "file.tmp";

    /**
     * Serializes DTOs in putDto and parses them back in getDto and getDtoList.
     */
    private final PlusworkflowObjectMapper objectMapper = new PlusworkflowObjectMapper();

    /**
     * Subdirectory name under the working directory and the cache name in messages; two instances
     * with the same id share the same files.
     */
    private final String cacheId;

    /**
     * The returned stream is left open for the caller, who must close it. A missing value file
     * yields an empty Optional rather than an exception.
     */
    @Override
    public Optional<TempFileStream> getStream(final UUID key, final boolean invalidateOnClose) {
        try {
            Path valuePath = getValuePathForKey(key);
            File file = valuePath.toFile();
            // The name is resolved before the value file is opened, so a missing .meta logs a
            // warning even when the value file is also missing.
            String fileName = getFileNameOrDefault(key);
            FileInputStream inputStream;
            if (invalidateOnClose) {
                // removes the cached entry once the caller closes the stream
                inputStream = new FileInputStream(file) {

                    @Override
                    public void close() throws IOException {
                        // Closing first releases the file handle, so the deletion is not blocked
                        // on file systems that lock open files. A failed deletion surfaces as an
                        // exception from close.
                        super.close();
                        invalidate(key);
                    }
                };
            } else {
                inputStream = new FileInputStream(file);
            }
            return Optional.of(new TempFileStreamImpl(file, fileName, inputStream));
        } catch (FileNotFoundException e) {
            return Optional.empty();
        }
    }

    /**
     * Reads the whole value file as UTF-8 text and pairs it with the stored name and the file
     * itself.
     */
    public Optional<TempFileValue> getRaw(final UUID key) {
        Path valuePath = getValuePathForKey(key);
        File file = valuePath.toFile();
        String fileName = getFileNameOrDefault(key);
        return readIfPresentFromInputStream(key, file, valuePath, inputStream -> IOUtils.toString(inputStream, StandardCharsets.UTF_8))
                .map(v -> new TempFileValueImpl(v, fileName, file));
    }


    public <T> Optional<T> getDto(final UUID key, final Class<T> dtoClass) {
        Path valuePath = getValuePathForKey(key);
        File file = valuePath.toFile();
        return readIfPresentFromInputStream(key, file, valuePath, inputStream -> objectMapper.readValue(inputStream, dtoClass));
    }

    public <T> Optional<List<T>> getDtoList(final UUID key, final Class<T> dtoClass) {
        Path valuePath = getValuePathForKey(key);
        File file = valuePath.toFile();
        // Building a List type with dtoClass makes the mapper create elements of dtoClass instead
        // of generic maps.
        CollectionType listOfDtoType = objectMapper.getTypeFactory().constructCollectionType(List.class, dtoClass);
        return readIfPresentFromInputStream(key, file, valuePath, inputStream -> objectMapper.readValue(inputStream, listOfDtoType));
    }

    public <T> Optional<T> getDto(final UUID key, final TypeReference<T> typeReference) {
        Path valuePath = getValuePathForKey(key);
        File file = valuePath.toFile();
        return readIfPresentFromInputStream(key, file, valuePath, inputStream -> objectMapper.readValue(inputStream, typeReference));
    }

    /**
     * A missing value file gives an empty Optional, and so does a null result from the function.
     * Any other IOException, including a parse failure from the mapper, is wrapped in
     * PlusWorkflowCacheException.
     */
    private <T> Optional<T> readIfPresentFromInputStream(final UUID key, final File file, final Path valuePath,
                                                         final InputStreamFunction<T> inputStreamFunction) {
        try (InputStream inputStream = new FileInputStream(file)) {
            return Optional.ofNullable(inputStreamFunction.accept(inputStream));
        } catch (FileNotFoundException e) {
            return Optional.empty();
        } catch (IOException e) {
            throw new PlusWorkflowCacheException(
                    String.format("Failed to obtain value in cache [%s] by key [%s] and path [%s]", cacheId, key, valuePath), e);
        }
    }

    /**
     * Any read failure, including a missing .meta file, falls back to DEFAULT_FILE_NAME; otherwise
     * the whole file content is the name.
     */
    private String getFileNameOrDefault(final UUID key) {
        Path fileNamePath = getFileNamePathForKey(key);
        try (InputStream fileNameStream = new FileInputStream(fileNamePath.toFile())) {
            return IOUtils.toString(fileNameStream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.warn("Failed to obtain file name in cache [{}] by key [{}] and path [{}], using default file name",
                    cacheId, key, fileNamePath);
            return DEFAULT_FILE_NAME;
        }
    }

    @Override
    public UUID put(final InputStream value) {
        return put(DEFAULT_FILE_NAME, value);
    }

    public UUID put(final String fileName, final InputStream value) {
        UUID key = UUID.randomUUID();
        put(key, fileName, value);
        return key;
    }

    public void put(final UUID key, final InputStream inputStream) {
        put(key, DEFAULT_FILE_NAME, inputStream);
    }

    /**
     * Writing to an existing key overwrites both files. The input stream is copied but not closed,
     * so the caller still owns it.
     */
    public void put(final UUID key, final String fileName, final InputStream inputStream) {
        writeToOutputStream(key, fileName, outputStream -> IOUtils.copy(inputStream, outputStream));
    }

    public UUID putRaw(final String value) {
        return putRaw(DEFAULT_FILE_NAME, value);
    }

    public UUID putRaw(final String fileName, final String value) {
        UUID key = UUID.randomUUID();
        putRaw(key, fileName, value);
        return key;
    }

    public void putRaw(final UUID key, final String value) {
        putRaw(key, DEFAULT_FILE_NAME, value);
    }

    /**
     * The string is stored as UTF-8, the same charset getRaw uses to read it back.
     */
    public void putRaw(final UUID key, final String fileName, final String value) {
        writeToOutputStream(key, fileName, outputStream -> IOUtils.write(value, outputStream, StandardCharsets.UTF_8));
    }

    public UUID putDto(final Object value) {
        UUID key = UUID.randomUUID();
        putDto(key, value);
        return key;
    }

    /**
     * DTO entries always get DEFAULT_FILE_NAME as their stored name.
     */
    public void putDto(final UUID key, final Object value) {
        writeToOutputStream(key, DEFAULT_FILE_NAME, outputStream -> objectMapper.writeValue(outputStream, value));
    }


    /**
     * Writes the value to a ".tmp" file and the file name to a companion ".meta" file.
     */
    private void writeToOutputStream(final UUID key,
                                     final String fileName,
                                     final OutputStreamConsumer outputStreamConsumer) {
        // The directory is created first so both file writes can open their paths; nothing happens
        // if it already exists.
        Path cacheDir = getCacheDir();
        Path fileNamePath = getFileNamePathForKey(key);
        Path valuePath = getValuePathForKey(key);
        try {
            Files.createDirectories(cacheDir);
        } catch (IOException e) {
            throw new PlusWorkflowCacheException(
                    String.format("Could not create directory structure in cache [%s] for key [%s] and dir [%s]",
                            cacheId, key, cacheDir), e);
        }
        try (OutputStream outputStream = new FileOutputStream(valuePath.toFile())) {
            outputStreamConsumer.accept(outputStream);
        } catch (FileNotFoundException e) {
            throw new PlusWorkflowCacheException(
                    String.format("Could not open output stream to save value in cache [%s] for key [%s] and to path [%s]",
                            cacheId, key, valuePath), e);
        } catch (IOException e) {
            // Removes a partly written value so a later read does not return truncated data.
            FileUtils.deleteQuietly(valuePath.toFile());
            throw new PlusWorkflowCacheException(
                    String.format("Error occurred while writing value to output stream in cache [%s] for key [%s] and to path [%s]",
                            cacheId, key, valuePath), e);
        }
        // The name is written only after the value succeeds. Failures here are only logged, and
        // reads then fall back to DEFAULT_FILE_NAME.
        try (OutputStream outputStream = new FileOutputStream(fileNamePath.toFile())) {
            IOUtils.write(fileName, outputStream, StandardCharsets.UTF_8);
        } catch (FileNotFoundException e) {
            log.warn("Could not open output stream to save file name in cache [{}] for key [{}] and to path [{}]",
                    cacheId, key, fileNamePath, e);
        } catch (IOException e) {
            log.warn("Error occurred while writing file name to output stream in cache [{}] for key [{}] and to path [{}]",
                    cacheId, key, fileNamePath, e);
        }


    }

    /**
     * Missing files are not errors. A failure deleting the value throws before the .meta file is
     * touched, while a failure deleting the .meta file is only logged.
     */
    public void invalidate(final UUID key) {
        Path valuePath = getValuePathForKey(key);
        try {
            Files.deleteIfExists(valuePath);
        } catch (IOException e) {
            throw new PlusWorkflowCacheException(
                    String.format("Error occurred while invalidating in cache [%s] for key [%s] and on path [%s]",
                            cacheId, key, valuePath), e);
        }
        Path fileNamePath = getFileNamePathForKey(key);
        try {
            Files.deleteIfExists(fileNamePath);
        } catch (IOException e) {
            log.warn("Error occurred while invalidating file name in cache [{}] for key [{}] and on path [{}]",
                    cacheId, key, fileNamePath, e);
        }
    }

    /**
     * Removes the whole cache directory with every key in it; a later put recreates it.
     */
    public void invalidateAll() {
        Path cacheDir = getCacheDir();
        try {
            FileUtils.deleteDirectory(cacheDir.toFile());
        } catch (IOException e) {
            throw new PlusWorkflowCacheException(
                    String.format("Error occurred while invalidating all keys in cache [%s] on path [%s]",
                            cacheId, cacheDir), e);
        }
    }

    /**
     * Keys are removed in iteration order, and the first failing value deletion stops the loop
     * with earlier keys already removed.
     */
    public void invalidateAll(final Iterable<UUID> keysToRemove) {
        keysToRemove.forEach(this::invalidate);
    }

    /**
     * For example, key k in cache c resolves to <working directory>/c/k.tmp; the .meta path
     * differs only in its suffix.
     */
    private Path getValuePathForKey(final UUID key) {
        return getCacheDir().resolve(key.toString() + ".tmp");
    }

    private Path getFileNamePathForKey(final UUID key) {
        return getCacheDir().resolve(key.toString() + ".meta");
    }


    /**
     * The working directory parameter is read on every call rather than stored in this instance.
     */
    private Path getCacheDir() {
        return Paths.get(getTempDirAbsolutePath(), this.cacheId);
    }

    private String getTempDirAbsolutePath() {
        return SystemProperties.getString(DefinedSystemParameter.WORKING_DIRECTORY);
    }

    /**
     * Lets read and write lambdas throw IOException, which the standard function interfaces do not
     * allow.
     */
    @FunctionalInterface
    private interface InputStreamFunction<T> {
        T accept(InputStream t) throws IOException;
    }

    @FunctionalInterface
    private interface OutputStreamConsumer {
        void accept(OutputStream t) throws IOException;
    }
}
