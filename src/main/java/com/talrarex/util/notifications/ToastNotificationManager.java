/*
 * Holds toast notifications per logged-in user in memory and hands them out by long polling.
 * notifyUser appends to a user's list and wakes any thread blocked in getNotifications for that
 * user. getNotifications returns a copy, and entries stay queued until confirm deletes them by id.
 * The map is guarded by this object's monitor and each list by its own monitor. The two locks are
 * taken one after the other and never nested.
 */
package com.talrarex.util.notifications;

import com.talrarex.database.notifications.Notification;
import com.talrarex.util.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class ToastNotificationManager {
    private static Logger log = Logger.getLogger(ToastNotificationManager.class);
    /**
     * Keys are usernames. Once a list is created for a user, it is kept and reused by all three
     * methods.
     */
    private HashMap<String,List<Notification>> notifications = new HashMap<>();

    ToastNotificationManager() {
        log.info("Tworzę menedżera powiadomień");
    }

    void notifyUser(Notification notification) {
        String receiver = notification.getReceiver();
        // Notifications for users without a session are dropped, not stored.
        if(SessionManager.isLoggedIn(receiver)) {
            List<Notification> messages;

            // Lookup-or-create happens under the map lock so two threads cannot install separate
            // lists for one user. The list lock is taken only after the map lock is released, so
            // work on one user's list does not block other users.
            synchronized(this) {
                messages = notifications.get(receiver);

                if(messages == null) {
                    messages = new ArrayList<>();
                    notifications.put(receiver,messages);
                }
            }

            synchronized (messages) {
                log.info("Dodanie powiadomienia dla uzytkownika: " + receiver);
                messages.add(notification);
                // Wakes every getNotifications call waiting on this user's list.
                messages.notifyAll();

                log.info("Opuszczam zsynchronizowany blok");
            }
        }

    }

    List<Notification> getNotifications(String username) {
        log.info("Zadanie pobrania powiadomien dla uzytkownika: " + username);
        List<Notification> messages;
        List<Notification> result;

        synchronized(this) {
            messages = notifications.get(username);

            if(messages == null) {
                messages = new ArrayList<>();
                notifications.put(username,messages);
            }
        }

        // Wait for a notification up to 29 seconds.
        synchronized (messages) {
            log.info("Pobieranie powiadomień dla użytkownika: " + username);

            // The wait happens once. After a wake-up or the timeout, the current contents are
            // copied, which may still be none.
            if(messages.size() == 0) {
                try {
                    // Gives up after 29 s, so the caller gets an empty list rather than waiting
                    // forever. An interrupt is logged and the thread's interrupt status is restored.
                    messages.wait(29000);
                } catch (InterruptedException e) {
                    log.error("Wystąpił błąd podczas wstrzymywania wątku",e);
                    Thread.currentThread().interrupt();
                }
            }
            log.info("Zwrócono powiadomienia w liczbie: " + messages.size());
            result = new ArrayList<>(messages);
        }

        // Returns a copy taken under the list's lock; entries stay in the shared list until confirm removes them.
        return result;
    }

    void confirm(long notifId, String username) {
        List<Notification> messages;

        synchronized(this) {
            messages = notifications.get(username);

            if(messages == null) {
                messages = new ArrayList<>();
                notifications.put(username,messages);
                return;
            }
        }

        synchronized (messages) {
            // The probe carries only the id, so the binary search finds an entry according to
            // Notification's own ordering. The list is sorted first because binarySearch needs
            // sorted input.
            Notification n = new Notification();
            n.setId(notifId);

            Collections.sort(messages);

            int id = Collections.binarySearch(messages, n);

            // A negative search result means no entry matched, so an unknown or already confirmed
            // id is ignored.
            if(id > -1) {
                messages.remove(id);
            }

            log.info("Potwierdzono: " + notifId);
        }

    }

}
