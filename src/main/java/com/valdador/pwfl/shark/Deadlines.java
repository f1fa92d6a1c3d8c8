/*
 * Computes workflow deadline times that skip free days and drives the periodic deadline check for
 * running processes. checkDeadlines first lists the running processes with deadlines in one Shark
 * transaction, then handles each process in a separate transaction of its own, so one failure is
 * logged and the rest still run. The static unit helpers (seconds to months) add the requested
 * amount with a Calendar and pass start and end to calculateDeadLineTime. That method spreads the
 * whole days of the span over days that FreeDaysHelper does not report as free.
 */
package com.valdador.pwfl.shark;

import com.talrarex.util.FreeDaysHelper;
import com.valdador.pwfl.transaction.support.SharkTransactionCallback;
import com.valdador.pwfl.transaction.support.SharkTransactionCallbackWithoutResult;
import com.valdador.pwfl.transaction.support.SharkTransactionTemplate;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.DateUtils;
import org.enhydra.shark.SharkEngineManager;
import org.enhydra.shark.SharkUtilities;
import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.internal.instancepersistence.ProcessPersistenceInterface;
import org.enhydra.shark.api.internal.working.WfProcessInternal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.TransactionStatus;

/**
 * Klasa sprawdzajaca i wywolujaca deadline'y
 */
public class Deadlines {

	private Logger log = LoggerFactory.getLogger(Deadlines.class);

	/**
	 * Exceptions thrown while fetching the list reach the caller. An exception from a single
	 * process is caught and logged with its id, so the loop moves on to the next one, and a null
	 * list is logged and ends the run without touching any process.
	 */
	public void checkDeadlines() throws Exception {
		List<ProcessPersistenceInterface> pos = getAllRunningProcessesWithDeadlines();
		if (pos == null) {
			log.error("Process list can't be null.");
			return;
		}
		for (int i = 0; i < pos.size(); i++) {
			ProcessPersistenceInterface process = pos.get(i);
			try {
				checkDeadlineForProcess(process);
			} catch (Exception e) {
				log.error("Nie udało się przetworzyć deadline'u dla procesu: " + process.getId(), e);
			}
		}
	}

	private List<ProcessPersistenceInterface> getAllRunningProcessesWithDeadlines() throws Exception {
		SharkTransactionTemplate tx = new SharkTransactionTemplate();
		return tx.execute(new SharkTransactionCallback<List<ProcessPersistenceInterface>>() {
			@Override
			public List<ProcessPersistenceInterface> doInSharkTransaction(SharkTransaction st, TransactionStatus status) throws Exception {
				return SharkEngineManager.getInstance().getInstancePersistenceManager().getAllRunningProcessesWithDeadlines(st);
			}
		});
	}

	/**
	 * Opens a new transaction for each process and reloads it by id, because the entity came from
	 * the earlier listing transaction. Only a process whose state string is exactly "open.running"
	 * has its deadlines checked by the engine.
	 */
	private void checkDeadlineForProcess(final ProcessPersistenceInterface processEntity) throws Exception {
		SharkTransactionTemplate tx = new SharkTransactionTemplate();
		tx.execute(new SharkTransactionCallbackWithoutResult() {
			@Override
			public void doInSharkTransactionWithoutResult(SharkTransaction st, TransactionStatus status) throws Exception {
				log.debug("Check deadline for process:" + processEntity.getId());
				WfProcessInternal proc = SharkUtilities.getProcess(st, processEntity.getId());
				if (proc.state(st).equals("open.running")) {
					proc.checkDeadlines(st);
				}

			}
		});
	}

	/**
	 * Wylicza czas limitu, przesuwajac go o liczbe pelnych dni miedzy currentTime
	 * a deadLineTime, z pominieciem dni wolnych wedlug podanych flag
	 */
	public static long calculateDeadLineTime(long currentTime, long deadLineTime, boolean skipWeekends,
			boolean skipHolidaysAndDaysOff) {
		// Fixed 24-hour step: the loop below advances by this amount rather than by calendar days.
		long lDayInMs = 86400000; // ile milisekund to jeden dzien
		long lNewLimitTime = currentTime;
		long lDiff = deadLineTime - currentTime;
		// TimeUnit truncates toward zero, so only whole days count: a 30-hour span gives 1 and a
		// 23-hour span gives 0. A negative span of a day or more gives a negative count, which
		// skips the loop and returns currentTime unchanged.
		long lDays = TimeUnit.DAYS.convert(lDiff, TimeUnit.MILLISECONDS);

		// mniej niz pelna doba roznicy
		if (lDays == 0) {
			// A span under one day that still crosses dates, e.g. 22:00 to 02:00 the next day,
			// counts as one day to carry. The start is then set to the current date at 02:00, so
			// the loop lands on the next counted day at 02:00.
			if (!DateUtils.isSameDay(new Date(currentTime), new Date(deadLineTime))) {
				lDays = lDays + 1;
			}
			
			// Takes the date of currentTime with the hour, minute and second of deadLineTime; when
			// both fall on the same date the loop is skipped and this is the result.
			lNewLimitTime = setTimeToDate(new Date(currentTime), new Date(deadLineTime)).getTime();

		}

		// Checking starts with the day after currentTime.
		long nextDay = currentTime + lDayInMs; // kolejny dzien do sprawdzenia
												// czy jest swieto lub wolny

		while (lDays > 0) { // dopoki nie sprawdzimy wszystkich dni przerzuconych
							// przez limit
			if (!FreeDaysHelper.isFreeDay(nextDay, skipWeekends, skipHolidaysAndDaysOff)) { // dzien roboczy
				lDays = lDays - 1;
			}

			lNewLimitTime += lDayInMs;
			nextDay += lDayInMs; // kolejny dzien do sprawdzenia

		}
		// When the count started positive, the result keeps the time of day of currentTime, so the
		// part of the span below a whole day is dropped.
		return lNewLimitTime;
	}

	/**
	 * Metoda pomocnicza ustawiajaca na dacie sourceDate godzine, minute i sekunde z targetDate
	 */
	private static Date setTimeToDate(Date sourceDate, Date targetDate) {
		// Milliseconds are not copied, so the result keeps those of sourceDate; both calendars use
		// the default time zone.
		Calendar calTarget = Calendar.getInstance();
		calTarget.setTime(targetDate);

		Calendar calSource = Calendar.getInstance();
		calSource.setTime(sourceDate);
		calSource.set(Calendar.HOUR_OF_DAY, calTarget.get(Calendar.HOUR_OF_DAY));
		calSource.set(Calendar.MINUTE, calTarget.get(Calendar.MINUTE));
		calSource.set(Calendar.SECOND, calTarget.get(Calendar.SECOND));

		return calSource.getTime();
	}

	/**
	 * @param date data przyjscia pisma, od niej naliczane sa jednostki
	 * @param timeUnit
	 *            pole Calendar traktowane jako poziom naliczania
	 * @param timeUnitCount
	 *            zwielokrotnienie tego poziomu np. 5 dni
	 * @param dontSendOnWeekends
	 *            czy pomijac weekendy
	 * @param dontSendOnHolidaysAndDaysOff
	 *            czy pomijac swieta i dni wolne
	 * @return data wsteczna czyli date (z godzina) najpozniejszej realizacji
	 */
	private static Date calculateDeadLineTime(Date date, int timeUnit, int timeUnitCount, boolean dontSendOnWeekends,
			boolean dontSendOnHolidaysAndDaysOff) {
		// The end point comes from Calendar.add in the default zone, so months follow calendar
		// lengths. E.g. one month from 31 January clamps to the last day of February, and that
		// whole-day count is then spread over non-free days.
		final Calendar newDate = Calendar.getInstance();

		// przerzucamy date na calendara
		newDate.setTime(date);
		// dodajemy czas ktory chcemy
		newDate.add(timeUnit, timeUnitCount);
		long deadLineTime = calculateDeadLineTime(date.getTime(), newDate.getTimeInMillis(), dontSendOnWeekends,
				dontSendOnHolidaysAndDaysOff);
		return new Date(deadLineTime);

	}


	/**
	 * Amounts under a day end on the same date. When they cross midnight, they move to the next
	 * day not reported as free, at the clock time of the end point.
	 */
	public static Date seconds(Date fromDate, int numOfTimeUnits, boolean dontSendOnWeekends,
			boolean dontSendOnHolidaysAndDaysOff) {
		return calculateDeadLineTime(fromDate, Calendar.SECOND, numOfTimeUnits, dontSendOnWeekends,
				dontSendOnHolidaysAndDaysOff);
	}

	public static Date minutes(Date fromDate, int numOfTimeUnits, boolean dontSendOnWeekends,
			boolean dontSendOnHolidaysAndDaysOff) {
		return calculateDeadLineTime(fromDate, Calendar.MINUTE, numOfTimeUnits, dontSendOnWeekends,
				dontSendOnHolidaysAndDaysOff);
	}

	public static Date hours(Date fromDate, int numOfTimeUnits, boolean dontSendOnWeekends,
			boolean dontSendOnHolidaysAndDaysOff) {
		return calculateDeadLineTime(fromDate, Calendar.HOUR, numOfTimeUnits, dontSendOnWeekends,
				dontSendOnHolidaysAndDaysOff);
	}

	public static Date days(Date fromDate, int numOfTimeUnits, boolean dontSendOnWeekends,
			boolean dontSendOnHolidaysAndDaysOff) {
		return calculateDeadLineTime(fromDate, Calendar.DAY_OF_MONTH, numOfTimeUnits, dontSendOnWeekends,
				dontSendOnHolidaysAndDaysOff);
	}


	public static Date weeks(Date fromDate, int numOfTimeUnits, boolean dontSendOnWeekends,
			boolean dontSendOnHolidaysAndDaysOff) {
		// A week is passed on as seven days, so with skipping enabled one week becomes seven days
		// not reported as free rather than a calendar week.
		return calculateDeadLineTime(fromDate, Calendar.DAY_OF_MONTH, numOfTimeUnits * 7, dontSendOnWeekends,
				dontSendOnHolidaysAndDaysOff);
	}

	public static Date months(Date fromDate, int numOfTimeUnits, boolean dontSendOnWeekends,
			boolean dontSendOnHolidaysAndDaysOff) {
		return calculateDeadLineTime(fromDate, Calendar.MONTH, numOfTimeUnits, dontSendOnWeekends,
				dontSendOnHolidaysAndDaysOff);
	}

}
