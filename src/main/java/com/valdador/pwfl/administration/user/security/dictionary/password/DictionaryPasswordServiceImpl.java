/*
 * Imports a bundled text resource, one password per line, into the dictionary table on a
 * background thread. Each line is digested and the digests are inserted in batches of 10,000. A
 * persisted import job record tracks status and progress, and getLoadState reads that record back.
 * load and onShutdown are synchronized and share two volatile fields with runImport: the pending
 * Future and the shutdown flag. runImport clears the Future when it ends.
 */
package com.valdador.pwfl.administration.user.security.dictionary.password;

import com.valdador.pwfl.administration.user.security.dictionary.job.DictionaryPasswordImportJob;
import com.valdador.pwfl.administration.user.security.dictionary.job.DictionaryPasswordImportJobRepository;
import com.valdador.pwfl.administration.user.security.dictionary.job.DictionaryPasswordImportStatus;
import com.valdador.pwfl.administration.user.security.password.DictionaryPasswordLoadState;
import com.valdador.pwfl.administration.user.security.password.DictionaryPasswordLoadStatus;
import com.valdador.pwfl.util.ThreadPoolExecutor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.experimental.NonFinal;
import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.utilities.MiscUtilities;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@RequiredArgsConstructor(onConstructor_ = @Autowired)
class DictionaryPasswordServiceImpl implements DictionaryPasswordService {

    DictionaryPasswordEntityRepository dictionaryPasswordEntityRepository;

    DictionaryPasswordImportJobRepository dictionaryPasswordImportJobRepository;

    /**
     * Resolved through the class loader; if the resource is missing, building the reader fails and
     * the job ends FAILED in the generic catch.
     */
    static final String PASSWORD_DICTIONARY_PATH = "password_dictionary.txt";

    /**
     * Sets both the number of rows per insert call and how often job progress is written.
     */
    static final int BATCH_SIZE = 10_000;

    /**
     * Used only as the divisor for progress and in log messages; the import itself runs until the
     * reader reaches end of input.
     */
    static final long NUMBER_OF_PASSWORDS = 14_344_392;

    /**
     * Set by load, cleared in runImport's finally block, and awaited by onShutdown; its result is
     * true on success and false on failure.
     */
    @NonFinal
    volatile Future<Boolean> runningJob;

    /**
     * Read once per line by runImport; once onShutdown sets it, the running import stops at its
     * next line.
     */
    @NonFinal
    volatile boolean shuttingDown = false;

    @Override
    public boolean exists(final DictionaryPassword password) {
        return dictionaryPasswordEntityRepository.exists(password);
    }

    @Override
    public DictionaryPasswordLoadState getLoadState() {
        final Optional<DictionaryPasswordImportJob> optionalJob =
            dictionaryPasswordImportJobRepository.findLatest();
        // When no job record exists, the row count decides the status, so progress reads 0.0 even
        // when the state is LOADED.
        if (optionalJob.isEmpty()) {
            final boolean loaded = (dictionaryPasswordEntityRepository.count() > 0L);
            return new DictionaryPasswordLoadState((loaded ?
                DictionaryPasswordLoadStatus.LOADED : DictionaryPasswordLoadStatus.NOT_LOADED), 0.0);
        }
        final DictionaryPasswordImportJob job = optionalJob.get();
        // A switch expression over an enum with no default must cover every constant, so these
        // three cases are all the statuses there are.
        return switch (job.getStatus()) {
            // Reports the fraction that runImport stores after each full batch.
            case RUNNING -> new DictionaryPasswordLoadState(DictionaryPasswordLoadStatus.LOADING,
                    job.getProgress());
            case FINISHED -> new DictionaryPasswordLoadState(DictionaryPasswordLoadStatus.LOADED,
                    1.0);
            case FAILED -> new DictionaryPasswordLoadState(DictionaryPasswordLoadStatus.NOT_LOADED,
                    0.0);
        };
    }

    @Override
    public synchronized void load() {
        // A stored RUNNING record also blocks a new import, even when this instance holds no
        // Future of its own.
        if ((runningJob != null && !runningJob.isDone())
                || dictionaryPasswordImportJobRepository.findRunning().isPresent()) {
            log.info("Dictionary password import job already running");
            return;
        }
        // Returns at once; the import runs on the pool thread, and its outcome is visible only
        // through the job record and the Future.
        this.runningJob = ThreadPoolExecutor.submit(this::runImport);
    }

    @Override
    public synchronized void onShutdown() {
        if (runningJob != null) {
            log.info("Shutting down dictionary password import job");
            // Sets the flag before waiting so the import loop can see it and leave through the
            // InterruptedException path.
            shuttingDown = true;
            try {
                // Waits at most 30 seconds; a timeout or any failure of the task is caught below
                // and only logged.
                runningJob.get(30, TimeUnit.SECONDS);
                log.info("Dictionary password import job cancelled");
            } catch (final Exception e) {
                log.error("Error while shutting dictionary password import job", e);
            }
        }
    }

    private boolean runImport() {
        log.info("Starting Dictionary password import job");
        // Records the start time with RUNNING status at progress 0.0; later updates go through the
        // instance that save returns.
        DictionaryPasswordImportJob job = new DictionaryPasswordImportJob(
            null,
            DictionaryPasswordImportStatus.RUNNING,
                0.0,
            Instant.now(),
            null);
        job = dictionaryPasswordImportJobRepository.save(job);
        try {
            final ClassLoader classLoader = this.getClass().getClassLoader();
            try (final InputStream inputStream = classLoader.getResourceAsStream(PASSWORD_DICTIONARY_PATH)) {
                try (final BufferedReader reader = new BufferedReader(
                        new InputStreamReader(inputStream, StandardCharsets.UTF_8),
                        1024 * 1024)) {
                    final List<String> batch = new ArrayList<>(BATCH_SIZE);

                    String password;
                    int count = 0;
                    while ((password = reader.readLine()) != null) {
                        // Checking on every line bounds how long shutdown waits; throwing
                        // InterruptedException sends control to its own catch block.
                        if (shuttingDown) {
                            throw new InterruptedException("Import interrupted");
                        }
                        // Uses the same digest as DictionaryPassword, so stored values match what
                        // exists looks up.
                        batch.add(MiscUtilities.passwordDigest(password));

                        if (batch.size() == BATCH_SIZE) {
                            // The same list object is cleared right after this call, so the insert
                            // must finish with it before returning.
                            dictionaryPasswordEntityRepository.addBatch(batch);
                            // count lags the lines read by one here: after the first full batch it
                            // is 9,999, giving progress 9,999 / 14,344,392 ≈ 0.000697.
                            job.setProgress(count / (double) NUMBER_OF_PASSWORDS);
                            job = dictionaryPasswordImportJobRepository.update(job);
                            batch.clear();
                        }

                        // Logs at each million lines, skipping the very first line where count is
                        // still 0.
                        if (count > 0 && count % 1_000_000 == 0) {
                            log.info(
                                "Dictionary password import job running. Processed {} of {} passwords",
                                    count,
                                    NUMBER_OF_PASSWORDS);
                        }
                        // Incremented last, so inside the loop count is the zero-based index of
                        // the current line.
                        count++;
                    }

                    // Inserts the leftover rows; for example, 14,344,392 lines give 1,434 full
                    // batches and 4,392 rows here, with no progress write until 1.0 is set below.
                    if (!batch.isEmpty()) {
                        dictionaryPasswordEntityRepository.addBatch(batch);
                    }
                }
            }
            log.info("Dictionary password import job finished");
            job.setStatus(DictionaryPasswordImportStatus.FINISHED);
            job.setProgress(1.0);
            dictionaryPasswordImportJobRepository.update(job);
            return true;
        } catch (final InterruptedException e) {
            log.info("Dictionary password import job interrupted");
            job.setStatus(DictionaryPasswordImportStatus.FAILED);
            job.setProgress(0.0);
            job.setErrorMessage("Import interrupted during shutdown");
            dictionaryPasswordImportJobRepository.update(job);
            return false;
        } catch (final Exception e) {
            log.error("Dictionary password import job failed", e);
            job.setStatus(DictionaryPasswordImportStatus.FAILED);
            job.setProgress(0.0);
            job.setErrorMessage(e.getMessage());
            dictionaryPasswordImportJobRepository.update(job);
            return false;
        } finally {
            // Runs on every outcome, so a finished import no longer blocks load through the Future
            // check.
            runningJob = null;
        }
    }
}
