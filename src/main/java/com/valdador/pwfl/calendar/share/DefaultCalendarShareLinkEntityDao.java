/*
 * Data-access contract for default share link rows, adding lookups by owning user and by share
 * link id, each giving an Optional.
 */
package com.valdador.pwfl.calendar.share;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.support.EditableDao;

import java.util.Optional;

public interface DefaultCalendarShareLinkEntityDao extends EditableDao<DefaultCalendarShareLinkEntity, Long> {

    Optional<DefaultCalendarShareLinkEntity> findOneByUser(User user);

    Optional<DefaultCalendarShareLinkEntity> findOneByShareLinkId(String shareLinkId);

}
