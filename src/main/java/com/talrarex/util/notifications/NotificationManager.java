/*
 * Stores user notifications and serves them back. add copies one notification for each receiver
 * that NotificationReceiver resolves. Each copy is saved and then pushed to the shared
 * ToastNotificationManager, which also answers getToasts and confirm. The methods marked
 * AdvancedTask expose adding and purging as scheduled tasks that take their parameters by name.
 * The instance read methods each run the DAO inside their own Hibernate transaction.
 */
package com.talrarex.util.notifications;

import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.database.notifications.Notification;
import com.talrarex.database.notifications.NotificationDAO;
import com.talrarex.util.scheduledTasks.annotation.AdvancedTask;
import com.talrarex.util.scheduledTasks.annotation.TaskParam;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public class NotificationManager {

	private static Logger log = Logger.getLogger(NotificationManager.class);

	/**
	 * Static, so the same toast manager is shared by the static add path and by every caller of
	 * getInstance.
	 */
	private static ToastNotificationManager toastManager = new ToastNotificationManager();
	
	private static NotificationManager instance;
	
	public static NotificationManager getInstance() {
		if (instance == null) {
			// Created on the first call; later calls return the same object.
			instance = new NotificationManager();
		}
		return instance;
	}
	
	private NotificationManager() {
	}

	
	/**
	 * The task passes all values as strings. type is mapped with
	 * NotificationReceiverType.getForString. failure is true for any fail value except exactly
	 * "false", so "False" or "no" both mark a failure.
	 */
	@AdvancedTask(
			name = "notifications.task.add.name",
			description = "notifications.task.add.desc",
			category = "System",
			translator = AdvancedTask.Translator.I18N
	)
	public static void add(
    		@TaskParam(
    				name = "sender",
    				description = "notifications.task.add.sender"
    		        )
    		String sender,
    		@TaskParam(
    				name = "receiver",
    				description = "notifications.task.add.receiver"
    		        )
    		String receiver,
    		@TaskParam(
    				name = "type",
    				description = "notifications.task.add.type"
    		        )
    		String type,
    		@TaskParam(
    				name = "message",
    				description = "notifications.task.add.message"
    		        )
    		String message,
    		@TaskParam(
    				name = "fail",
    				description = "notifications.task.add.fail"
    		        )
    		String fail
    	) {
		NotificationReceiver notifReceiver = new NotificationReceiver(
				NotificationReceiverType.getForString(type),
				receiver
		);
		Notification notification = new Notification();
		notification.setSender(sender);
		notification.setMessage(message);
		notification.setConfirmed(false);
		notification.setFailure(!fail.equals("false"));
		
		// The two-argument add stamps the date and sets the confirmed flag, so they are not set
		// again here.
		add(notification, notifReceiver);
	}
	
	@AdvancedTask(
			name = "notifications.task.cleardays.name",
			description = "notifications.task.cleardays.desc",
			category = "System",
			translator = AdvancedTask.Translator.I18N
	)
	public static void clearNotificationsByDays(
    		@TaskParam(
    				name = "numberOfDays",
    				description = "notifications.task.cleardays.days"
    		        )
    		int numberOfDays
    	) {
		Calendar reference = Calendar.getInstance();
		// Moves back from the current moment, so numberOfDays 30 run at noon gives noon thirty
		// days earlier as the cutoff passed to deleteExpired.
		reference.add(Calendar.DAY_OF_MONTH, -1 * numberOfDays);
		NotificationDAO.deleteExpired(reference.getTime());
	}
	
	@AdvancedTask(
			name = "notifications.task.clearusernotifis.name",
			description = "notifications.task.clearusernotifis.desc",
			category = "System",
			translator = AdvancedTask.Translator.I18N
	)
	public static void clearUserNotifications(
    		@TaskParam(
    				name = "user",
    				description = "notifications.task.clearusernotifis.user"
    		        )
    		String user,
    		@TaskParam(
    				name = "size",
    				description = "notifications.task.clearusernotifis.size"
    		        )
    		int size
    	) {
		NotificationDAO.deleteUserNotifis(user, size);
	}
	
	/**
	 * Fills the date with the current time, resets confirmed to false and defaults a null failure
	 * to false. Then it saves each receiver's copy before notifying the toast manager, so a toast
	 * is only pushed for a copy that was stored. An empty receiver list saves and pushes nothing.
	 */
	public static void add(Notification notification, NotificationReceiver receiver) {
		notification.setDate(new Date());
		notification.setConfirmed(false);
		if (notification.getFailure() == null) {
			notification.setFailure(false);
		}
		for (Notification notif : getNotifications(notification, receiver)) {
			NotificationDAO.save(notif);
			toastManager.notifyUser(notif);
		}
	}

	/**
	 * Makes one copy per receiver string, so a name listed twice gets two notifications.
	 */
	private static List<Notification> getNotifications(Notification notif, NotificationReceiver receiver) {
		List<Notification> notifs = new ArrayList<Notification>();
		List<String> receivers = receiver.getReceivers();
		for (String string : receivers) {
			Notification notifCopy = notif.getCopy();
			notifCopy.setReceiver(string);
			notifs.add(notifCopy);
		}
		return notifs;
	}
	
	public List<Notification> getToasts(String username) {
		return toastManager.getNotifications(username);
	}
	
	public void confirm(int id, String username) {
		toastManager.confirm(id, username);
	}
	
	/**
	 * Counts through the DAO in one transaction. On a HibernateException it rolls back, logs any
	 * rollback error and rethrows the first exception.
	 */
	public int getCountUnconfirmed(String username){
		
		log.info("Pobieram powiadomienia: getCountUnconfirmed(" + username + 
				");");
		Transaction transaction = null;
		try {
			// otworz sesje hibernate
			Session session = HibernateUtil.getSession();
			// rozpocznij transakcje
			transaction = session.beginTransaction();

			Notification nc = new Notification();
			nc.setReceiver(username);
			int count = (int) NotificationDAO.getCountUnconfirmed(session, username);
			transaction.commit();
			return count;
		} catch (HibernateException he) {
			try {
				transaction.rollback();

			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
		
	}
	
	
	
	public boolean isUnconfirmedFailure(String username) {
		log.info("Pobieram powiadomienia: getCountUnconfirmed(" + username + 
				");");
		Transaction transaction = null;
		try {
			// otworz sesje hibernate
			Session session = HibernateUtil.getSession();
			// rozpocznij transakcje
			transaction = session.beginTransaction();
			Notification nc = new Notification();
			nc.setReceiver(username);
			boolean result = NotificationDAO.isUnconfirmedFailure(session, username);
			transaction.commit();
			return result;
		} catch (HibernateException he) {
			try {
				transaction.rollback();

			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
	}
	
	
	/**
	 * Fetches the page and then marks every notification of the user as confirmed in the same
	 * transaction, so reading a page also clears the unread count. Message cleaning and sorting
	 * happen in memory after the commit.
	 */
	public List<Notification> getNotifications(String username, int start,
			int limit) {
		log.info("Pobieram powiadomienia: getNotifications(" + username + "," + start + "," + limit +
				");");
		Transaction transaction = null;
		try {
			// otworz sesje hibernate
			Session session = HibernateUtil.getSession();
			// rozpocznij transakcje
			transaction = session.beginTransaction();

			Notification nc = new Notification();
			nc.setReceiver(username);
			List<Notification> results = NotificationDAO.get(session, nc, start,
					limit);
			NotificationDAO.setAllUserNotificationAsConfirmed(session, username);
			
			transaction.commit();
			// Starts from the relaxed safelist, removes ftp, http, https and mailto from the
			// allowed protocols of a href, and keeps relative links.
			Safelist safelist = Safelist.relaxed().removeProtocols("a", "href", "ftp", "http", "https", "mailto").preserveRelativeLinks(true);
			
			results.forEach(notification -> notification.setMessage(Jsoup.clean(notification.getMessage(), "", safelist)));
			// Sorts newest first, but only within the fetched page.
			Collections.sort(results, notificationComparator);
			return results;
		} catch (HibernateException he) {
			try {
				transaction.rollback();

			} catch (HibernateException he1) {
				log.error(he1.getMessage(), he1);
			}
			throw he;
		}
		
	}
	
	public int getCountAllNotifsForUser(String username){
		// Runs with no session or transaction of its own and narrows the DAO's count to int.
		return (int) NotificationDAO.getAllForUser(username); 
	}
	
	private Comparator<Notification> notificationComparator = new Comparator<Notification>() {
		
		@Override
		public int compare(Notification o1, Notification o2) {
			// Arguments are swapped so later dates come first.
			return o2.getDate().compareTo(o1.getDate());
		}
		
	};
}
