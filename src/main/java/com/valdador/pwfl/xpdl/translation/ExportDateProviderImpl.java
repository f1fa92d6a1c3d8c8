/*
 * Reads, for each package version, the upload time stored in the xpdls table and writes it back
 * onto that version object as its export date. All queries share the session bound to the
 * surrounding transaction, so the method has to run inside the transaction that @Transactional
 * opens.
 */
package com.valdador.pwfl.xpdl.translation;

import com.valdador.pwfl.i18n.xpdl.ExportDateProvider;
import com.valdador.pwfl.i18n.xpdl.PackageVersion;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ExportDateProviderImpl implements ExportDateProvider {

    private static String GET_XPDL_DATE_SQL = "SELECT xpdluploadtime FROM xpdls WHERE xpdlid = :packageId AND xpdlversion = :version";

    @Autowired
    private SessionFactory sessionFactory;

    @Transactional
    public void fillExportDateData(List<PackageVersion> packageVersions) {
        Session session = sessionFactory.getCurrentSession();
        // One query runs per entry, keyed by package id and the string form of the version, and
        // each entry is changed in place rather than returned.
        packageVersions.forEach(packageVersion -> {
            SQLQuery query = session.createSQLQuery(GET_XPDL_DATE_SQL);
            query.setString("packageId", packageVersion.getId());
            query.setString("version", packageVersion.getVersion().toString());
            Timestamp obj = (Timestamp) query.uniqueResult();
            // Turns the SQL timestamp into a plain Date with the same millisecond value.
            packageVersion.setExportDate(new Date(obj.getTime()));
        });
    }


}
