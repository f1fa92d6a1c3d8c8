/*
 * Hibernate-backed store of favourite sets. It lists all sets or one user's sets, creates sets for
 * the current user or a named user, and updates or deletes sets by id. Every method uses the
 * session bound to the current transaction, which the class-level Transactional annotation opens.
 * Creation first resolves the owner and then picks a name that owner does not already use.
 */
package com.valdador.pwfl.favourites.internal;

import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.favourites.FavouriteElement;
import com.valdador.pwfl.favourites.FavouritesService;
import com.valdador.pwfl.favourites.FavouritesSet;
import com.valdador.pwfl.favourites.support.UserHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@Transactional
public class FavouritesServiceImpl implements FavouritesService {

    @Autowired
    private SessionFactory sessionFactory;
    @Autowired
    private UserHelper userHelper;
    @Autowired
    private UserService userService;

    private Session getSession() {
        return sessionFactory.getCurrentSession();
    }

    @Override
    public List<FavouritesSet> getAll() {
        Criteria criteria = getSession().createCriteria(FavouritesSet.class);
        // Distinct-root filtering drops repeated root rows that joined fetches can return.
        criteria.setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
        return criteria.list();
    }

    @Override
    public FavouritesSet getFavourites(Long id) {
        // Returns null when no set has this id.
        return getSession().get(FavouritesSet.class, id);
    }

    @Transactional(readOnly = true)
    @Override
    public Collection<FavouritesSet> getUserFavourites(User user) {
        Assert.notNull(user, "User must not be null");
        Criteria criteria = getSession().createCriteria(FavouritesSet.class);
        criteria.add(Restrictions.eq("user", user));
        List<FavouritesSet> results = criteria.list();

        return new HashSet<>(results);
    }

    @Override
    public FavouritesSet createFavouritesSet(String name, String description) {
        User owner = userHelper.getUser();
        return createFavouritesSet(owner, name, description);
    }

    @Override
    public FavouritesSet createFavouritesSet(String userName, String name, String description) {
        // A user name that UserService cannot resolve fails with IllegalStateException before
        // anything is saved.
        User user = userService.getUser(userName);
        if (user == null) {
            throw new IllegalStateException("User with username [" + userName + "] not found");
        }
        return createFavouritesSet(user, name, description);
    }

    private FavouritesSet createFavouritesSet(User user, String name, String description) {
        // hasText rejects null, empty and whitespace-only names.
        Assert.hasText(name, "Name must not be null");
        // A clash with the same owner gets a numeric suffix starting at 2, with one query per try.
        // If "Work" and "Work (2)" exist, the set is saved as "Work (3)".
        if (favouriteSetWithSameUserAndNameExists(user, name)) {
            String originalName = name;
            int counter = 2;
            do {
                name = String.format("%s (%d)", originalName, counter++);
            } while (favouriteSetWithSameUserAndNameExists(user, name));
        }

        FavouritesSet set = new FavouritesSet(name, description, user);
        getSession().save(set);
        return set;
    }

    private boolean favouriteSetWithSameUserAndNameExists(User user, String name) {
        Criteria criteria = getSession().createCriteria(FavouritesSet.class);
        criteria.add(Restrictions.eq("user", user));
        criteria.add(Restrictions.eq("name", name));
        return !criteria.list().isEmpty();
    }

    @Override
    public void updateFavourites(FavouritesSet favouritesSet) {
        Assert.notNull(favouritesSet, "Updated set must not be null");
        Assert.notNull(favouritesSet.getId(), "Updated set id must not be null");
        Session session = getSession();
        // The lookup only confirms the id exists. merge then copies the passed object's state onto
        // the persistent entity.
        FavouritesSet entity = session.get(FavouritesSet.class, favouritesSet.getId());
        if (entity == null) {
            throw new IllegalStateException("Favourite set with id [" + favouritesSet.getId() + "] not found");
        }
        session.merge(favouritesSet);
    }

    @Override
    public void deleteFavourites(Long id) {
        Assert.notNull(id, "Id must not be null");
        Session session = getSession();
        FavouritesSet set = session.get(FavouritesSet.class, id);
        // Deleting an id that does not exist does nothing.
        if (set != null) {
            session.delete(set);
        }
    }

    @Override
    public FavouriteElement getFavourite(Long id) {
        return getSession().get(FavouriteElement.class, id);
    }
}
