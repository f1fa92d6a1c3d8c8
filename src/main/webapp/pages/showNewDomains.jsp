<%@ page contentType="text/html;charset=UTF-8" import="java.util.List,com.valdador.pwfl.administration.user.Domain" %>
<%-- LDAP servers (domains) after a change: message and the list. --%>
<html><body>
<p class="${messageType}">${message}</p>
<table id="domains">
<% List<Domain> domains = (List<Domain>) request.getAttribute("alDomains");
   if (domains != null) for (Domain d : domains) { %>
<tr><td><%= d.getId() %></td><td><%= d.getDomainName() %></td><td><%= d.getDomainServerAdres() %></td><td><%= d.getDomainServerPort() %></td></tr>
<% } %>
</table>
</body></html>
