/*
 * Log4j 1.x ErrorHandler that reports appender failures through the Lombok-generated SLF4J logger,
 * prefixing each message with a note that adding an audit to the database failed; the logger and
 * appender setters ignore their arguments.
 */
package com.valdador.pwfl.database.logging;

import lombok.extern.slf4j.Slf4j;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.LoggingEvent;

@Slf4j
public class LoggingErrorHandler implements ErrorHandler {

    @Override
    public void setLogger(Logger logger) {
    }

    @Override
    public void error(String message, Exception ex, int errorCode) {
        log.error("Error while adding audit to database (code: " + errorCode + "): " + message, ex);

    }

    @Override
    public void error(String message) {
        log.error("Error while adding audit to database: " + message);
    }

    @Override
    public void error(String message, Exception ex, int errorCode, LoggingEvent event) {
        // The event is dropped, and the call goes to the three-argument variant so the code and
        // exception still get logged.
        error(message, ex, errorCode);
    }

    @Override
    public void setAppender(Appender appender) {
    }

    @Override
    public void setBackupAppender(Appender appender) {
    }
}
