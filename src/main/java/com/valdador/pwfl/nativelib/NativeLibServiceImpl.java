/*
 * Copies a bundled native library from the classpath folder nativelibs into a nativelibs folder
 * under the application home directory. It then checks the java.library.path system property and
 * logs warnings when the property is unset or lacks that folder. importSystemNativeLibs drives the
 * work and creates the target folder first, because loadFromClassPath writes into it. Both methods
 * resolve the same absolute path through getNativeLibsFolder. All members are static and keep no
 * state.
 */
package com.valdador.pwfl.nativelib;

import com.valdador.pwfl.config.home.HomeDirectory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Imports system native libs to nativelibs folder in application home.
 */
@Service
@Slf4j
public class NativeLibServiceImpl implements NativeLibService
{

    private static final String NATIVE_LIBS_CLASSPATH_FOLDER = "nativelibs";

    private static final String NATIVE_LIBS_HOME_FOLDER = "nativelibs";

    private static final String MSSQL_JDBC_AUTH_FILE_NAME = "mssql-jdbc_auth-12.10.2.x64.dll";

    /**
     * Throws IOException when the folder cannot be created or the copy fails, and
     * IllegalStateException when the library is not on the classpath. The warnings never stop the
     * method; it returns normally after logging them.
     */
    public static void importSystemNativeLibs() throws IOException
    {
        Path targetNativeLibsFolder = getNativeLibsFolder();
        Files.createDirectories(targetNativeLibsFolder);

        // Passing false keeps a library file already present in the home folder, so the copy
        // happens only on the first run.
        loadFromClassPath(MSSQL_JDBC_AUTH_FILE_NAME, false);

        // Check the property
        String javaLibraryPath = System.getProperty("java.library.path");
        if (javaLibraryPath == null)
        {
            log.warn("Property [java.library.path] is null");
            log.warn("Native libraries may not work correctly");
            return;
        }
        // Warn if the native libs folder is missing from the property
        var javaLibraryPathTokens = Arrays.asList(
                javaLibraryPath.split(File.pathSeparator));

        // Each entry is compared by exact string equality, so an entry that is relative or has a
        // trailing separator does not match the absolute folder path.
        if (!javaLibraryPathTokens.contains(targetNativeLibsFolder.toString()))
        {
            log.warn("Property [java.library.path] does not contain native libs folder [{}]",
                    targetNativeLibsFolder);
            log.warn("Native libraries may not work correctly");
        }
    }


    private static void loadFromClassPath(String libFilename, boolean override)
            throws IOException
    {
        ClassLoader classLoader = NativeLibServiceImpl.class.getClassLoader();
        try (InputStream inputStream = classLoader.getResourceAsStream(
                NATIVE_LIBS_CLASSPATH_FOLDER + "/" + libFilename))
        {
            if (inputStream == null)
            {
                throw new IllegalStateException(String.format("Could not find library [%s/%s] in classpath",
                        NATIVE_LIBS_CLASSPATH_FOLDER, libFilename));
            }
            Path targetPath = getNativeLibsFolder()
                    .resolve(libFilename);
            if (Files.notExists(targetPath) || override)
            {
                log.info("Copying native lib [{}] into [{}]", libFilename, targetPath);
                Files.copy(inputStream, targetPath);
            }
        }
    }

    private static Path getNativeLibsFolder()
    {
        return HomeDirectory.getInstance()
                .path(NATIVE_LIBS_HOME_FOLDER)
                .toAbsolutePath();
    }
}
