package com.valdador.pwfl.google.drive.dao;

import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.google.drive.domain.GoogleDriveFileGrant;
import com.valdador.pwfl.support.HibernateEditableDao;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantDto;
import com.valdador.pwfl.workflow.form.documentview.google.drive.GoogleDriveFileGrantType;

import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class GoogleDriveFileGrandDaoImpl extends HibernateEditableDao<GoogleDriveFileGrant, Long> implements GoogleDriveFileGrandDao{

    /**
     * Returns collection of {@link GoogleDriveFileGrant} from db associated with {@link WfFile}.
     *
     * @param file - {@link WfFile} associated with grants
     * @return - collection of {@link GoogleDriveFileGrant}, or empty collection if there is no such entities.
     */
    @Override
    @Transactional
    public List<GoogleDriveFileGrant> getByFile(WfFile file) {
        final DetachedCriteria dc = DetachedCriteria.forClass(GoogleDriveFileGrant.class);
        dc.createAlias("file", "file");
        // The filter is on the file id, so the file passed in must already have an id.
        dc.add(Restrictions.eq("file.id", file.getId()));

        return findByCriteria(dc);
    }

    /**
     * Returns {@link GoogleDriveFileGrant} of type {@link GoogleDriveFileGrantType#ANYONE} if exists,
     * otherwise {@link Optional#empty()}
     *
     * @param file - {@link WfFile} associated with searched grant
     * @return - {@link GoogleDriveFileGrant} of type {@link GoogleDriveFileGrantType#ANYONE} which is associated
     * with {@link WfFile} or {@link Optional#empty()}, if grant not exists.
     */
    @Override
    @Transactional
    public Optional<GoogleDriveFileGrant> getAnyoneGrantForFile(WfFile file) {
        final DetachedCriteria dc = DetachedCriteria.forClass(GoogleDriveFileGrant.class);
        dc.createAlias("file", "file");
        dc.add(Restrictions.eq("file.id", file.getId()));
        dc.add(Restrictions.eq("type", GoogleDriveFileGrantType.ANYONE));

        // findOne is expected to return at most one row for this query. No ANYONE row for the file
        // gives an empty Optional.
        return Optional.ofNullable(findOne(dc));
    }

    /**
     * Adds {@link GoogleDriveFileGrant} of type {@link GoogleDriveFileGrantType#ANYONE}
     * associated with given {@link WfFile} to database.
     *
     * @param file - {@link WfFile} to which {@link GoogleDriveFileGrant} of type {@link GoogleDriveFileGrantType#ANYONE} will be added
     */
    @Override
    @Transactional
    public void addAnyoneGrantForFile(WfFile file) {
        // This looks up by the empty email rather than by type. A row stored with an empty email
        // under another type is therefore reused and switched to ANYONE, so the unique file and
        // email pair is never inserted twice.
        Optional<GoogleDriveFileGrant> existingGrant = getByFileAndEmail(file, "");
        if(existingGrant.isPresent()){
            GoogleDriveFileGrant grant = existingGrant.get();
            // A reused row may have been deactivated earlier, so it is set active again.
            grant.setActive(true);
            grant.setType(GoogleDriveFileGrantType.ANYONE);
            save(grant);
        }else {
            GoogleDriveFileGrant googleDriveFileGrant = GoogleDriveFileGrant.builder()
                    .file(file)
                    .email("")
                    .type(GoogleDriveFileGrantType.ANYONE)
                    .active(true)
                    .build();

            save(googleDriveFileGrant);
        }
    }

    /**
     * Returns collection of {@link GoogleDriveFileGrant} from db associated with {@link WfFile}
     * and which type is different than
     * {@link GoogleDriveFileGrantType#ANYONE}.
     *
     * @param file - {@link WfFile} associated with grants
     * @return - collection of {@link GoogleDriveFileGrant}, or empty collection if there is no such entities.
     */
    @Override
    @Transactional
    public List<GoogleDriveFileGrant> getGrantsOtherThanAnyoneForFile(WfFile file) {
        final DetachedCriteria dc = DetachedCriteria.forClass(GoogleDriveFileGrant.class);
        dc.createAlias("file", "file");
        dc.add(Restrictions.eq("file.id", file.getId()));
        // Rows with a null type would be excluded by SQL not-equal semantics, but the type column
        // is declared non-null.
        dc.add(Restrictions.ne("type", GoogleDriveFileGrantType.ANYONE));

        return findByCriteria(dc);
    }

    /**
     * For every {@link GoogleDriveFileGrantDto} from collection checks
     * if it exists in database, and if exists updates it's {@link GoogleDriveFileGrantDto#type} and
     * sets {@link GoogleDriveFileGrant#active} to "true" - grant is active.
     * Adds new {@link GoogleDriveFileGrant} entities in db
     * for those instances of {@link GoogleDriveFileGrantDto}, which did not exist in the database.
     *
     * @param file - {@link WfFile} to which new grants will be added
     * @param grants - collection of {@link GoogleDriveFileGrantDto}
     */
    @Override
    @Transactional
    public void addGrantsForFile(WfFile file, List<GoogleDriveFileGrantDto> grants) {
        // An empty list does nothing, while a null list throws before any lookup.
        grants.forEach(grantDto -> {
            // Each DTO is matched to a stored row by file and email only. A matching row keeps its
            // id and gets the DTO's type, so sending the same email twice in one list updates one
            // row rather than inserting a duplicate.
            Optional<GoogleDriveFileGrant> grantInBase = getByFileAndEmail(file, grantDto.getEmail());
            if(grantInBase.isPresent()){
                GoogleDriveFileGrant grant = grantInBase.get();
                grant.setActive(true);
                grant.setType(grantDto.getType());
                save(grant);
            }else {
                // A new row is created only when no row exists for this file and email. An email
                // sent twice in one list still finds the first row, provided save makes it visible
                // to the lookup within the same transaction.
                GoogleDriveFileGrant googleDriveFileGrant = GoogleDriveFileGrant.builder()
                        .file(file)
                        .email(grantDto.getEmail())
                        .type(grantDto.getType())
                        .active(true)
                        .build();

                save(googleDriveFileGrant);
            }
        });
    }

    /**
     * Removes {@link GoogleDriveFileGrant} entities associated with given {@link WfFile}
     *
     * @param file - {@link WfFile} associated with grants
     */
    @Override
    @Transactional
    public void removeFileGrants(WfFile file) {
        // Every grant row is deleted, ANYONE and inactive ones included, unlike
        // deactivateFileGrants, which keeps rows.
        getByFile(file).forEach(this::delete);
    }

    /**
     * Sets every {@link GoogleDriveFileGrant#active} to "false" (except for type {@link GoogleDriveFileGrantType#ANYONE})
     *
     * @param file - {@link WfFile}, which grants will be deactivated.
     */
    @Override
    @Transactional
    public void deactivateFileGrants(WfFile file) {
        getByFile(file).forEach(grant -> {
            // The ANYONE grant stays active; only the per-email grants are switched off and kept
            // for later reactivation.
            if(grant.getType() != GoogleDriveFileGrantType.ANYONE) {
                grant.setActive(false);
                update(grant);
            }
        });
    }

    /**
     * Removes {@link GoogleDriveFileGrant} of type {@link GoogleDriveFileGrantType#ANYONE}
     * associated with given {@link WfFile} if exists.
     *
     * @param file - {@link WfFile} which grant will be removed.
     */
    @Override
    @Transactional
    public void removeFileAnyoneGrant(WfFile file) {
        Optional<GoogleDriveFileGrant> googleDriveFileGrant = getAnyoneGrantForFile(file);

        // When the file has no ANYONE grant, nothing happens.
        googleDriveFileGrant.ifPresent(this::delete);
    }

    /**
     * Gets {@link GoogleDriveFileGrant} associated with
     * given {@link WfFile}, with matching email address.
     *
     * @param file - {@link WfFile} associated with searched grant
     * @param email - {@link String} with matching email address
     * @return - {@link GoogleDriveFileGrant} or {@link Optional#empty()}, if grant is not present.
     */
    @Override
    @Transactional
    public Optional<GoogleDriveFileGrant> getByFileAndEmail(WfFile file, String email) {
        final DetachedCriteria dc = DetachedCriteria.forClass(GoogleDriveFileGrant.class);
        dc.createAlias("file", "file");

        dc.add(Restrictions.eq("file.id", file.getId()));
        // An exact match on email, so case or whitespace differences make a separate grant. The
        // empty email is the key used for the ANYONE grant.
        dc.add(Restrictions.eq("email", email));

        return Optional.ofNullable(findOne(dc));
    }
}
