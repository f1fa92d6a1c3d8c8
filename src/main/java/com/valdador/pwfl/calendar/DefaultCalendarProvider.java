/*
 * Assembles a user's default calendar in memory instead of loading a stored one. It has no id,
 * takes its name from the message key, has the user as owner and blue as its color, and carries
 * the user's share link id when one is stored.
 */
package com.valdador.pwfl.calendar;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.calendar.share.DefaultCalendarShareLinkEntity;
import com.valdador.pwfl.calendar.share.DefaultCalendarShareLinkEntityDao;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.web.ui.DivanteColor;

import lombok.AllArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor_ = @Autowired)
public class DefaultCalendarProvider {
    private final DefaultCalendarShareLinkEntityDao shareLinkDao;
    private final MessageHelperBean messageHelper;

    public DefaultCalendar getDefaultCalendarForUser(User user) {
        // An absent share link entity, or one whose link id is null, leaves shareLinkId null.
        String shareLinkId = shareLinkDao.findOneByUser(user).map(DefaultCalendarShareLinkEntity::getShareLinkId).orElse(null);
        return DefaultCalendar.builder()
                .id(null)
                .name(messageHelper.getMessage("Moj_kalendarz"))
                .owner(user)
                .shareLinkId(shareLinkId)
                .color(DivanteColor.BLUE.getHex())
                .build();
    }
}
