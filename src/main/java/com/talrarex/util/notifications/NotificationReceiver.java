/*
 * Turns one notification target, given as a kind plus a name, into the usernames that should get
 * the notification. getReceivers resolves the name by kind through the user and position finders:
 * a single user, a group's members, the user holding a position found by symbol or by name, or
 * every user. It then passes the list through userFilter. A user is dropped only when their
 * NOTIFICATIONS setting is exactly "off". displayNotifs applies the same per-user check, but only
 * after the global switch from Helpers.
 */
package com.talrarex.util.notifications;

import com.valdador.pwfl.administration.structure.Position;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.FetchMode;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;

public class NotificationReceiver {
    private static Logger log = Logger.getLogger(NotificationReceiver.class);
    private NotificationReceiverType type;
    private String name;

    public NotificationReceiver(NotificationReceiverType type, String name) {
        this.type= type;
        this.name = name;
    }

    public List<String> getReceivers() {
        List<String> users = new ArrayList<String>();

        ServiceFactory.getUserService();
        UserFinder uf  = FinderFactory.getUserFinder();
        PositionFinder ps = FinderFactory.getPositionFinder();
        Position position;
        switch (type) {
            case USER:
                users.add(name);;
                break;
            case GROUP:
                // GROUP replaces the list with the finder's result instead of adding to it.
                users = uf.findUserNamesByGroups(Arrays.asList(name));
                break;
            case POSITION_SYMBOL:
                // Only the first user of the position is added; a position with no user adds nobody.
                position = ps.findBySymbol(name,"user");
                if(position != null && position.getUser() != null) {
                    users.add(position.getUser().getUserName());
                }
                break;
            case POSITION_NAME:
                // POSITION_NAME matches the position name exactly and asks Hibernate to fetch the
                // position's user by join in the same query. Only the first matching position, if
                // any, is used.
                DetachedCriteria dc = DetachedCriteria.forClass(Position.class);
                dc.setFetchMode("user", FetchMode.JOIN);
                dc.add(Restrictions.eq("name", name));
                List<Position> positions = ps.findByCriteria(dc, 0, 1);
                position = null;
                if (!positions.isEmpty()) {
                    position = positions.get(0);
                }
                if(position != null && position.getUser() != null) {
                    users.add(position.getUser().getUserName());
                }

                break;
            case ALL:
                List<User> allUsers = uf.getAll(new String[] {});
                for(User user : allUsers) {
                    users.add(user.getUserName());
                }
        }

        // Every kind, ALL included, goes through the same filter, so a user who turned
        // notifications off is removed here.
        return this.userFilter(users);
    }


    /**
     *
     * @return List of users who can receive notification
     */
    private List<String> userFilter(List<String> receivers) {
        List<String> filteredUsers = new ArrayList<String>(receivers.size());


        for(String user : receivers) {
            if(canReceiveNotification(user)) {
                filteredUsers.add(user);
            }
        }
        return filteredUsers;
    }


    /**
     * Any value other than exactly "off" lets the user receive notifications, including a missing
     * (null) setting or "OFF". The setting is read again on every call.
     */
    private static boolean canReceiveNotification(String user) {
        String notifs = ServiceFactory.getUserSettingsService().getSetting(user, UserSettingsService.UserSetting.NOTIFICATIONS);
        if(notifs!=null && notifs.equals("off")) {
            log.info("Użytkownik: " + user +" ma wyłączone wyświetlanie powiadomień.");
            return false;
        }
     	return true;
    }

    /**
     * The global switch is checked first. When it is off, no user setting is read and the answer
     * is false.
     */
    public static boolean displayNotifs(String user) {
        if(Helpers.isNotificationsEnabled()) {
            return canReceiveNotification(user);
        } else {
            return false;
        }
    }

}
