package com.talrarex.util.logger;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.helpers.LogLog;

/**
 * Appender kompresujący i usuwający stare pliki logów w tle.
 */
public class DailyRollingFileAppender extends SynchronousDailyRollingFileAppender {

    /**
     * Kompresuje oraz usuwa stary plik logów w oddzielnym wątku.
     *
     * @param file - plik do kompresji i usunięcia.
     * @throws IOException
     */
    @Override
    protected void executeCompressAndDelete(File file) throws IOException {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    compressAndDelete(file);
                } catch (IOException ex) {
                    LogLog.error(ex.getLocalizedMessage(), ex);
                }
            }
        });
        t.start();
    }
}
