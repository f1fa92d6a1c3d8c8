/*
 * Moves the archived files of one document class into the directories their dates resolve to,
 * working in pages of 500 files ordered by id until a deadline passes. Progress is kept per
 * document class in a properties file under the user's home directory: the highest id handled and
 * the ids that failed to move. execute reads that history and, if asked, first pages through the
 * stored failed ids. It then pages through files above the last id, runs each page through one
 * DirectoriesReorganizer, and finally merges the reorganizer's results into the history and writes
 * it back.
 */
package com.valdador.pwfl.archive.scheduledtask;

import com.valdador.pwfl.administration.scheduledtask.ScheduledTaskDefinitionBuilder;
import com.valdador.pwfl.administration.scheduledtask.annotation.ScheduledTask;
import com.valdador.pwfl.archive.ArchiveStorageService;
import com.valdador.pwfl.archive.DirectoriesReorganizeInfo;
import com.valdador.pwfl.archive.DirectoriesReorganizer;
import com.valdador.pwfl.archive.Directory;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.archive.util.FileSorter;
import com.valdador.pwfl.component.annotation.Define;
import com.valdador.pwfl.component.annotation.Param;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Sorter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;

@ScheduledTask
public class ReorganizeDirectories {

	/**
	 * Page size for both queries; a page with fewer rows than this ends the current pass.
	 */
	private static final int FILES_PER_CYCLE = 500;

	/**
	 * Single history file shared by all document classes; keys are kept apart by prefixing the
	 * class name.
	 */
	private static final String PROPERTIES_FILE_PATH = System.getProperty("user.home") + File.separator + "scheduleTasks"
			+ File.separator + "ReorganizeDirectories" + File.separator + "taskHistory.properties";

	/**
	 * Key suffix appended to the document class name, so class X stores its last id under
	 * "X_lastId".
	 */
	private static final String PROPERTIES_NAME_LAST_FILE_ID = "_lastId";

	private static final String PROPERTIES_NAME_FAILED_IDS = "_failedIds";

	@Autowired
	private FileFinder fileFinder;

	@Autowired
	private DocumentClassService docClassService;

	@Autowired
	private ArchiveStorageService archiveStorageService;

	@Autowired
	private FileService fileService;

	@Define
	public void definition(ScheduledTaskDefinitionBuilder builder) {
		builder.id("directory-reorganization-scheduled-task")
				.name("directories-reorganization-task-name")
				.description("directories-reorganization-task-description").cancelable(

				).parameter()
				.id("document-class")
				.name("directories-reorganization-task-document-class-name")
				.description("directories-reorganization-task-document-class-description").type(Types.STRING)
				.create().parameter()
				.id("create-date")
				.name("directories-reorganization-task-create-date-name")
				.description("directories-reorganization-task-create-date-description").type(Types.DATE)
				.create().parameter()
				.id("time")
				.name("directories-reorganization-task-time-name")
				.description("directories-reorganization-task-time-description").type(Types.INTEGER)
				.create().parameter()
				.id("reorganize-failed")
				.name("directories-reorganization-task-reorganize-failed-name")
				.description("directories-reorganization-task-reorganize-failed-description").type(Types.BOOLEAN)
				.create();
	}

	public String execute(@Param("document-class") String documentClass,
			@Param("create-date") LocalDate createDate,
			@Param("time") Integer timeCount,
			@Param("reorganize-failed") Boolean reorganizeFailedParam, Logger log) {

		log.info("****** DirectoryReorganizationScheduledTask(documentClass=" + documentClass + ") ******");

		DocumentClass docClass = docClassService.getDocumentClass(documentClass, new String[] { "directory" });
		Directory dir = docClass.getDirectory();

		// If the resolved path does not change with the file date, moving files would leave them
		// where they are, so the task ends early.
		if (!isDynamicDirectoryName(dir)) {
			return "The " + documentClass + " document class does not need directory reorganization";
		}

		DirectoriesReorganizer reorganizer = new DirectoriesReorganizer(log, fileService, archiveStorageService);
		Properties taskPropertiesFile = getTaskProperties(log);
		TaskHistory taskHistory = new TaskHistory(taskPropertiesFile, documentClass);

		// Resumes just past the stored id; with no history lastId is 0, so the scan starts at id
		// 1.
		long startFromId = taskHistory.lastId + 1;
		log.info("The task will start reorganizing from the file id=" + startFromId);

		boolean reorganizeFailed = checkIfReorganizeFailed(reorganizeFailedParam, taskHistory, log);
		// In a normal run the stored failed ids are not retried, so they must be carried forward
		// unchanged.
		boolean keepStoredFailedIds = !reorganizeFailed;

		log.info("Start reorganizing files...");
		int page = 0;

		DateTime currentTime = new DateTime();
		// The deadline is checked only between pages, so a page already started may finish after
		// it.
		DateTime endTime = currentTime.plusMinutes(timeCount);

		while (new DateTime().compareTo(endTime) < 0) {

			CountedResult<WfFile> files = null;
			try {
				if (reorganizeFailed) {
					// The offset grows with the page number, e.g. page 2 reads rows 1000 to 1499
					// of the id-ordered result.
					files = getReorganizeFailedFiles(taskHistory.failedIdsFromHistory, createDate.toDate(),
							page * FILES_PER_CYCLE, FILES_PER_CYCLE);
				} else {
					files = getFiles(docClass.getName(), createDate.toDate(), startFromId, page * FILES_PER_CYCLE,FILES_PER_CYCLE);
				}
				if (files.getData().size() > 0) {
					reorganizer.reorganize(files.getData(), dir);
				}

			} catch (Exception e) {
				// An error during the retry pass means some stored ids may not have been retried,
				// so they are kept; in the regular pass this ORs false and changes nothing.
				keepStoredFailedIds |= reorganizeFailed;
				log.error("Reorganize directories error for documentClass = " + documentClass
						+ " and FileId=" + reorganizer.getReorganizeInfo().getLastFileId() + " or next one. Error:" + e);
			} finally {
				// The page advances even after an error, so a failing page is skipped rather than
				// retried until the deadline.
				page++;

				// A page smaller than FILES_PER_CYCLE means the current set of files is exhausted;
				// after the previously failed files, the regular files are reorganized from the first page
				if (files != null && files.getData().size() >= FILES_PER_CYCLE) {
					continue;
				} else {
					// A null result after an error counts as an exhausted set too; the retry pass
					// then hands over to the regular pass, and the end of the regular pass stops
					// the loop.
					if (reorganizeFailed) {
						reorganizeFailed = false;
						page = 0;
					} else {
						break;
					}
				}
			}
		}

		// One reorganizer serves both passes, so its info totals moved files, failures and the
		// highest id across them.
		DirectoriesReorganizeInfo info = reorganizer.getReorganizeInfo();

		try {
			// Stored failed ids are dropped only if the retry pass finished without error; if the
			// deadline hit mid-retry, reorganizeFailed is still true and they are kept.
			addReorganizerInfoToHistory(taskHistory, !keepStoredFailedIds && !reorganizeFailed, info);
			saveTaskHistoryInProperties(taskPropertiesFile, documentClass, taskHistory, reorganizeFailed, log);
		} catch (Exception e) {
			log.error("Reorganization history cannot be saved", e);
			// Rethrown so the run reports failure instead of silently losing progress.
			throw new IllegalStateException("Reorganization history cannot be saved", e);
		}


		return "Reorganization finished. Number of transferred files: " + info.getMovedSuccessfully() + ". Failed to transfer: "
				+ info.getFailedIds().size() + ".";
	}

	/**
	 * Here the flag means "the stored failed ids may be discarded"; when false they are copied
	 * into the new list first.
	 */
	private void addReorganizerInfoToHistory(TaskHistory taskHistory, boolean reorganizeFailed,
	                                         DirectoriesReorganizeInfo info) {
		if (!reorganizeFailed) {
			// When the stored failed ids were not all retried, they are carried forward to keep
			// them for a later retry run; after a complete retry pass only the ids that failed
			// again are kept.
			taskHistory.newfailedIds.addAll(taskHistory.failedIdsFromHistory);
		}

		// Adds ids that failed in this run, skipping ones already present so an id failing again
		// is not listed twice.
		for (Long id : info.getFailedIds()) {
			if (!taskHistory.newfailedIds.contains(id)) {
				taskHistory.newfailedIds.add(id);
			}
		}
		// lastId only moves forward, so retrying older failed ids with lower ids cannot rewind
		// where the next run resumes.
		if (info.getLastFileId() != null && info.getLastFileId() > taskHistory.lastId) {
			taskHistory.lastId = info.getLastFileId();
		}
	}

	/**
	 * Resolves paths for two in-memory files dated now and one year, one month and one day later;
	 * different paths mean the directory layout depends on the file date at year, month or day
	 * level.
	 */
	private boolean isDynamicDirectoryName(Directory dir) {
		DateTime currentTime = new DateTime();
		WfFile wfFile = new WfFile();
		wfFile.setFileDate(currentTime.toDate());
		WfFile laterWfFile = new WfFile();
		laterWfFile.setFileDate(currentTime.plusYears(1).plusMonths(1).plusDays(1).toDate());
		return !archiveStorageService.resolveDirectoryPath(dir, wfFile)
				.equals(archiveStorageService.resolveDirectoryPath(dir, laterWfFile));
	}

	private CountedResult<WfFile> getFiles(String docClassName, Date createDate, long startFromId, Integer start,
			Integer limit) throws ParseException {
		// Files of the class dated no later than the end of createDate's day with id at least
		// startFromId, sorted by id so page offsets stay stable between queries.
		DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
		dc.createAlias("documentClass", "documentClass");
		dc.add(Restrictions.eq("documentClass.name", docClassName));
		dc.add(Restrictions.le("fileDate", getFormattedToDateTime(createDate)));
		dc.add(Restrictions.ge("id", startFromId));

		return fileFinder.getCountedResult(dc, new Sorter(FileSorter.FILE_ID.getValue()), start, limit);
	}

	private CountedResult<WfFile> getReorganizeFailedFiles(List<Long> ids, Date createDate, Integer start,
			Integer limit) throws ParseException {
		DetachedCriteria dc = DetachedCriteria.forClass(WfFile.class);
		// No document class filter here; the ids come from this class's own history entry.
		dc.add(Restrictions.le("fileDate", getFormattedToDateTime(createDate)));
		dc.add(Restrictions.in("id", ids));

		return fileFinder.getCountedResult(dc, new Sorter(FileSorter.FILE_ID.getValue()), start, limit);
	}

	private Properties getTaskProperties(Logger log) {
		log.info("The scheduled task history is being downloaded");

		File file = new File(PROPERTIES_FILE_PATH);

		// Creates an empty file on first run so loading succeeds and the later save, which needs
		// the file to exist, can write.
		if (!file.exists()) {
			file.getParentFile().mkdirs();

			try {
				file.createNewFile();
			} catch (IOException e) {
				log.error("Error creating a new file with the history of scheduled tasks " + e.getMessage());
			}
		}

		try (InputStream input = new FileInputStream(file)) {

			Properties prop = new Properties();
			prop.load(input);

			return prop;

		} catch (IOException e) {
			log.error("Scheduled task history download error " + e.getMessage());
		}

		// Reached only on a read error; TaskHistory treats a null Properties as empty history.
		return null;
	}

	private void saveTaskHistoryInProperties(Properties props, String documentClass, TaskHistory taskHistory,
			boolean reorganizeFailed, Logger log) {
		log.info("Saving task information in history");

		File file = new File(PROPERTIES_FILE_PATH);
		if (file.exists()) {
			try (FileOutputStream output = new FileOutputStream(file)) {
				props.setProperty(documentClass + PROPERTIES_NAME_LAST_FILE_ID, String.valueOf(taskHistory.lastId));
				log.info("The last attempt to transfer a file was made on the file with ID=" + taskHistory.lastId);

				// Ids are joined with commas, e.g. [12, 40] becomes "12,40", the form TaskHistory
				// splits back apart.
				String failIdsText = taskHistory.newfailedIds.stream().map(String::valueOf)
						.collect(Collectors.joining(","));
				props.setProperty(documentClass + PROPERTIES_NAME_FAILED_IDS, failIdsText);
				log.info("Id files that failed to transfer: " + failIdsText);

				// All loaded keys are written back, so entries for other document classes survive
				// the rewrite.
				props.store(output, null);
			} catch (IOException e) {
				log.error("Error saving task history to file " + e.getMessage());
			}
		}

	}

	private Boolean checkIfReorganizeFailed(boolean reorganizeFailedParam, TaskHistory taskHistory, Logger log) {
		// Retrying needs both the request and at least one stored id; otherwise the normal pass
		// runs alone.
		if (reorganizeFailedParam && taskHistory.failedIdsFromHistory.size() > 0) {
			log.info("Files that have not been moved in previous tasks will be moved again now. Number of files="
					+ taskHistory.failedIdsFromHistory.size());
			return true;
		}

		return false;
	}

	/**
	 * Moves the date to 23:59:59.999 in the default time zone so the "less or equal" filters
	 * include every file from that whole day, e.g. a date at 08:00 becomes that same day at
	 * 23:59:59.999.
	 */
	private Date getFormattedToDateTime(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);

		return cal.getTime();
	}

	/**
	 * Holds one run's history for one document class: values read from the file plus the failed
	 * list being built for saving.
	 */
	private class TaskHistory {

		long lastId;
		List<Long> failedIdsFromHistory;
		List<Long> newfailedIds;

		public TaskHistory(Properties prop, String documentClass) {
			lastId = 0;
			failedIdsFromHistory = new ArrayList<>();
			newfailedIds = new ArrayList<>();

			if (prop != null) {
				// An empty value is skipped because splitting "" yields one empty token, which
				// Long.parseLong would reject.
				if (prop.get(documentClass + PROPERTIES_NAME_FAILED_IDS) != null && !prop.get(documentClass + PROPERTIES_NAME_FAILED_IDS).toString().equals("")) {
					failedIdsFromHistory = Stream.of((prop.get(documentClass + PROPERTIES_NAME_FAILED_IDS)).toString().split(",")).map(Long::parseLong).collect(Collectors.toList());
				}
				if (prop.get(documentClass + PROPERTIES_NAME_LAST_FILE_ID) != null) {
					lastId = Long.valueOf(prop.get(documentClass + PROPERTIES_NAME_LAST_FILE_ID).toString());
				}
			}
		}
	}
}
