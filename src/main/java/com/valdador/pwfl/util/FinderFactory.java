/*
 * Gives code that is not itself a Spring bean access to the finder beans. Each getter asks
 * SpringContext again on every call and keeps nothing in a field, so it returns whatever the
 * context holds at that moment. Most getters look up by type through getFinder. The activity and
 * document finders are looked up by bean name together with the expected type.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.configuration.SystemParameterFinder;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.PositionFinder;
import com.valdador.pwfl.administration.structure.RoleFinder;
import com.valdador.pwfl.administration.substitution.SubstitutionFinder;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.archive.DocumentClassActionFinder;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentFinder;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.search.sql.SQLFinder;
import com.valdador.pwfl.workflow.activity.ActivityFinder;
import com.valdador.pwfl.workflow.process.ProcessFinder;

/**
 * Klasa umożliwiająca korzystanie z Finderów poza kontenerem Springa.
 */
public class FinderFactory {

    /**
     * Shared by-type lookup behind the plain getters; the type parameter lets each getter return
     * its interface without a cast.
     */
    private static <T> T getFinder(Class<T> type) {
        return SpringContext.getBean(type);
    }

    /**
     * The bean name "activityFinder" decides which implementation comes back, so renaming that
     * bean in the context configuration breaks this getter even though the type still matches.
     */
    public static ActivityFinder getActivityFinder() {
        // Several beans implement ActivityFinder (the Shark and transaction-aware ones too).
        return SpringContext.getInstance().getBean("activityFinder", ActivityFinder.class);
    }

    public static DocumentClassActionFinder getDocumentClassActionFinder() {
        return getFinder(DocumentClassActionFinder.class);
    }

    public static DocumentClassIndexFinder getDocumentClassIndexFinder() {
        return getFinder(DocumentClassIndexFinder.class);
    }

    /**
     * Same by-name lookup as getActivityFinder, here with the bean name "documentFinder".
     */
    public static DocumentFinder getDocumentFinder() {
        // Several beans implement DocumentFinder (the Shark one too).
        return SpringContext.getInstance().getBean("documentFinder", DocumentFinder.class);
    }

    public static FileFinder getFileFinder() {
        return getFinder(FileFinder.class);
    }

    public static OrganizationalUnitFinder getOrganizationalUnitFinder() {
        return getFinder(OrganizationalUnitFinder.class);
    }

    public static PositionFinder getPositionFinder() {
        return getFinder(PositionFinder.class);
    }

    public static ProcessFinder getProcessFinder() {
        return getFinder(ProcessFinder.class);
    }

    public static RoleFinder getRoleFinder() {
        return getFinder(RoleFinder.class);
    }

    public static SQLFinder getSQLFinder() {
        return getFinder(SQLFinder.class);
    }

    public static SubstitutionFinder getSubstitutionFinder() {
        return getFinder(SubstitutionFinder.class);
    }

    public static SystemParameterFinder getSystemParameterFinder() {
        return getFinder(SystemParameterFinder.class);
    }

    public static UserFinder getUserFinder() {
        return getFinder(UserFinder.class);
    }

    public static UserGroupFinder getUserGroupFinder() {
        return getFinder(UserGroupFinder.class);
    }
}
