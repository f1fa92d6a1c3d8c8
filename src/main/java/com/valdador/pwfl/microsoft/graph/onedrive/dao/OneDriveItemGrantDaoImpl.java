/*
 * Implements the grant lookups with Hibernate DetachedCriteria, always matching the file by its id
 * through a join alias. A username lookup first resolves the user through UserFinder, then
 * delegates to the email query, so grants are matched only by email.
 */
package com.valdador.pwfl.microsoft.graph.onedrive.dao;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.microsoft.graph.onedrive.domain.OneDriveItemGrant;
import com.valdador.pwfl.support.HibernateEditableDao;

import java.util.List;
import java.util.Optional;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class OneDriveItemGrantDaoImpl extends HibernateEditableDao<OneDriveItemGrant, Long> implements OneDriveItemGrantDao {

    private final UserFinder userFinder;

    public OneDriveItemGrantDaoImpl(UserFinder userFinder) {
        this.userFinder = userFinder;
    }

    @Transactional
    @Override
    public Optional<OneDriveItemGrant> getByFileAndUser(WfFile file, String username) {
        // The found user is dereferenced directly. The grant is then searched by that user's
        // email, so two usernames sharing an email would resolve to the same grant.
        User user = userFinder.findByUserName(username);
        // This is a self-call, so it runs inside the transaction already opened for this method.
        return getByFileAndEmail(file, user.getEmail());
    }

    @Transactional
    @Override
    public Optional<OneDriveItemGrant> getByFileAndEmail(WfFile file, String email) {
        DetachedCriteria dc = DetachedCriteria.forClass(OneDriveItemGrant.class);
        // The alias lets the criterion below refer to the file's id as file.id.
        dc.createAlias("file", "file");
        dc.add(Restrictions.eq("file.id", file.getId()));
        dc.add(Restrictions.eq("email", email));

        // A null result from findOne becomes Optional.empty.
        return Optional.ofNullable(findOne(dc));
    }

    @Override
    public List<OneDriveItemGrant> getByFile(WfFile file) {
        DetachedCriteria dc = DetachedCriteria.forClass(OneDriveItemGrant.class);
        dc.createAlias("file", "file");
        dc.add(Restrictions.eq("file.id", file.getId()));

        return findByCriteria(dc);
    }
}
