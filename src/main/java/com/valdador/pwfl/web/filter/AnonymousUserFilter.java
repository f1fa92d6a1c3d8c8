/*
 * Restricts what anonymous users can reach. For a session user that UserInfoCache marks anonymous,
 * the path must match a whitelist entry, pass a document-class right check for archive views and
 * miss the blacklist. Otherwise the response gets status 400 with "Access Denied " and the chain
 * stops. Sessions with no username, or non-anonymous users, go straight down the chain. Entries
 * match exactly, or by prefix when they end in "*", and the first match wins.
 */
package com.valdador.pwfl.web.filter;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.user.UserInfoCache;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.web.filter.urllist.UrlListItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UrlPathHelper;

public class AnonymousUserFilter implements Filter {

    private static final Logger log = LoggerFactory.getLogger(AnonymousUserFilter.class);

    private static final List<UrlListItem> WHITELIST = new ArrayList<UrlListItem>() {{
        add(UrlListItem.basicUrlItem("/UserDashboard.do"));
        add(UrlListItem.basicUrlItem("/CreateProcess.do"));
        add(UrlListItem.basicUrlItem("/ProcesActivity.do"));
        add(UrlListItem.basicUrlItem("/ViewProcessesToStart.do"));
        add(UrlListItem.basicUrlItem("/Login.do"));
        add(UrlListItem.basicUrlItem("/LoginManual.do"));
        add(UrlListItem.basicUrlItem("/Logout.do"));
        add(UrlListItem.basicUrlItem("/ShowGadget.do"));
        add(UrlListItem.basicUrlItem("/ShowUserDefaultView.do"));
        add(UrlListItem.basicUrlItem("/default.do"));
        add(UrlListItem.basicUrlItem("/"));
        add(UrlListItem.basicUrlItem("/com.talrarex.servlet.GetDataChooserContentServlet.customServlet"));
        add(UrlListItem.basicUrlItem("/ShowFile.do"));
        add(UrlListItem.basicUrlItem("/ShowDocumentInformation.do"));
        add(UrlListItem.basicUrlItem("/WorkflowViews.do"));
        add(UrlListItem.basicUrlItem("/AdvanceProcessSearchView.do"));
        add(UrlListItem.basicUrlItem("/SearchAdvanceUserView.do"));
        add(UrlListItem.basicUrlItem("/ShowWorkListAction.do"));
        add(UrlListItem.basicUrlItem("/CUF.ImportDTFromExcel.customServlet"));
        add(UrlListItem.basicUrlItem("/CUF.ExportDTToExcel.customServlet"));
        add(UrlListItem.basicUrlItem("/com.talrarex.servlet.DocumentInformationServlet.customServlet"));
        add(UrlListItem.basicUrlItem("/api/*"));
        add(UrlListItem.basicUrlItem("/plugin/*"));
        add(UrlListItem.basicUrlItem("/style/*"));
        add(UrlListItem.basicUrlItem("/resources/*"));
        add(UrlListItem.basicUrlItem("/scripts/*"));
        add(UrlListItem.basicUrlItem("/ShowDocumentFromArchive.do"));
    }};

    private static final List<UrlListItem> BLACKLIST = new ArrayList<UrlListItem>() {{
        add(UrlListItem.basicUrlItem("/api/activities/advanced/my/*"));
    }};

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        // getSession() creates a session when none exists; such a session has no username, so the
        // request passes unfiltered.
        HttpSession session = httpServletRequest.getSession();
        String username = (String) session.getAttribute("username");
        if (username != null && UserInfoCache.get().get(username).isAnonymous()) {
            UrlPathHelper pathHelper = new UrlPathHelper();
            // The path excludes the context path, so list entries are written relative to the
            // application, e.g. "/Login.do" rather than "/app/Login.do".
            String requestUrl = pathHelper.getPathWithinApplication(httpServletRequest);

            Optional<UrlListItem> whiteListItem = getWhiteListItem(requestUrl);
            // With ||, isActionPermitted runs only when a whitelist entry was found.
            if (!whiteListItem.isPresent() || !isActionPermitted(whiteListItem.get(), httpServletRequest, username)) {
                ((HttpServletResponse)servletResponse).setStatus(400);
                servletResponse.getWriter().write("Access Denied ");
            } else {
                if(getBlackListItem(requestUrl).isPresent()){
                    ((HttpServletResponse)servletResponse).setStatus(400);
                    servletResponse.getWriter().write("Access Denied ");
                } else {
                    filterChain.doFilter(servletRequest, servletResponse);
                }
            }
        } else {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    @SneakyThrows
    private boolean isActionPermitted(UrlListItem whiteListItem, jakarta.servlet.http.HttpServletRequest httpServletRequest, String username) {
        if (!whiteListItem.getUrl().startsWith("/ShowDocumentFromArchive.do")) {
            return true;
        }
        String type = httpServletRequest.getParameter("type");
        if (!"docclass".equals(type)) {
            return true;
        }
        String documentClassName = httpServletRequest.getParameter("objectName");
        if (StringUtils.isNotBlank(documentClassName)) {
            DocumentClassService documentClassService = ServiceFactory.getDocumentClassService();
            DocumentClass documentClass = documentClassService.getDocumentClass(documentClassName);
            // Builds the rights-tree key for this one document class under the system archive
            // branch.
            int checkRight = Authorization.checkRight(RightTreeBuilder.builder().system().archive().docClasses()
                    .custom(documentClass.getId()).build(), username, false, false);
            return checkRight == 0 || checkRight == 1;
        }
        return true;
    }

    private Optional<UrlListItem> getWhiteListItem(String url) {
        return getListItem(url, WHITELIST);
    }

    private Optional<UrlListItem> getBlackListItem(String url) {
        return getListItem(url, BLACKLIST);
    }

    /**
     * Returns the first entry in list order that matches; order decides which item
     * isActionPermitted later inspects.
     */
    private Optional<UrlListItem> getListItem(String url, List<UrlListItem> list) {
        return list.stream()
                .filter(item -> isUrlOnWhitelist(item.getUrl(), url))
                .findFirst();
    }

    /**
     * An entry with a trailing "*" is a prefix match on everything before the star; any other
     * entry, including "/", must equal the whole path.
     */
    private boolean isUrlOnWhitelist(String whitelistUrl, String url) {
        return whitelistUrl.endsWith("*") ? url.startsWith(whitelistUrl.substring(0, whitelistUrl.length() - 1)) : url.equals(whitelistUrl);
    }

    /**
     * Nothing to set up or release, since both lists are static.
     */
    public void init(FilterConfig filterConfig) throws ServletException {}

    public void destroy() {}
}
