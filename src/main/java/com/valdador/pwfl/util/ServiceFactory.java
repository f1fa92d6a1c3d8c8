/*
 * Gives code outside the Spring container static getters for the application's services. Spring
 * creates this class as a component and hands it the context through setContext, which stores it
 * in a static field that every getter reads. Most getters look up by type. The activity services
 * are looked up by bean name, and getProcessService asks for the TransactionAwareProcessService
 * class but returns it as ProcessService. getCustomService builds a new DAO on each call instead
 * of fetching an existing bean.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.administration.structure.RoleService;
import com.valdador.pwfl.administration.structure.StructureService;
import com.valdador.pwfl.administration.substitution.SubstitutionService;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.administration.user.UserSettingsService;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.support.CustomService;
import com.valdador.pwfl.support.HibernateCustomService;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.assignment.AssignmentService;
import com.valdador.pwfl.workflow.process.ProcessService;
import com.valdador.pwfl.workflow.process.internal.TransactionAwareProcessService;

import java.io.Serializable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Static access to the services for code that is not a Spring bean; the getters fail until Spring
 * hands in the context.
 */
@Component
public class ServiceFactory {

    /**
     * Static so the static getters can reach it. It is written through the Spring-managed
     * instance, and a later setContext call replaces it for every caller.
     */
    private static ApplicationContext ctx;

    /**
     * Because the setter is autowired, Spring calls it with the ApplicationContext while building
     * this component; it is the only place that writes ctx.
     */
    @Autowired
    public void setContext(ApplicationContext ctx) {
        ServiceFactory.ctx = ctx;
    }

    /**
     * Looked up by name, not by type: "activityService" here and "sharkActivityService" below each
     * select the ActivityService bean registered under that name.
     */
    public static ActivityService getActivityService() {
        return ctx.getBean("activityService", ActivityService.class);
    }

    public static ActivityService getSharkActivityService() {
        return ctx.getBean("sharkActivityService", ActivityService.class);
    }

    public static ActivityDocumentService getActivityDocumentService() {
        return ctx.getBean(ActivityDocumentService.class);
    }

    public static AssignmentService getAssignmentService() {
        return ctx.getBean(AssignmentService.class);
    }

    public static DocumentClassService getDocumentClassService() {
        return ctx.getBean(DocumentClassService.class);
    }

    public static DocumentService getDocumentService() {
        return ctx.getBean(DocumentService.class);
    }

    public static FileService getFileService() {
        return ctx.getBean(FileService.class);
    }

    public static ProcessService getProcessService() {
        // Requests the transaction-aware implementation class, so callers get that bean typed only
        // as the ProcessService interface.
        return ctx.getBean(TransactionAwareProcessService.class);
    }

    public static RoleService getRoleService() {
        return ctx.getBean(RoleService.class);
    }

    public static SequenceService getSequenceService() {
        return ctx.getBean(SequenceService.class);
    }

    public static StructureService getStructureService() {
        return ctx.getBean(StructureService.class);
    }

    public static SubstitutionService getSubstitutionService() {
        return ctx.getBean(SubstitutionService.class);
    }

    public static UserService getUserService() {
        return ctx.getBean(UserService.class);
    }

    public static UserSettingsService getUserSettingsService() {
        return ctx.getBean(UserSettingsService.class);
    }

    /**
     * A DAO for the given entity type, with the session factory injected and the transactional
     * proxy of the context applied (each call runs in a transaction, joining the current one).
     */
    @SuppressWarnings("unchecked")
    public static <T, PK extends Serializable> CustomService<T, PK> getCustomService(Class<T> type, Class<PK> idType) {
        // No bean is fetched here; the context's factory is used to wire and initialize an object
        // this method creates itself.
        AutowireCapableBeanFactory factory = ctx.getAutowireCapableBeanFactory();
        HibernateCustomService<T, PK> service = new HibernateCustomService<>(type);
        // autowireBean fills the new object's injected fields first, so they are already set when
        // initialization runs on the next line.
        factory.autowireBean(service);
        // initializeBean runs the context's post-processors, which may hand back a wrapping proxy
        // in place of the object. That is why its return value is cast and returned, not service.
        // The bean name is "customService." followed by the entity class name.
        return (CustomService<T, PK>) factory.initializeBean(service, "customService." + type.getName());
    }
}
