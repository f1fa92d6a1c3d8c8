/*
 * Implements the avatar lookup with a Hibernate criteria query. The query joins the avatar's user
 * through an alias and matches both the user name and the mini flag; the Spring bean is named
 * userAvatarDao.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;

@Repository("userAvatarDao")
public class UserAvatarDaoImpl extends HibernateEditableDao<UserAvatar, Long> implements UserAvatarDao {

    @Override
    public Optional<UserAvatar> findByUserName(String userName, boolean mini) {
        DetachedCriteria dc = DetachedCriteria.forClass(UserAvatar.class);
        dc.createAlias("user", "user");
        dc.add(Restrictions.eq("user.userName", userName));
        dc.add(Restrictions.eq("mini", mini));
        // Optional.ofNullable turns a null result into an empty Optional.
        return Optional.ofNullable(findOne(dc));
    }
}
