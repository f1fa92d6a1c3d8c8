/*
 * Log4j 2 appender plugin that routes scheduled-task log events into separate files, using three
 * log4j MDC values: the task id, the history id of the run and its start date. Each task id has at
 * most one FileAppender in a shared map, and it is replaced when an event brings a new history id.
 * Files are written to <directory>/<taskId>/<formatted start>.<historyId>.log. After each written
 * event, files older than maxNumberOfDays are deleted, at most once per calendar day.
 * resolveFilename parses the same name format back for lookup and cleanup.
 */
package com.talrarex.util.scheduledTasks.logging;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.log4j.MDC;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

@Slf4j
@Plugin(name = "TaskMDCBasedAppender",
		category = "Core",
		elementType = "appender",
		printObject = true)
public final class TaskMDCBasedAppender extends AbstractAppender {
	public static final String ID_KEY = "taskId";
	public static final String DATE_KEY = "taskStart";
	public static final String HISTORY_KEY = "historyId";
	private static final String FILE_PATTERN = "{taskStart}.{historyId}";
	private static final String DATE_FORMAT = "yyyy-MM-dd HH-mm-ss";
	private final String directory;
	private final int maxNumberOfDays;
	/**
	 * Starts just before construction time, so the first appended event always runs the cleanup.
	 */
	private long nextCheck = System.currentTimeMillis() - 1;
	/**
	 * Keyed by task id. All reads and writes inside append hold this map's lock.
	 */
	private final Map<Long, AppenderWrapper> appenders = new HashMap<>();
	/**
	 * Set by every constructor call, so it holds the most recently created appender, or null
	 * before any is created.
	 */
	private static TaskMDCBasedAppender appenderInstance;

	/**
	 * Records which run a file appender belongs to, so append can tell when a task has started a
	 * new run.
	 */
	private class AppenderWrapper {
		private final FileAppender appender;
		private final Long historyId;

		public AppenderWrapper(FileAppender appender, Long historyId) {
			this.appender = appender;
			this.historyId = historyId;
		}
	}

	protected TaskMDCBasedAppender(String name, Filter filter,
								   Layout<? extends Serializable> layout, final boolean ignoreExceptions,
								   Property[] properties, int maxNumberOfDays, String directory) {
		super(name, filter, layout, ignoreExceptions, properties);
		this.maxNumberOfDays = maxNumberOfDays;
		this.directory = directory;
		appenderInstance = this;
	}

	public static TaskMDCBasedAppender getInstance() {
		return appenderInstance;
	}

	public String getLogDirectory() {
		return directory;
	}

	/**
	 * Stops and forgets the file appender of the given task id; an unknown id does nothing.
	 */
	public void close(Long id) {
		AppenderWrapper wrapper = appenders.get(id);
		if (wrapper != null) {
			synchronized (appenders) {
				wrapper.appender.stop();
				appenders.remove(id);
			}
		}
	}

	public void append(LogEvent event) {
		// The MDC values must be a Long, a Long and a Date; other types would fail these casts.
		Long taskId = (Long) MDC.get(ID_KEY);
		Long historyId = (Long) MDC.get(HISTORY_KEY);
		Date startDate = (Date) MDC.get(DATE_KEY);
		// Events without all three MDC values are dropped silently.
		if (taskId == null || startDate == null || historyId == null) return;

		String filePath = resolveFilepath(taskId, getFileName(historyId, startDate));
		FileAppender a;
		synchronized (appenders) {
			AppenderWrapper wrapper = appenders.get(taskId);
			if (wrapper != null) {
				// nowe wykonanie zadania - zamykamy plik poprzedniego wykonania
				if (!wrapper.historyId.equals(historyId)) {
					// Same task, different history id: the previous run's file is stopped so the
					// new run gets its own file.
					wrapper.appender.stop();
					appenders.remove(taskId);
					wrapper = null;
				}
			}
			if (wrapper == null) {
				// The nested file appender reuses this appender's name, layout, filter and
				// properties, and appends if the file already exists.
				a = FileAppender.newBuilder().setName(getName()).withAppend(true)
					.setLayout(getLayout()).setFilter(getFilter()).setIgnoreExceptions(ignoreExceptions())
					.setPropertyArray(getPropertyArray()).withFileName(filePath).build();
				wrapper = new AppenderWrapper(a, historyId);
				appenders.put(taskId, wrapper);
			} else {
				a = wrapper.appender;
			}
		}
		// start is called before each write, because the builder returns an appender that has not
		// been started.
		a.start();
		a.append(event);
		cleanOutdatedFiles();
	}

	private String resolveFilepath(Long taskId, String fileName) {
		return directory + File.separator + taskId + File.separator + fileName;
	}

	private String getFileName(Long historyId, Date startDate) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		// A history id of 42 gives "<start formatted as yyyy-MM-dd HH-mm-ss>.42.log". The date
		// format has no dots, so the name splits cleanly later.
		String file = FILE_PATTERN
			.replace(String.format("{%s}", DATE_KEY), sdf.format(startDate));
		file = file
			.replace(String.format("{%s}", HISTORY_KEY), historyId.toString());
		return file.concat(".log");
	}

	public Map<String, Object> resolveFilename(String filename) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		// Splitting "<start>.42.log" on dots gives [start, "42", "log"]. Index 0 is parsed as the
		// date and index 1 as the history id.
		String[] splited = filename.split("[.]");
		try {
			Map<String, Object> result = new HashMap<>(2);
			result.put(DATE_KEY, sdf.parse(splited[0]));
			result.put(HISTORY_KEY, Long.valueOf(splited[1]));
			return result;
		} catch (ParseException e) {
			log.error("B\u0142\u0105d podczas odczytywania daty i historyId z nazwy pliku.", e);
		}
		// null means the date part could not be parsed, and callers skip such files.
		return null;
	}

	/**
	 * Returns the first file in the task's directory whose parsed history id equals the given one,
	 * or null if the directory or the file is missing.
	 */
	public File getLogFile(Long taskId, Long historyId) {
		File dir = new File(directory + File.separator + taskId);
		if (!dir.exists()) {
			return null;
		}
		File[] filesInDirectory = dir.listFiles();
		for (File file : filesInDirectory) {
			Map<String, Object> fileParams = resolveFilename(file.getName());
			if (fileParams != null && fileParams.get(HISTORY_KEY).equals(historyId)) {
				return file;
			}
		}
		return null;
	}

	private void cleanOutdatedFiles() {
		try {
			long now = System.currentTimeMillis();
			// sprawdzanie najwyzej raz na dobe
			if (now > nextCheck) {
				// The next check is set before the deletion runs, so a failing cleanup is not
				// retried until the next day.
				nextCheck = calculateNextCheck(now);
				Calendar deadlineCalendar = Calendar.getInstance();
				// With the default of 30, files whose start date is more than 30 days before now
				// are deleted.
				deadlineCalendar.add(Calendar.DAY_OF_MONTH, -1 * maxNumberOfDays);
				log.info("Usuwanie log\u00f3w starych zada\u0144 zaplanowanych");
				int count = 0;
				File[] directories = new File(directory).listFiles();
				for (File directory : directories) {
					File[] filesInDirectory = directory.listFiles();
					for (File file : filesInDirectory) {
						Map<String, Object> fileParams = resolveFilename(file.getName());
						if (fileParams != null) {
							Date date = (Date) fileParams.get(DATE_KEY);
							Calendar fileCalendar = Calendar.getInstance();
							fileCalendar.setTime(date);
							if (fileCalendar.before(deadlineCalendar)) {
								file.delete();
								count++;
							}
						}
					}
					// Task directories left empty after deletion are removed as well.
					if (directory.list().length == 0) {
						directory.delete();
					}
				}
				log.info("Usuwanie log\u00f3w starych zada\u0144 zaplanowanych - usuni\u0119to: " + count);
			}
		} catch (Exception e) {
			log.error("B\u0142\u0105d podczas usuwania starych log\u00f3w zada\u0144.", e);
		}
	}

	/**
	 * Returns midnight at the start of the next day. A call at 15:30 yields 00:00 of the following
	 * day.
	 */
	private long calculateNextCheck(long now) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(now);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		return calendar.getTimeInMillis();
	}

	@PluginFactory
	public static TaskMDCBasedAppender createAppender(
			@PluginAttribute("name") String name,
			@PluginAttribute(value = "maxNumberOfDays", defaultInt = 30) final int maxNumberOfDays,
			@PluginAttribute("directory") String directory,
			@PluginElement("Layout") Layout<? extends Serializable> layout,
			@PluginElement("Filter") final Filter filter) {
		// Without a name, no appender is created and log4j receives null.
		if (name == null) {
			LOGGER.error("No name provided for TaskMDCBasedAppender");
			return null;
		} else if (layout == null) {
			layout = PatternLayout.createDefaultLayout();
		}
		// A missing directory is only reported. The appender is still built, and paths then start
		// with "null".
		if (directory == null) {
			LOGGER.error("No directory path for TaskMDCBasedAppender - " + name);
		}
		// Exceptions are always ignored here, and no extra properties are passed.
		return new TaskMDCBasedAppender(name, filter, layout, true, null, maxNumberOfDays, directory);
	}
}
