/*
 * One end-to-end test of AuditFilter on the running program and its database. It starts the
 * listener, inserts a link and a delegation as fixtures, and runs two Struts actions through the
 * struts helper, which places the filter ahead of the ActionServlet. It then sends two REST calls
 * through MockMvc with the filter added. Audit rows are read back by the test's unique remote
 * address in id order. The finally block deletes every row the test created or caused, then stops
 * Struts, the MVC context and the listener, in that order.
 */
package com.valdador.pwfl.web.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.talrarex.listener.PlusWorkflowListener;
import com.talrarex.listener.PlusWorkflowListenerTest;
import com.valdador.pwfl.config.home.HomeDirectory;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletRequestEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import javax.naming.Context;
import javax.sql.DataSource;

import org.apache.struts.action.ActionServlet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.request.RequestContextListener;
import org.springframework.web.context.support.WebApplicationContextUtils;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The audit filter of web.xml in the program as the listener starts it: the audit a Struts action (ChangeLink.do,
 * through the ActionServlet) and the REST login leave in the request is written when the request ends, and the one
 * a controller already wrote (the open task list) is not written again; DeleteDelegation.do, whose service writes the
 * audit, leaves none, so one row is written. The requests come from one address of their
 * own, whose audit rows are removed with the test's link.
 */
class AuditFilterTest {

    /**
     * JUnit injects a fresh temporary directory into this field for the test.
     */
    @TempDir
    Path homeParent;

    @Test
    void auditLeftInTheRequestIsWrittenOnceWhenTheRequestEnds() throws Exception {
        Path config = Files.createDirectories(homeParent.resolve("system/config"));
        Files.createDirectories(homeParent.resolve("system/data/repository"));
        Files.writeString(config.resolve("db.properties.init"), String.join("\n",
                "connection.host=localhost", "connection.name=pwfl", "connection.username=pwfl", "connection.password=pwfl"));
        // This must be set before contextInitialized, because the program reads its home at
        // startup.
        System.setProperty(HomeDirectory.HOME_DIRECTORY, homeParent.toString());
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, PlusWorkflowListenerTest.EmptyJndi.class.getName());
        MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
        servletContext.addInitParameter("contextConfigLocation", "classpath:spring/applicationContext.xml");
        servletContext.addInitParameter("contextInitializerClasses", PlusWorkflowListenerTest.ProgramClassesOnly.class.getName());
        ServletContextEvent event = new ServletContextEvent(servletContext);
        PlusWorkflowListener listener = new PlusWorkflowListener();
        listener.contextInitialized(event);
        WebApplicationContext root = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
        JdbcTemplate jdbc = new JdbcTemplate(root.getBean(DataSource.class));
        // Both are created before the try, so the finally block can close and destroy them even if
        // startup fails partway.
        XmlWebApplicationContext mvc = new XmlWebApplicationContext();
        ActionServlet struts = new ActionServlet();
        // A random address marks each audit row this test causes, so the final query and the
        // cleanup touch only this run's rows.
        String address = "audit-filter-" + UUID.randomUUID();
        String linkName = "AF " + UUID.randomUUID();
        // The fixture link is inserted with RETURNING id. Its id feeds ChangeLink and the cleanup.
        Long link = jdbc.queryForObject("INSERT INTO pm_links (id, name, description, icon_name, icon_color)"
                + " VALUES (nextval('pm_links_id_seq'), ?, 'umowy', 'FOLDER', 'BLUE') RETURNING id", Long.class, linkName);
        // A delegation fixture starting now. Its id is what DeleteDelegation deletes and what the
        // service's audit params contain.
        Long delegation = jdbc.queryForObject("INSERT INTO pm_substitutions (id, substitute, substituted, lstartdate)"
                + " VALUES (nextval('pm_substitutions_id_seq'), 1, 1, ?) RETURNING id", Long.class, System.currentTimeMillis());
        try {
            // One session with username admin serves both the Struts actions and the MockMvc
            // calls.
            MockHttpSession admin = new MockHttpSession(servletContext);
            admin.setAttribute("username", "admin");

            // The servlet is named "action" and given the Struts configuration path as an init
            // parameter, as a web.xml mapping would give it.
            MockServletConfig strutsConfig = new MockServletConfig(servletContext, "action");
            strutsConfig.addInitParameter("config", "/WEB-INF/struts-config.xml");
            struts.init(strutsConfig);
            MockHttpServletRequest change = new MockHttpServletRequest(servletContext, "POST", "/ChangeLink.do");
            // MockHttpServletRequest leaves the servlet path empty unless it is set, and the
            // action is chosen from it.
            change.setServletPath("/ChangeLink.do");
            // Only this Struts request carries the test address. The delete request does not, so
            // its audit is checked by its params instead.
            change.setRemoteAddr(address);
            change.setSession(admin);
            change.setParameter("linkId", link.toString());
            change.setParameter("linkName", linkName + " 2");
            change.setParameter("linkDescr", "umowy z klientami");
            // A forward to the link listing page shows the action ran through to success.
            assertEquals("/pages/showNewLinks.jsp", struts(servletContext, struts, change).getForwardedUrl());

            // the service writes the audit of a deleted delegation; the action leaves none to the filter
            MockHttpServletRequest delete = new MockHttpServletRequest(servletContext, "GET", "/DeleteDelegation.do");
            delete.setServletPath("/DeleteDelegation.do");
            delete.setSession(admin);
            delete.setParameter("delegationId", delegation.toString());
            assertEquals("/pages/showNewDelegations.jsp", struts(servletContext, struts, delete).getForwardedUrl());
            // Exactly one row, the one the service writes, shows the filter added no second audit.
            // The params start with "userDelegationId=<id>@".
            assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM pm_audits WHERE audittype = 'AUDIT_DELETE_DELEGATION'"
                    + " AND auditparams LIKE ?", Integer.class, "userDelegationId=" + delegation + "@%"));

            mvc.setParent(root);
            mvc.setServletContext(servletContext);
            mvc.setConfigLocation("classpath:spring/mvc-context.xml");
            mvc.refresh();
            // MockMvc does not read web.xml, so the filter is added here by hand.
            MockMvc client = MockMvcBuilders.webAppContextSetup(mvc).addFilters(new AuditFilter()).build();
            // This post processor gives each MockMvc request the test's address.
            RequestPostProcessor fromAddress = request -> {
                request.setRemoteAddr(address);
                return request;
            };
            // without a licence every user but the administrator is refused
            client.perform(post("/authentication/login").with(fromAddress)
                            .param("userName", "audit-filter-user").param("password", "secret"))
                    .andExpect(status().isForbidden());
            // This controller writes its own audit, so the filter must not write it again.
            client.perform(get("/activities/advanced/my/open/open").with(fromAddress).session(admin).param("limit", "10"))
                    .andExpect(status().isOk());

            // In id order, each row appears once: the link update succeeded, the API login failed,
            // and the open task list succeeded.
            assertEquals(List.of("AUDIT_UPDATE_LINK true", "AUDIT_LOG_IN_API false", "AUDIT_OPEN_USER_ACTIVITIES true"),
                    jdbc.queryForList("SELECT audittype || ' ' || auditsuccess FROM pm_audits WHERE ipaddress = ? ORDER BY id",
                            String.class, address));
        } finally {
            // The link and the delegation fixtures are removed, and so are all audits found by the
            // test address.
            jdbc.update("DELETE FROM pm_audits WHERE ipaddress = ?", address);
            jdbc.update("DELETE FROM pm_links WHERE id = ?", link);
            jdbc.update("DELETE FROM pm_substitutions WHERE id = ?", delegation);
            // The service's delegation audit carries no test address, so it is removed by its
            // params.
            jdbc.update("DELETE FROM pm_audits WHERE auditparams LIKE ?", "userDelegationId=" + delegation + "@%");
            struts.destroy();
            mvc.close();
            listener.contextDestroyed(event);
            System.clearProperty(HomeDirectory.HOME_DIRECTORY);
        }
    }

    /**
     * MockFilterChain calls the filter first and then the servlet, so the filter sees the request
     * end after the action has run.
     */
    private static MockHttpServletResponse struts(MockServletContext servletContext, ActionServlet struts,
            MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        ServletRequestEvent requestEvent = new ServletRequestEvent(servletContext, request);
        // The request is bound to the thread as a container would bind it. It is unbound in
        // finally, so the next request starts clean.
        new RequestContextListener().requestInitialized(requestEvent);
        try {
            new MockFilterChain(struts, new AuditFilter()).doFilter(request, response);
        } finally {
            new RequestContextListener().requestDestroyed(requestEvent);
        }
        return response;
    }
}
